/*
 * Remote EJB interface for the portal release service: each of its four operations takes a
 * ServiceContext carrying the JSON request and returns nothing, so all replies travel back through
 * that context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LiberacaoPortalRHSP extends EJBObject {

	void carregaEmpresasParaLiberacao(ServiceContext ctx) throws Exception, RemoteException;

	void carregaFuncionariosParaLiberacao(ServiceContext ctx) throws Exception, RemoteException;

	void liberarDadosPortalRH(ServiceContext ctx) throws Exception, RemoteException;

	void bloquearDadosPortalRH(ServiceContext ctx) throws Exception, RemoteException;

}
