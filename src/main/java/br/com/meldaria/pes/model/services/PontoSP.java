/*
 * Remote EJB interface declaring three operations. Each receives its request through a
 * ServiceContext and reports failure as MGEModelException or RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PontoSP extends EJBObject {
	void carregaPonto(ServiceContext ctx) throws MGEModelException, RemoteException;

	void registraPonto(ServiceContext ctx) throws MGEModelException, RemoteException;

	void validaLiberador(ServiceContext ctx) throws MGEModelException, RemoteException;
}
