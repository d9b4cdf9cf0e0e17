/*
 * Remote interface exposing a single getTimeline service that works through the request carried by
 * a ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TimelineMobileSP extends EJBObject {

	public void getTimeline(ServiceContext ctx) throws Exception, RemoteException;


}
