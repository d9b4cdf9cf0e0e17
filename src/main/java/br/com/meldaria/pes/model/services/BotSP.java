/*
 * Remote EJB interface for chat services. callFolinha sends text to the chat helper, while
 * searchEntity and pythonSearch pass the request context on. Only callFolinha declares
 * MGEModelException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BotSP extends EJBObject {
	void callFolinha(ServiceContext ctx) throws MGEModelException, RemoteException;
	void searchEntity(ServiceContext ctx) throws RemoteException;
	void pythonSearch(ServiceContext ctx) throws RemoteException;
}
