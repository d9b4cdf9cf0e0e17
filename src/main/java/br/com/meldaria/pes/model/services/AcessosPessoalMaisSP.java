/*
 * Remote EJB interface for access operations. Every method takes a ServiceContext and returns
 * void, so input and output travel through the context. getFuncionarios, getLideresLiderados and
 * removerLider may also throw checked Exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AcessosPessoalMaisSP extends EJBObject {
	
	public void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getLideresLiderados(ServiceContext ctx) throws Exception, RemoteException;
	
	public void liberarAcessoPortalRH(ServiceContext ctx) throws RemoteException;

	public void removerAcessoPortalRH(ServiceContext ctx) throws RemoteException;

	public void criarUsuariosW(ServiceContext ctx) throws RemoteException;

	public void removerLider(ServiceContext ctx) throws Exception, RemoteException;
	
}
