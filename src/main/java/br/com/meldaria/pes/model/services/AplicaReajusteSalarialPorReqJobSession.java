/*
 * Concrete session class for the reajuste job, inheriting onSchedule from
 * AplicaReajusteSalarialPorReqJobBean. Each lifecycle callback forwards to the superclass version,
 * which is empty there.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AplicaReajusteSalarialPorReqJobSession extends AplicaReajusteSalarialPorReqJobBean implements SessionBean {


	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		super.setSessionContext(sessionContext);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * The container calls ejbCreate when the home's create() runs, so it must exist even though it
	 * does nothing.
	 */
	public void ejbCreate() throws CreateException {
	}

}
