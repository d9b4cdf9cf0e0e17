/*
 * Scheduled job bean whose run opens a Jape session and a JDBC session on the core facade and asks
 * PortalRhMaisSegurancaHelper for a product check. Only when that check passes does AvisosHelper
 * update the notices, using the same connection. Exceptions thrown inside the try are printed and
 * not rethrown, and cleanup closes both sessions before pausing.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.AvisosHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AvisosJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	private SessionContext ctx;

	public AvisosJobBean() {

	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {

	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void onSchedule() throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			AvisosHelper av = new AvisosHelper();
			// The helper receives the open connection, so its product check runs in the session
			// opened just above.
			PortalRhMaisSegurancaHelper portalRhMaisSegurancaHelper = new PortalRhMaisSegurancaHelper(jdbc);

			boolean ehPortal = portalRhMaisSegurancaHelper.verificaProduto();

			if (ehPortal) {
				av.atualizaAvisos(jdbc);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			// 60000 ms is 60 seconds; because this sits in finally, every run, successful or
			// failed, blocks the calling thread for that long after both sessions are closed.
			Thread.sleep(60000);
		}
	}

	@Override
	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
		this.ctx = sessionContext;
		
	}
	
}
