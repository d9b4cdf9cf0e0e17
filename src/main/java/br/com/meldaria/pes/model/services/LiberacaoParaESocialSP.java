/*
 * Remote EJB interface for LiberacaoParaESocialSP; each of its four methods reads its request from
 * and writes its response to the ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for LiberacaoParaESocialSP.
 */
public interface LiberacaoParaESocialSP extends EJBObject {

	public void carregaEmpresasParaLiberacao(ServiceContext ctx) throws Exception, RemoteException;

	public void carregaFuncionariosParaLiberacao(ServiceContext ctx) throws Exception, RemoteException;

	public void liberarDadosESocial(ServiceContext ctx) throws Exception, RemoteException;
	
	public void bloquearDadosESocial(ServiceContext ctx) throws Exception, RemoteException;
}
