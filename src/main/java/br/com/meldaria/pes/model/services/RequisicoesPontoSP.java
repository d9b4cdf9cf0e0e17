/*
 * Remote interface with four operations, each taking a ServiceContext and returning void. Unlike
 * the other interfaces in this package, it declares MGEModelException instead of a plain
 * Exception, so callers handle that type alongside RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RequisicoesPontoSP extends EJBObject {
	public abstract void getAjustesDoDia(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public abstract void getBatidasDoDia(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public abstract void requisitarAjusteDePonto(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;

	public abstract void getDescricoesOcorrencias(ServiceContext paramServiceContext)
			throws MGEModelException, RemoteException;
}
