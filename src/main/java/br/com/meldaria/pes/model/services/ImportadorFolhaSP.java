/*
 * Remote EJB interface with four void operations, each taking a ServiceContext, so requests and
 * results pass through that context. Every method declares both Exception and RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportadorFolhaSP extends EJBObject {

	public void getTabelasFolha(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getCamposTabela(ServiceContext ctx) throws Exception, RemoteException;

	public void getLabelsPlanilha(ServiceContext ctx) throws Exception, RemoteException;

	public void importarPlanilha(ServiceContext ctx) throws Exception, RemoteException;
	
}
