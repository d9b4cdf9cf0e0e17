/*
 * Remote EJB interface with five ServiceContext operations; only getLinhas declares Exception, so
 * the other four may throw no checked exception except RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LinhasDeOnibusSP extends EJBObject{

	void getLinhas(ServiceContext ctx) throws Exception, RemoteException ;
	
	void salvarLinha(ServiceContext ctx) throws RemoteException;
	
	void updateLinha(ServiceContext ctx) throws RemoteException;
	
	void atualizaTarifas(ServiceContext ctx) throws RemoteException;
	
	void deleteLinha(ServiceContext ctx) throws RemoteException;

}
