/*
 * Remote EJB interface with a single operation, updateUsers, whose outcome is written to the
 * ServiceContext.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PortalRhMaisUsuCtrlSP extends EJBObject
{
	public void updateUsers (ServiceContext serviceContext) throws Exception, RemoteException;
}
