/*
 * Remote EJB business interface listing ten operations, among them login, logout, loginMobile,
 * alterarSenha, recuperarSenha and getPublicKey. Every method takes only a ServiceContext and
 * returns void, so callers read any outcome from that context. All declare RemoteException, and
 * all but alterarSenha and getPublicKey also declare Exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalRhMaisLoginSP extends EJBObject
{
	public void login (ServiceContext serviceContext) throws Exception, RemoteException;
	public void realizaCalcPontoPendenteFuncNaApuracao (ServiceContext serviceContext) throws Exception, RemoteException;
	public void alterarSenha(ServiceContext serviceContext) throws RemoteException;
	public void getPublicKey(ServiceContext serviceContext) throws RemoteException;
	public void recuperarSenha(ServiceContext serviceContext) throws Exception, RemoteException;
	public void logout (ServiceContext serviceContext) throws Exception, RemoteException;
	public void loginMobile (ServiceContext serviceContext) throws Exception, RemoteException;
	public void verificarProdutoApp (ServiceContext serviceContext) throws Exception, RemoteException;
	public void verificaProdutoPortalRH (ServiceContext serviceContext) throws Exception, RemoteException;
	public void degustacaoApp (ServiceContext serviceContext) throws Exception, RemoteException;

}
