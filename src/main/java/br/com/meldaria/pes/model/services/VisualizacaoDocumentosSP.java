/*
 * Declares the remote EJB interface for a document-viewing service. Each of its three operations
 * takes a ServiceContext and may throw MGEModelException or RemoteException across the remote
 * call.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface VisualizacaoDocumentosSP extends EJBObject {

	public abstract void getDocumentData(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void getSuggestedEmails(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public abstract void sendEmail(ServiceContext ctx)
			throws MGEModelException, RemoteException;

}
