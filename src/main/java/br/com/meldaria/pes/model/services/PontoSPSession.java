/*
 * Container-facing session bean that extends PontoSPBean and forwards each lifecycle callback to
 * it, adding ejbCreate and unsetSessionContext with empty bodies.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class PontoSPSession extends PontoSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Forwards to the inherited method, whose body is empty and does not store the context.
		super.setSessionContext(ctx);
	}
	
	public void unsetSessionContext() {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException {
	}

}
