/*
 * Remote EJB interface with a single operation, which reads and answers through the given
 * ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EmpresaPessoalFolhaPagamentoSP extends EJBObject {
	
	public void verificaExibeDebitosSuspensos(ServiceContext ctx) throws Exception, RemoteException;
	
}
