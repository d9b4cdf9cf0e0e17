/*
 * Remote interface with three operations that each take a ServiceContext. gerarEvento also returns
 * a String, while the other two return void and answer through the context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RegistroPreliminarSP extends EJBObject {
	public abstract String gerarEvento(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void getConfigGeracaoMatricula(ServiceContext paramServiceContext) throws Exception, RemoteException;

	public abstract void buscarParametroCBO(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
