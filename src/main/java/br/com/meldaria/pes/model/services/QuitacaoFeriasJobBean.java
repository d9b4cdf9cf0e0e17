/*
 * Runs the vacation settlement as a scheduled session bean. Each onSchedule call opens a Jape
 * session and takes the JDBC wrapper from the core entity facade. It then opens that wrapper's
 * session through JdbcWrapperFolha and hands both the wrapper and the facade to
 * QuitacaoFeriasHelper.quitarFerias. The lifecycle callbacks do nothing, and the session context
 * is only stored.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.QuitacaoFeriasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that settles the vacation acquisition periods (quitação de férias) of the
 * employees from the stored absences and vacations.
 */
public class QuitacaoFeriasJobBean implements SessionBean {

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

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			new QuitacaoFeriasHelper(jdbc, dwfFacade).quitarFerias();
		} finally {
			// The Jape session and then the JDBC session are closed whether the helper returns or
			// throws, and any exception still reaches the scheduler.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
