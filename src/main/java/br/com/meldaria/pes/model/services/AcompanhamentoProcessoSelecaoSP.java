/*
 * Remote EJB interface with three void operations that read and write through the ServiceContext
 * and report business failures as MGEModelException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AcompanhamentoProcessoSelecaoSP extends EJBObject {

	public void enviarEmail(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confirmarAgendamentos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void confirmarAlteracaoStatus(ServiceContext ctx) throws MGEModelException, RemoteException;

}
