/*
 * Imports time-clock punches on each scheduled call. onSchedule opens a Jape session and a JDBC
 * wrapper session, builds an ImportadorPontoHelper over the wrapper and calls importaPonto only
 * when the helper's hablitaImportacaoAuto check returns true. Both sessions are released in
 * finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.ImportadorPontoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that imports the punches of the configured time clocks, when the automatic
 * import (IMPORTABATIDASAUT) is switched on.
 */
public class ImportadorPontoJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Stores the context handed over by the container through setSessionContext.
	 */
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

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ImportadorPontoHelper helper = new ImportadorPontoHelper(jdbc);
			// When the check returns false, the run only opens and closes the sessions.
			if (helper.hablitaImportacaoAuto()) {
				helper.importaPonto();
			}
		} finally {
			// Here the Jape session is closed before the wrapper's session, the reverse of the
			// order the other jobs use.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
