/*
 * Remote EJB interface for IntegracaoFinanceiraSP. Every method takes a ServiceContext and returns
 * void, so input and output both travel through the context, and each declares RemoteException as
 * remote EJB methods must.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for IntegracaoFinanceiraSP.
 */
public interface IntegracaoFinanceiraSP extends EJBObject {

	/**
	 * This name starts with a capital letter; the bean method and any caller dispatching by name
	 * must use it exactly so.
	 */
	public void ListaConfiguracoesFinanceira(ServiceContext ctx) throws Exception, RemoteException;
	
	public void adicionaConfiguracaoFinanceira(ServiceContext ctx) throws Exception, RemoteException;

	public void getTotaisInfoFunc(ServiceContext ctx) throws Exception, RemoteException;

	public void geraCodIntegracaoAdicao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void deletaIntegracao(ServiceContext ctx) throws Exception, RemoteException;

	public void gravaConfiguracoesFinaceiraEditada(ServiceContext ctx) throws Exception, RemoteException;

	public void getConfiguracoesIntegracao(ServiceContext ctx) throws Exception, RemoteException;

	public void getConfigSel(ServiceContext ctx) throws Exception, RemoteException;
}
