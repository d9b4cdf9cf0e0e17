/*
 * Remote interface with two void methods that work through a ServiceContext. gerarArquivoRemessa
 * declares only RemoteException, so its implementation cannot throw checked exceptions of its own.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GeracaoArquivoRemessaFolhaSP extends EJBObject {

	public void getRegistros(ServiceContext sctx) throws MGEModelException, RemoteException;

	public void gerarArquivoRemessa(ServiceContext ctx) throws RemoteException;

}
