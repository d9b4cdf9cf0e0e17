/*
 * Marks a batch of employee eSocial event rows as excluded for one company, event type,
 * environment and reference date. excluirEventos opens one JDBC session and runs three validation
 * queries per event. When none of them raises ValidacaoExclusaoException, it updates that event's
 * table; rejected events are collected as JSON entries instead of stopping the batch. The table
 * comes from EVENTOS_FUNCIONARIO by the constructor's event type, so that type must be a key
 * there. Each SQL statement is built once per helper on first use, kept in a field and rebound for
 * every event, and all are released before the session closes.
 */
package br.com.meldaria.pes.model.esocial.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExclusaoEventoeSocialHelper {
	
	/**
	 * Mapeamento dos possiveis eventos para a realizacao da exclusao.
	 */
	public static Map<String, TipoEvento> EVENTOS_FUNCIONARIO;
	static {
		// Maps each supported event code to its table and CPF column; each key equals its
		// TipoEvento's own tipo, and only the table is read in this class.
		EVENTOS_FUNCIONARIO = new HashMap<String, ExclusaoEventoeSocialHelper.TipoEvento>();
		EVENTOS_FUNCIONARIO.put("S-2190", new TipoEvento("S-2190", "TFPS2190", "CPFTRAB"));
		EVENTOS_FUNCIONARIO.put("S-2200", new TipoEvento("S-2200", "TFPS2200", "CPFTRAB"));
		EVENTOS_FUNCIONARIO.put("S-2205", new TipoEvento("S-2205", "TFPS2205", "CPFTRAB"));
		EVENTOS_FUNCIONARIO.put("S-2206", new TipoEvento("S-2206", "TFPS2206", "CPFTRAB"));
		EVENTOS_FUNCIONARIO.put("S-2300", new TipoEvento("S-2300", "TFPS2300", "CPFTRAB"));
		EVENTOS_FUNCIONARIO.put("S-2306", new TipoEvento("S-2306", "TFPS2306", "CPFTRAB"));
		EVENTOS_FUNCIONARIO.put("S-1200", new TipoEvento("S-1200", "TFPS1200", "CPFTRAB"));
		EVENTOS_FUNCIONARIO.put("S-1210", new TipoEvento("S-1210", "TFPS1210", "CPFBENEF"));
	}
	
	/**
	 * Statements held across events so each is built only once per helper; releaseResources frees
	 * them all.
	 */
	private NativeSql sqlValidaRefPosterior;
	private NativeSql sqlValidaSeqPosterior;
	private NativeSql sqlValidaSeqPosteriorExclusao;
	private NativeSql sqlExcluir;
	private NativeSql sqlDesprezarPendentes;
	
	private BigDecimal codEmp;
	private String tipoEvento;
	private String tipoAmb;
	private Timestamp dtRef;
	/**
	 * Highest sequence known for the reference; when it is above an event's sequence, later
	 * pending rows are discarded first. It stays zero unless setUltimaSequencia is called, and
	 * then no discard happens for non-negative sequences.
	 */
	private int ultimaSequencia;
	
	public ExclusaoEventoeSocialHelper(BigDecimal codEmp, String tipoEvento, String tipoAmb, Timestamp dtRef) {
		this.codEmp = codEmp;
		this.tipoEvento = tipoEvento;
		this.tipoAmb = tipoAmb;
		this.dtRef = dtRef;
	}
	
	public void setUltimaSequencia(int ultimaSequencia) {
		this.ultimaSequencia = ultimaSequencia;
	}
	
	/**
	 * Validates and excludes each event in list order inside one session, and returns JSON with a
	 * summary msg and the retornoEventos array of rejected events. A validation failure skips only
	 * that event; any other exception propagates and abandons the remaining events after resources
	 * are released.
	 */
	public JsonObject excluirEventos(List<EventoExcluir> eventos) throws Exception {
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonArray retornoEventos = new JsonArray();
		
		// Checked before the session opens, since getTabela would otherwise throw a
		// NullPointerException on the missing map entry.
		if (!EVENTOS_FUNCIONARIO.containsKey(this.tipoEvento)) {
			throw new ValidacaoExclusaoException("Evento não suportado para exclusão: " + this.tipoEvento);
		}
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			for (EventoExcluir evento : eventos) {
				try {
					// Any exception from validation goes to montarMsgErro, which records
					// ValidacaoExclusaoException and rethrows the rest; continue then keeps the
					// rejected event from being excluded.
					validarExclusaoEvento(jdbc, evento);
				}
				catch (Exception e) {
					montarMsgErro(retornoEventos, evento, e);
					continue;
				}
				
				efetivarExclusao(jdbc, evento);
			}
		}
		finally {
			// Statements are released before the session they were created on is closed.
			this.releaseResources();
			JdbcWrapper.closeSession(jdbc);
		}
		
		// Example: 3 events with 1 rejected gives the partial message, and 3 events with 3
		// rejected gives the none-excluded message; an empty list has no rejections and reports
		// success.
		if (retornoEventos.size() == 0) {
			result.addProperty("msg", "Evento(s) excluído(s) com sucesso");
		}
		else if (eventos.size() > retornoEventos.size()) {
			result.addProperty("msg", "Alguns eventos não puderam ser excluídos");
		}
		else {
			result.addProperty("msg", "Nenhum evento informado pode ser excluído");
		}
		result.add("retornoEventos", retornoEventos);
		return result;
	}

	/**
	 * Turns a validation failure into an entry with chave, tipo, cpf and the message; any other
	 * exception type is rethrown unchanged.
	 */
	private void montarMsgErro(JsonArray retornoEventos, EventoExcluir evento, Exception e) throws Exception {
		if (e instanceof ValidacaoExclusaoException) {
			JsonObject json = new JsonObject();
			json.addProperty("chave", evento.chave);
			json.addProperty("tipo", evento.tipo);
			json.addProperty("cpf", evento.cpf);
			json.addProperty("erro", e.getMessage());
			retornoEventos.add(json);
		}
		else {
			throw e;
		}
	}

	/**
	 * The three checks run in this order, and the first to fail decides the error message reported
	 * for the event.
	 */
	private void validarExclusaoEvento(JdbcWrapper jdbc, EventoExcluir evento) throws Exception {
		validaReferenciaPosterior(jdbc, evento);
		validaSequenciaPosterior(jdbc, evento);
		validaSequenciaPosteriorExclusao(jdbc, evento);
	}

	/**
	 * Rejects the event when the same key has a row with ACAO 'I' or 'A' and STATUS 'F' at a
	 * reference date later than dtRef, matched to an EVTFILA row by key, reference and receipt
	 * number.
	 */
	private void validaReferenciaPosterior(JdbcWrapper jdbc, EventoExcluir evento) throws Exception {
		ResultSet rs = null;
		
		try {
			if (this.sqlValidaRefPosterior == null) {
				this.sqlValidaRefPosterior = new NativeSql(jdbc);
				this.sqlValidaRefPosterior.setReuseStatements(true);
				this.sqlValidaRefPosterior.appendSql("SELECT COUNT(1) TOTAL FROM ").appendSql(getTabela()).appendSql(" T ");
				this.sqlValidaRefPosterior.appendSql("	INNER JOIN EVTFILA EF ON T.CHAVE = EF.CHAVE ").appendSql("  \t\tAND T.DTREF = EF.REFERENCIA ");
				this.sqlValidaRefPosterior.appendSql("  \t\tAND T.NRORECIBO = EF.NRORECIBO ").appendSql("  \t\tAND T.DTREF = EF.REFERENCIA ");
				this.sqlValidaRefPosterior.appendSql("WHERE T.CODEMP = :CODEMP ");
				this.sqlValidaRefPosterior.appendSql("  AND T.DTREF > :DTREF ");
				this.sqlValidaRefPosterior.appendSql("  AND T.TPAMB = :TPAMB ");
				this.sqlValidaRefPosterior.appendSql("  AND T.CHAVE = :CHAVE ");
				this.sqlValidaRefPosterior.appendSql("  AND T.ACAO IN ('I', 'A') ");
				this.sqlValidaRefPosterior.appendSql("  AND T.STATUS = 'F' ");
			}
			
			this.sqlValidaRefPosterior.setNamedParameter("CODEMP", this.codEmp);
			this.sqlValidaRefPosterior.setNamedParameter("DTREF", this.dtRef);
			this.sqlValidaRefPosterior.setNamedParameter("TPAMB", this.tipoAmb);
			this.sqlValidaRefPosterior.setNamedParameter("CHAVE", evento.chave);
			
			rs = this.sqlValidaRefPosterior.executeQuery();
			
			// COUNT always yields one row; any positive total blocks the exclusion.
			if (rs.next() && rs.getInt("TOTAL") > 0) {
				throw new ValidacaoExclusaoException("Existe um evento finalizado para este funcionário em uma referência posterior");
			}
		}
		finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Rejects the event when, at the same reference date, a row with STATUS 'F' exists for the key
	 * at a higher sequence than the event's.
	 */
	private void validaSequenciaPosterior(JdbcWrapper jdbc, EventoExcluir evento) throws Exception {
		ResultSet rs = null;
		
		try {
			if (this.sqlValidaSeqPosterior == null) {
				this.sqlValidaSeqPosterior = new NativeSql(jdbc);
				this.sqlValidaSeqPosterior.setReuseStatements(true);
				this.sqlValidaSeqPosterior.appendSql("SELECT COUNT(1) TOTAL FROM ").appendSql(getTabela()).appendSql(" T ");
				this.sqlValidaSeqPosterior.appendSql("WHERE T.CODEMP = :CODEMP ");
				this.sqlValidaSeqPosterior.appendSql("  AND T.DTREF = :DTREF ");
				this.sqlValidaSeqPosterior.appendSql("  AND T.CHAVE = :CHAVE ");
				this.sqlValidaSeqPosterior.appendSql("  AND T.TPAMB = :TPAMB ");
				this.sqlValidaSeqPosterior.appendSql("  AND T.SEQUENCIA > :SEQUENCIA ");
				this.sqlValidaSeqPosterior.appendSql("  AND T.STATUS = 'F' ");
			}
			
			this.sqlValidaSeqPosterior.setNamedParameter("CODEMP", this.codEmp);
			this.sqlValidaSeqPosterior.setNamedParameter("DTREF", this.dtRef);
			this.sqlValidaSeqPosterior.setNamedParameter("TPAMB", this.tipoAmb);
			this.sqlValidaSeqPosterior.setNamedParameter("CHAVE", evento.chave);
			this.sqlValidaSeqPosterior.setNamedParameter("SEQUENCIA", evento.sequencia);
			
			rs = this.sqlValidaSeqPosterior.executeQuery();
			
			if (rs.next() && rs.getInt("TOTAL") > 0) {
				throw new ValidacaoExclusaoException("Existe um evento finalizado para este funcionário nesta referência em uma sequencia posterior");
			}
		}
		finally {
			JdbcUtils.closeResultSet(rs);
		}
	}
	
	/**
	 * Works like the previous check, but looks for a higher-sequence row already at ACAO 'E' and
	 * STATUS 'P', so a pending exclusion further ahead blocks this one.
	 */
	private void validaSequenciaPosteriorExclusao(JdbcWrapper jdbc, EventoExcluir evento) throws Exception {
		ResultSet rs = null;
		
		try {
			if (this.sqlValidaSeqPosteriorExclusao == null) {
				this.sqlValidaSeqPosteriorExclusao = new NativeSql(jdbc);
				this.sqlValidaSeqPosteriorExclusao.setReuseStatements(true);
				this.sqlValidaSeqPosteriorExclusao.appendSql("SELECT COUNT(1) TOTAL FROM ").appendSql(getTabela()).appendSql(" T ");
				this.sqlValidaSeqPosteriorExclusao.appendSql("WHERE T.CODEMP = :CODEMP ");
				this.sqlValidaSeqPosteriorExclusao.appendSql("  AND T.DTREF = :DTREF ");
				this.sqlValidaSeqPosteriorExclusao.appendSql("  AND T.CHAVE = :CHAVE ");
				this.sqlValidaSeqPosteriorExclusao.appendSql("  AND T.TPAMB = :TPAMB ");
				this.sqlValidaSeqPosteriorExclusao.appendSql("  AND T.SEQUENCIA > :SEQUENCIA ");
				this.sqlValidaSeqPosteriorExclusao.appendSql("  AND T.STATUS = 'P' ");
				this.sqlValidaSeqPosteriorExclusao.appendSql("  AND T.ACAO = 'E' ");
			}
			
			this.sqlValidaSeqPosteriorExclusao.setNamedParameter("CODEMP", this.codEmp);
			this.sqlValidaSeqPosteriorExclusao.setNamedParameter("DTREF", this.dtRef);
			this.sqlValidaSeqPosteriorExclusao.setNamedParameter("TPAMB", this.tipoAmb);
			this.sqlValidaSeqPosteriorExclusao.setNamedParameter("CHAVE", evento.chave);
			this.sqlValidaSeqPosteriorExclusao.setNamedParameter("SEQUENCIA", evento.sequencia);
			
			rs = this.sqlValidaSeqPosteriorExclusao.executeQuery();
			
			if (rs.next() && rs.getInt("TOTAL") > 0) {
				throw new ValidacaoExclusaoException("Existe um evento de exclusão pendnete para este funcionário nesta referência em uma sequencia posterior");
			}
		}
		finally {
			JdbcUtils.closeResultSet(rs);
		}
	}
	
	/**
	 * Example: sequenciaFila 2, sequencia 4 and ultimaSequencia 6 first set pending rows above 4
	 * to 'X'. The update then covers rows 2 to 4: row 4 gets STATUS 'P', rows 2 and 3 get 'X', and
	 * all get ACAO 'E' with their receipt moved to NRORECIBO_ANT.
	 */
	private void efetivarExclusao(JdbcWrapper jdbc, EventoExcluir evento) throws Exception {
		if (evento.sequencia < this.ultimaSequencia) {
			desprezarEventosPendentes(jdbc, evento);
		}
		
		if (this.sqlExcluir == null) {
			this.sqlExcluir = new NativeSql(jdbc);
			this.sqlExcluir.setReuseStatements(true);
			this.sqlExcluir.appendSql("UPDATE ").appendSql(getTabela()).appendSql(" SET ");
			this.sqlExcluir.appendSql(" STATUS = CASE WHEN SEQUENCIA = :SEQUENCIA THEN 'P' ELSE 'X' END, ");
			this.sqlExcluir.appendSql(" ACAO = 'E', NRORECIBO_ANT = NRORECIBO, NRORECIBO = NULL ");
			this.sqlExcluir.appendSql("WHERE CODEMP = :CODEMP ");
			this.sqlExcluir.appendSql("  AND DTREF = :DTREF ");
			// BETWEEN needs sequenciaFila not above sequencia; otherwise no row is updated.
			this.sqlExcluir.appendSql("  AND SEQUENCIA BETWEEN :SEQFILA AND :SEQUENCIA ");
			this.sqlExcluir.appendSql("  AND TPAMB = :TPAMB ");
			this.sqlExcluir.appendSql("  AND CHAVE = :CHAVE ");
		}
		
		this.sqlExcluir.setNamedParameter("CODEMP", this.codEmp);
		this.sqlExcluir.setNamedParameter("DTREF", this.dtRef);
		this.sqlExcluir.setNamedParameter("TPAMB", this.tipoAmb);
		this.sqlExcluir.setNamedParameter("CHAVE", evento.chave);
		this.sqlExcluir.setNamedParameter("SEQUENCIA", evento.sequencia);
		this.sqlExcluir.setNamedParameter("SEQFILA", evento.sequenciaFila);
		
		this.sqlExcluir.executeUpdate();
	}

	/**
	 * Only rows still at STATUS 'P' above the event's sequence are touched; rows in other states
	 * keep theirs.
	 */
	private void desprezarEventosPendentes(JdbcWrapper jdbc, EventoExcluir evento) throws Exception {
		if (this.sqlDesprezarPendentes == null) {
			this.sqlDesprezarPendentes = new NativeSql(jdbc);
			this.sqlDesprezarPendentes.setReuseStatements(true);
			this.sqlDesprezarPendentes.appendSql("UPDATE ").appendSql(getTabela()).appendSql(" SET ");
			this.sqlDesprezarPendentes.appendSql(" STATUS = 'X' ");
			this.sqlDesprezarPendentes.appendSql("WHERE CODEMP = :CODEMP ");
			this.sqlDesprezarPendentes.appendSql("  AND DTREF = :DTREF ");
			this.sqlDesprezarPendentes.appendSql("  AND SEQUENCIA > :SEQUENCIA ");
			this.sqlDesprezarPendentes.appendSql("  AND TPAMB = :TPAMB ");
			this.sqlDesprezarPendentes.appendSql("  AND CHAVE = :CHAVE ");
			this.sqlDesprezarPendentes.appendSql("  AND STATUS = 'P' ");
		}
		
		this.sqlDesprezarPendentes.setNamedParameter("CODEMP", this.codEmp);
		this.sqlDesprezarPendentes.setNamedParameter("DTREF", this.dtRef);
		this.sqlDesprezarPendentes.setNamedParameter("TPAMB", this.tipoAmb);
		this.sqlDesprezarPendentes.setNamedParameter("CHAVE", evento.chave);
		this.sqlDesprezarPendentes.setNamedParameter("SEQUENCIA", evento.sequencia);
		
		this.sqlDesprezarPendentes.executeUpdate();
	}

	/**
	 * Relies on the type check in excluirEventos having passed.
	 */
	private String getTabela() {
		return EVENTOS_FUNCIONARIO.get(this.tipoEvento).getTabela();
	}
	
	/**
	 * Pairs an event code with the table holding its rows and the CPF column of that table.
	 */
	public static class TipoEvento {
		
		private String tipo;
		private String tabela;
		private String campoCPF;
		
		public TipoEvento(String tipo, String tabela, String campoCPF) {
			this.tipo = tipo;
			this.tabela = tabela;
			this.campoCPF = campoCPF;
		}

		public String getTipo() {
			return tipo;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}

		public String getTabela() {
			return tabela;
		}

		public void setTabela(String tabela) {
			this.tabela = tabela;
		}

		public String getCampoCPF() {
			return campoCPF;
		}

		public void setCampoCPF(String campoCPF) {
			this.campoCPF = campoCPF;
		}
		
	}
	
	/**
	 * One event to exclude. chave selects the worker's rows, sequencia is the row left pending,
	 * and sequenciaFila is the lowest sequence of the range updated with it; tipo and cpf are
	 * echoed in error entries.
	 */
	public static class EventoExcluir {
		
		private String tipo;
		private String referencia;
		private String chave;
		private String cpf;
		private int sequenciaFila;
		private int sequencia;
		
		public String getTipo() {
			return tipo;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}

		public String getReferencia() {
			return referencia;
		}

		public void setReferencia(String referencia) {
			this.referencia = referencia;
		}

		public String getChave() {
			return chave;
		}

		public void setChave(String chave) {
			this.chave = chave;
		}

		public int getSequencia() {
			return sequencia;
		}

		public void setSequencia(int sequencia) {
			this.sequencia = sequencia;
		}

		public int getSequenciaFila() {
			return sequenciaFila;
		}

		public void setSequenciaFila(int sequenciaFila) {
			this.sequenciaFila = sequenciaFila;
		}

		public String getCpf() {
			return cpf;
		}

		public void setCpf(String cpf) {
			this.cpf = cpf;
		}
		
	}
	
	/**
	 * Checked exception whose message is reported per event instead of aborting the batch.
	 */
	public static class ValidacaoExclusaoException extends Exception {

		public ValidacaoExclusaoException(String message) {
			super(message);
		}
		
	}
	
	/**
	 * Called from the finally in excluirEventos; it passes all five statement fields on, including
	 * any that were never built and are still null.
	 */
	public void releaseResources() {
		NativeSql.releaseResources(Arrays.asList(sqlValidaRefPosterior, sqlValidaSeqPosterior, sqlValidaSeqPosteriorExclusao, sqlExcluir, sqlDesprezarPendentes));
	}
}
