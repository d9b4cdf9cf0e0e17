/*
 * Remote interface with a single operation that takes a ServiceContext and returns void.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface ReintegracaoFuncionarioSP extends EJBObject {

	public abstract void updFuncionario(ServiceContext ctx) throws Exception, RemoteException;

}
