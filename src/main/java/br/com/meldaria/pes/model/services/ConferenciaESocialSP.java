/*
 * Remote EJB interface of five operations, each taking a ServiceContext and declaring both
 * Exception and RemoteException. It pairs conferencia and grafico operations for INSS and for
 * IRRF, and adds getFolhasFunc.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConferenciaESocialSP extends EJBObject {
	public void conferenciaINSS(ServiceContext ctx) throws Exception, RemoteException;
	public void graficoINSS(ServiceContext ctx) throws Exception, RemoteException;
	
	public void conferenciaIRRF(ServiceContext ctx) throws Exception, RemoteException;
	public void graficoIRRF(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getFolhasFunc (ServiceContext ctx) throws Exception, RemoteException;
}
