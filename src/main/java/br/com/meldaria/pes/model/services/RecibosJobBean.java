package br.com.meldaria.pes.model.services;

import br.com.meldaria.pes.model.helpers.RecibosHelper;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that stores the pay slips (recibos) found in the configured folders; the helper
 * opens and closes its own sessions.
 */
public class RecibosJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * No session is opened here. Any exception from carregaRecibos reaches the scheduler.
	 */
	public void onSchedule() throws Exception {
		new RecibosHelper().carregaRecibos();
	}
}
