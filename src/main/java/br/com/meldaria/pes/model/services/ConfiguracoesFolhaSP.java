/*
 * Remote EJB interface of the settings service. Every operation takes a ServiceContext and returns
 * void, so each call reads its input from that context and writes its results back into it. Each
 * operation may throw RemoteException, as remote EJB methods must, as well as Exception for
 * failures raised by the service itself.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracoesFolhaSP extends EJBObject {

	/**
	 * The container dispatches each call to the bean's public method with the same name and
	 * signature, so a rename or signature change here has to be made in the bean as well.
	 */
	public void getAllConfigurations(ServiceContext ctx) throws Exception, RemoteException;	
	
	public void getTheme(ServiceContext ctx) throws Exception, RemoteException;
	
	public void setTheme(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getAnalyticConfiguration(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getNovidadesVisualizadas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void setNovidadesVisualizadas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getFiltro(ServiceContext ctx) throws Exception, RemoteException;
	
	public void setFiltro(ServiceContext ctx) throws Exception, RemoteException;
	
	public void resetarCaches(ServiceContext ctx) throws Exception, RemoteException;
	
	public void setAnalyticConfiguration(ServiceContext ctx) throws Exception, RemoteException;
	
	public void atualizaScripts(ServiceContext ctx) throws Exception, RemoteException;
	
	public void createDummyTFPPRE(ServiceContext ctx) throws Exception, RemoteException;
	
	public void importarCBO(ServiceContext ctx) throws Exception, RemoteException;
	
	public void importarRelatorios(ServiceContext ctx) throws Exception, RemoteException;
	public void getCamposOpcionais(ServiceContext ctx) throws Exception, RemoteException;
	public void setCamposAdicionais(ServiceContext ctx) throws Exception, RemoteException;
	public void getParameterByKey(ServiceContext ctx) throws Exception, RemoteException;
	
}
