/*
 * Remote EJB interface for process operations, each receiving the request's ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface ProcessosSP extends javax.ejb.EJBObject {
	public void validaTotalPercentualTerceiros(ServiceContext ctx) throws Exception, RemoteException;
	public void getCodigoSuspensao(ServiceContext ctx) throws Exception, RemoteException;
}
