/*
 * Remote interface with one operation that takes a ServiceContext and returns nothing.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface AmbienteTrabalhoSP extends javax.ejb.EJBObject {
	
	public void getCertificadoAprovacao(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;
	
}
