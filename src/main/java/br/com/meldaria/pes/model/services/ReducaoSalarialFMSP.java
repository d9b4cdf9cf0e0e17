/*
 * Remote EJB interface declaring ten operations that all have the same shape. Each takes only a
 * ServiceContext and returns void, so an implementation reads its input from the context and must
 * write any result back into it. Every method declares Exception, which lets implementations pass
 * any checked failure to the caller, alongside the RemoteException that remote EJB interfaces
 * declare.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ReducaoSalarialFMSP extends EJBObject {
	void getReducoes(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void gerarArquivoBEM(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getFuncionariosGeracao(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void saveReducao(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void updateReducao(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getFuncionarios(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void gerarReducao(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void desfazerReducao(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void finalizarReducao(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void desvincularFuncionario(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
