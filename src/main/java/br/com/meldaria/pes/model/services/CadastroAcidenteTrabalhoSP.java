/*
 * Remote EJB interface with one call that returns the responsible professional for the CPF in the
 * request.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CadastroAcidenteTrabalhoSP extends EJBObject {
	void getMedicoResponsavel(ServiceContext ctx) throws Exception, RemoteException;
}
