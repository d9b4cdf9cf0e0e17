/*
 * Remote EJB interface of the FaltasSP session bean, declaring four operations that take a
 * ServiceContext and may throw a checked Exception besides RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FaltasSP extends EJBObject {
	public void lancarFaltas(ServiceContext ctx) throws Exception, RemoteException;
	public void getEventosFalta(ServiceContext ctx) throws Exception, RemoteException;
	public void getFaltasFunc(ServiceContext ctx) throws Exception, RemoteException;
	public void deleteFaltaFuncioario(ServiceContext ctx) throws Exception, RemoteException;
}
