/*
 * Concrete session class for the AtualizaLiderancaJob bean. Its lifecycle callbacks only forward
 * to AtualizaLiderancaJobBean, which supplies the onSchedule declared by the local interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AtualizaLiderancaJobSession extends AtualizaLiderancaJobBean implements SessionBean {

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
	 * The home's create() relies on this empty ejbCreate being present.
	 */
	public void ejbCreate() throws CreateException {
	}

}
