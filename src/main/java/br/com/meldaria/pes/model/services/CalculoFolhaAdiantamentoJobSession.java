/*
 * Concrete session bean for the job. Each lifecycle override delegates to the inherited class,
 * where only setSessionContext does anything, storing the context. unsetSessionContext and
 * ejbCreate are empty.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CalculoFolhaAdiantamentoJobSession extends CalculoFolhaAdiantamentoJobBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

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
	 * Matches the home's create(). No per-instance setup is needed.
	 */
	public void ejbCreate() throws CreateException {
	}
}
