/*
 * Remote EJB business interface with one operation that returns nothing, so its result travels
 * back through the given ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface StatusLancamentoDescontoDSRSP extends EJBObject {

	public void getStatusDSR(ServiceContext contexto) throws Exception, RemoteException;
	
}
