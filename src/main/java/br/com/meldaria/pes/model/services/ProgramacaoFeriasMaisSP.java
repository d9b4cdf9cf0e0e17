/*
 * Remote EJB interface with two operations, getFuncionarios and padronizarTFPFER, each receiving
 * the request's ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

public interface ProgramacaoFeriasMaisSP extends javax.ejb.EJBObject {
	public void getFuncionarios(final ServiceContext ctx) throws Exception, RemoteException;
	public void padronizarTFPFER(final ServiceContext ctx) throws Exception, RemoteException;
}
