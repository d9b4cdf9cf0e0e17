/*
 * Remote EJB interface for IntegracaoContabilSP. Every method takes a ServiceContext and returns
 * void, so each reads its input from the request held by the context and writes its result back
 * there rather than returning it. Each also declares RemoteException, as remote EJB business
 * methods must, alongside a general Exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for IntegracaoContabilSP.
 */
public interface IntegracaoContabilSP extends EJBObject {

	/**
	 * The bean class must declare a public method with this same name and signature for the
	 * container to dispatch remote calls to it.
	 */
	public void getRegistrosFiscais(ServiceContext ctx) throws Exception, RemoteException;

	public void getGruposDeContabilizacao(ServiceContext ctx) throws Exception, RemoteException;

	public void getConfiguracoesContabeis(ServiceContext ctx) throws Exception, RemoteException;

	public void getRegistrosFiscaisQuePossuemConfiguracaoContabil(ServiceContext ctx) throws Exception, RemoteException;

	public void getAllConfiguracoesContabeis(ServiceContext ctx) throws Exception, RemoteException;

	public void importConfiguracoesContabeis(ServiceContext ctx) throws Exception, RemoteException;

	public void getCadastroConfiguracaoContabil(ServiceContext ctx) throws Exception, RemoteException;

	public void duplicaConfiguracaoContabil(ServiceContext ctx) throws Exception, RemoteException;

	public void getOpcoes(ServiceContext ctx) throws Exception, RemoteException;

	public void alterExc(ServiceContext ctx) throws Exception, RemoteException;

	public void excluirExc(ServiceContext ctx) throws Exception, RemoteException;

	public void saveCadastroConf(ServiceContext ctx) throws Exception, RemoteException;

	public void getPreferenciaExcecao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void carregaContas(ServiceContext ctx) throws Exception, RemoteException;
	
	public void buscaConta(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getNovaSequencia(ServiceContext ctx) throws Exception, RemoteException;
	
	public void atualizaEventos(ServiceContext ctx) throws Exception, RemoteException;
	
}
