package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.EsocialHelper;

import javax.ejb.SessionBean;

/**
 * Scheduled job that generates the eSocial events of every company set up for scheduled
 * generation, in the production environment, one company after the other.
 */
public class GeracaoEsocialJobBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			// The connection comes from DBUtils, and the helper works through the companies on it.
			jdbc = DBUtils.openConnection();
			new EsocialHelper().gerarAgendados(jdbc);
		} finally {
			// A single call closes both. Either argument may be null when opening failed.
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
}
