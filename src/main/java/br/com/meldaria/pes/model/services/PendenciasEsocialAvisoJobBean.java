/*
 * Scheduled job that runs inside one Jape session and one JDBC connection. It first calls
 * FuncionarioHelper.atualizaDtEsocial, then asks PendenciaseSocialHelper for a map of pending
 * counts for the listed eSocial events. It turns that map into a message and passes it to
 * EsocialHelper.notificaFolhinha. Any failure is printed and swallowed, and both resources are
 * closed in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.helpers.PendenciaseSocialHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

public class PendenciasEsocialAvisoJobBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Event codes passed to the pending-event check; the list is unmodifiable, so this shared
	 * static cannot be changed at run time.
	 */
	private static final List<String> eventos = Collections.unmodifiableList(Arrays.asList("S-2200", "S-2205", "S-2206"));

	public void onSchedule() throws Exception {
		Map<String, BigDecimal> mensagemEvts;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			FuncionarioHelper funcionarioHeper = new FuncionarioHelper();
			// Runs before the pending check on the same connection, so the check works on whatever
			// this update wrote.
			funcionarioHeper.atualizaDtEsocial(jdbc);

			PendenciaseSocialHelper pendenciaseSocialHelper = new PendenciaseSocialHelper();
			mensagemEvts = pendenciaseSocialHelper.verificaEventosEsocialPendentes(jdbc, eventos);

			StringBuilder mensagem = pendenciaseSocialHelper.criaMensagem(mensagemEvts);
			EsocialHelper esocialHelper = new EsocialHelper();
			esocialHelper.notificaFolhinha(mensagem);
		} catch (Exception e) {
			e.printStackTrace(); // NOSONAR
		} finally {
			// Reached on success and on failure; jdbc or hnd may still be null here if opening
			// them failed.
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
}
