/*
 * Session class the container instantiates for CorrigeTFPDPTJobSPBean. It adds an empty ejbCreate
 * and passes activation, passivation, context setting and removal to the superclass.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CorrigeTFPDPTJobSession extends CorrigeTFPDPTJobSPBean implements
		SessionBean {
	/**
	 * @ejb.create-method */
	public void ejbCreate() throws CreateException
	{
	}
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		super.setSessionContext(ctx);
	}

	/**
	 * This is the one lifecycle method that is not forwarded to the superclass; it does nothing.
	 */
	public void unsetSessionContext() {

	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
