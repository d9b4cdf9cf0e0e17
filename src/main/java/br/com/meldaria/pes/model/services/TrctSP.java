/*
 * Remote interface for a single service, getListaCamposTrct, that works through the given
 * ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TrctSP extends EJBObject{
	
	public void getListaCamposTrct(ServiceContext ctx) throws RemoteException;
	

}
