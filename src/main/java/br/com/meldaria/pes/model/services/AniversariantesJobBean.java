/*
 * A session bean whose lifecycle callbacks do nothing except store the context. On each scheduled
 * run, onSchedule opens a Jape session and a core-facade connection, hands that connection to
 * AniversariantesHelper, and closes both sessions in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.AniversariantesHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that sends the day's birthday notices to the employees and their departments.
 */
public class AniversariantesJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	protected SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Notifies today's birthdays.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			// The connection comes from the core facade, whereas the request persistors use the
			// DWF facade.
			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			new AniversariantesHelper().notificarAniversariantes(jdbc);
		} finally {
			// Runs even when the helper throws, and the exception still reaches the scheduler.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
