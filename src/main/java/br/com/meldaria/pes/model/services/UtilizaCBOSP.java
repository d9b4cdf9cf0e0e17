/*
 * Remote interface exposing getPreferenciaUtilizaCBO, which works through the request carried by
 * the given ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface UtilizaCBOSP extends EJBObject {

	public void getPreferenciaUtilizaCBO(ServiceContext ctx)  throws Exception, RemoteException;
	
}
