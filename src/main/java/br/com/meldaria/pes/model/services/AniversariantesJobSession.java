/*
 * Concrete session bean that adds no logic of its own. It forwards the activation, passivation,
 * session context and removal callbacks to AniversariantesJobBean, while ejbCreate and
 * unsetSessionContext do nothing.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;

public class AniversariantesJobSession extends AniversariantesJobBean implements SessionBean {
	
	public AniversariantesJobSession() {
		super();
	}

	@Override
	public void ejbActivate() throws EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	/**
	 * Empty, so creating an instance runs no setup beyond the container callbacks.
	 */
	public void ejbCreate() throws CreateException {
	}

	@Override
	public void ejbPassivate() throws EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(javax.ejb.SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	@Override
	public void ejbRemove() throws EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}
}
