/*
 * Remote EJB interface of the accounting service. Every operation takes a ServiceContext and
 * returns void, reading its input from the context and writing its results back into it. Each
 * operation may throw Exception or RemoteException, so callers handle both.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ContabilFolhaSP extends EJBObject {
 
	public void criarResumo(ServiceContext ctx) throws Exception, RemoteException;
	
	public void criarResumoIntegracaoProvisoes(ServiceContext ctx) throws Exception, RemoteException;

	public void persistir(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validaConfiguracaoContabil(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validacoesContabilidade(ServiceContext ctx) throws Exception, RemoteException;
	
	public void validaReferenciaAberta(ServiceContext ctx) throws Exception, RemoteException;
	
	public void atualizaEventosInconsistentes(ServiceContext ctx) throws Exception, RemoteException;

	public void getConfiguracoesFormulario(ServiceContext ctx) throws Exception, RemoteException;
	
	public void setConfiguracoesFormulario(ServiceContext ctx) throws Exception, RemoteException;
	
	public void integra(ServiceContext ctx) throws Exception, RemoteException;

}
