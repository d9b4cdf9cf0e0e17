/*
 * Container-facing class that adds SessionBean to OrganogramaSPBean. Activation, passivation,
 * context and removal callbacks are forwarded to the superclass, while unsetSessionContext and
 * ejbCreate do nothing.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class OrganogramaSPSession extends OrganogramaSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	};

	public void ejbRemove() throws EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

	/**
	 * Matches the no-argument create() of OrganogramaSPHome; no setup is done on creation.
	 */
	public void ejbCreate() throws CreateException {
	};

}
