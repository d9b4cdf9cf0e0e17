/*
 * Session bean that adds the EJB lifecycle callbacks on top of RecibosJobBean. ejbActivate,
 * ejbPassivate, setSessionContext and ejbRemove forward straight to the parent class, while
 * unsetSessionContext and ejbCreate do nothing. Any state the bean keeps is therefore set up by
 * the parent and by the context passed in.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RecibosJobSession extends RecibosJobBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
