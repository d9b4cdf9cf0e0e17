/*
 * Remote EJB interface declaring two AWS operations, each taking its request and response through
 * a ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PontoAWSSP extends EJBObject {
	void sendCommandToAWS(ServiceContext ctx) throws Exception, RemoteException;
	
	void configureServer(ServiceContext ctx) throws Exception, RemoteException;
}
