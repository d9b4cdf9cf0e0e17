/*
 * Declares the remote business methods of the AtestadoSaudeOcupacional session bean; clients get
 * this stub from AtestadoSaudeOcupacionalSPHome.create().
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for the AtestadoSaudeOcupacional session bean.
 */
public interface AtestadoSaudeOcupacionalSP extends EJBObject {

	/**
	 * Every method here takes only a ServiceContext and returns void, so sctx is the only argument
	 * a call shares with its caller. Each also declares RemoteException, as EJB requires of remote
	 * interface methods.
	 */
	public void getFuncionarios(ServiceContext sctx) throws Exception, RemoteException;

	public void getASOSFuncionarioSelecionado(ServiceContext sctx) throws Exception, RemoteException;

	public void carregaExamesDoAso(ServiceContext sctx) throws Exception, RemoteException;
	
	public void excluiExame(ServiceContext sctx) throws Exception, RemoteException;
	
	public void excluiASO(ServiceContext sctx) throws Exception, RemoteException;
	
	public void salvaAlteracoesASO(ServiceContext sctx) throws Exception, RemoteException;
		
	public void salvaAlteracoesEXA(ServiceContext sctx) throws Exception, RemoteException;
	
	public void salvarNovoExame(ServiceContext sctx) throws Exception, RemoteException;
	
	public void salvaNovoASO(ServiceContext sctx) throws Exception, RemoteException;
	
	public void getExameEsocial(ServiceContext sctx) throws Exception, RemoteException;
	
	public void getResponsavelASO(ServiceContext sctx) throws Exception, RemoteException;


}
