/*
 * Container-facing subclass of TriagemSPBean in which each lifecycle callback forwards to the
 * superclass, while ejbCreate and unsetSessionContext do nothing. The business methods and stored
 * session context therefore come entirely from TriagemSPBean.
 */
package br.com.meldaria.pes.model.services;

public class TriagemSPSession extends br.com.meldaria.pes.model.services.TriagemSPBean implements
		javax.ejb.SessionBean {

	public void ejbActivate() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbPassivate();
	}

	
	public void setSessionContext(javax.ejb.SessionContext sc) 
			throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.setSessionContext(sc);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws javax.ejb.EJBException,
			java.rmi.RemoteException {
		super.ejbRemove();
	}

	public void ejbCreate() throws javax.ejb.CreateException {}

}
