/*
 * Concrete stateless session bean registered under the JNDI name in its tags. It inherits the
 * selection process operations from ProcessoSelecaoSPBean. Its lifecycle overrides only delegate
 * to the parent, while ejbCreate and unsetSessionContext are empty.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * @custom.EJB.Bean tipo="stateless"
 * @custom.JBoss.Service jndi-name="mge/pes/ejb/session/ProcessoSelecaoSP"
 */
public class ProcessoSelecaoSPSession extends ProcessoSelecaoSPBean implements SessionBean {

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

	public void ejbCreate() throws CreateException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
}
