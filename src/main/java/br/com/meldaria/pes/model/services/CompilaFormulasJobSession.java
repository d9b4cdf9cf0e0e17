/*
 * Concrete session bean for the formula job. Each container callback it overrides forwards to
 * CompilaFormulasJobBean, so every behaviour, including the schedule work, comes from the parent
 * class. It adds an empty ejbCreate and an empty unsetSessionContext.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CompilaFormulasJobSession extends CompilaFormulasJobBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}
	
	public void unsetSessionContext() {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * No setup is needed here, because the parent's field initializer already builds the
	 * validateGroup thread when the instance is constructed.
	 */
	public void ejbCreate() throws CreateException {
	}

}
