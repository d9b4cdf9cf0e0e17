package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.EnvioeSocialHelper;

import javax.ejb.SessionBean;

/**
 * Scheduled job that works the eSocial sending queue (TFPFILAESOCIAL): each item waiting for the
 * job has its event generated, and the item and its pendency are marked as finished.
 */
public class EnvioeSocialJobBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			// DBUtils opens the connection itself instead of the facade-and-openSession steps of
			// the other jobs.
			jdbc = DBUtils.openConnection();
			new EnvioeSocialHelper().init(jdbc);
		} finally {
			// Connection and handle are closed in one call. Either can still be null here if
			// opening failed.
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
}
