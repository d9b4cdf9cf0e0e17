/*
 * Queues eSocial data for sending. For each event table named in a JSON request, it copies the
 * pending rows (STATUS 'P') for the configured company, reference date, sequence and environment
 * into EVTFILA with an INSERT ... SELECT, then marks the copied source rows STATUS 'I'. Callers
 * set the company, sequence, environment, reference and JDBC wrapper, then call liberaDados, which
 * validates them and walks each event. Records flagged for exclusion under another sequence are
 * queued one by one, records flagged as not to send are kept back, and the rest are queued
 * together. The field qntEvents carries the kept-back count from processaUnidade to
 * processaEventos, so those two calls must stay adjacent.
 */
package br.com.meldaria.pes.model.services.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance carries the settings of one release run. Every SQL statement below reads company,
 * reference, sequence and environment from these fields rather than from arguments. The exclusion
 * path is the one exception: it takes its sequence from each record.
 */
public class LiberaDados  {

	/**
	 * Required: verificaParametros rejects null. Bound as CODEMP in every query, including the
	 * SEQEVENTO subqueries on EVTFILA.
	 */
	private BigDecimal codEmp;
	/**
	 * Zero counts as unset and is rejected. It is also compared with each record's SEQUENCIA to
	 * spot exclusions that belong to another sequence.
	 */
	private int sequencia=0;
	/**
	 * Letter code. It filters the source tables as TPAMBD, while EVTFILA.TPAMB receives its
	 * numeric form from processaAmbiente.
	 */
	private String tpAmb=null;
	/**
	 * Bound as DTREF to filter source rows, and stored in EVTFILA.REFERENCIA.
	 */
	private Timestamp referencia=null;

	/**
	 * Optional. When set, it replaces the company's DTINICIOESOCIAL as the INIVALID of every
	 * queued row.
	 */
	private Timestamp dhinc=null;
	/**
	 * Written only by processaUnidade and read right after it; never reset, so it always holds the
	 * count from the last call.
	 */
	private int qntEvents=0;
	/**
	 * Every NativeSql here is built on this wrapper, and verificaParametros does not check it, so
	 * it must be set before liberaDados.
	 */
	private JdbcWrapper jdbc;

	public LiberaDados() {
	}

	public Timestamp getDhinc() {
		return dhinc;
	}

	public void setDhinc(Timestamp _dhinc){
		dhinc=_dhinc;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}
	/**
	 * Seta o código da empresa
	 * 
	 * @param codEmp
	 */
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	/**
	 * Retorna a Sequencia
	 * 
	 * @return int
	 */
	public int getSequencia() {
		return sequencia;
	}

	/**
	 * Seta a sequencia do processamento
	 * 
	 * @param sequencia
	 */
	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	public String getTpAmb() {
		return tpAmb;
	}

	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public void setReferencia(Timestamp _referencia){
		this.referencia = _referencia;
	}

	/**
	 * Checks company, sequence, environment and reference in that order and throws the registered
	 * error for the first one missing. The jdbc wrapper and dhinc are not checked. The caller
	 * ignores the true result and relies only on the throw.
	 */
	private boolean verificaParametros() throws Exception {
		if (this.codEmp == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00725", new Exception("Empresa n\u00e3o configurada!!"));
		}

		if (this.sequencia == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00726", new Exception("Sequencia n\u00e3o configurada!!"));
		}

		if(this.tpAmb == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00727", new Exception("Ambiente n\u00e3o configurado!!"));
		}

		if(this.referencia == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00728", new Exception("Referencia n\u00e3o configurada!!"));
		}

		return true;
	}

	/**
	 * Realiza a liberação dos dados enviados como parametro no método
	 * 
	 * @param evts
	 *            Array passado pelo usuario com os eventos e os dados cujo envio
	 *            deve ser liberado
	 * @throws Exception
	 */
	public void liberaDados(JsonArray evts) throws Exception  {
		liberaDados(evts, null);
	}

	/**
	 * Realiza a liberação dos dados enviados como parametro no método sobrecarregado
	 * 
	 * @param evts
	 *            Array passado pelo usuario com os eventos e os dados cujo envio
	 *            deve ser liberado
	 * @param codUsu
	 *            Id do usuario que enviou para liberação de dados; se nulo, usa o usuario logado
	 * @throws Exception
	 */
	public void liberaDados(JsonArray evts, BigDecimal codUsu) throws Exception  {
		// A null codUsu falls back to the logged-in user's id, which ends up as CODUSUINC on every
		// queued row.
		BigDecimal codUsuario = (codUsu != null ? codUsu : AuthenticationInfo.getCurrent().getUserID());
		// Validation runs before any statement, so a missing setting fails the call before
		// anything is written.
		verificaParametros();
		processaEventos(evts, codUsuario);
	}

	/**
	 * Runs the query loaded from the sql resource, bound to company, reference and environment. It
	 * fails with PES_E00868 as soon as the query returns a row and returns normally when the
	 * result is empty.
	 */
	private void bloqueiaEvento2399() throws Exception {
		NativeSql sql = null;
		ResultSet result = null;

		StringBuilder queryVerificaExistencia1200 = new StringBuilder();

		try {
			sql = new NativeSql(getJdbc());

			queryVerificaExistencia1200.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queVerificaExistencia1200.sql"));

			sql.appendSql(queryVerificaExistencia1200.toString());

			sql.setNamedParameter("CODEMP", getCodEmp());
			sql.setNamedParameter("DTREF", getReferencia());
			sql.setNamedParameter("TPAMB", getTpAmb());

			result = sql.executeQuery();

			if(result.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00868", new Exception("N\u00e3o \u00e9 poss\u00edvel realizar o envio do evento 2399 pois \u00e9 necess\u00e1rio o envio do 1200 para essa refer\u00eancia."));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Releases the statement and the result set on both the normal and the failing path.
			NativeSql.releaseResources(sql); sql = null;
			JdbcUtils.closeResultSet(result);
		}
	}

	/**
	 * Sorts the request into names not to send, kept-back keys per event and counts per event,
	 * then hands them to insereDados. Example: [{name:"TFPS2200", envia:true,
	 * data:[{CHAVE:"10",ENV:true},{CHAVE:"11",ENV:false}]}, {name:"TFPS1010", envia:false}]. This
	 * drops TFPS1010 and records key "11" as kept back for TFPS2200, so only its other pending
	 * rows are queued.
	 */
	private void processaEventos(JsonArray evts, BigDecimal codUsu) throws Exception {
		int i=0;
		Map<String, DadosLiberacao> mapEventoFinal = new HashMap<String, DadosLiberacao>();
		Map<String, Integer> mapQnt = new HashMap<String, Integer>();

		List<String> evtsDesprezados = new ArrayList<String>();
		List<JsonObject> evtGeral = new ArrayList<JsonObject>(); 

		for(i=0;i<evts.size();i++) {
			JsonObject evt = evts.get(i).getAsJsonObject();
			// Gson returns null for a missing member, so every entry needs "envia" and "name", or
			// this line throws.
			boolean envia = evt.get("envia").getAsBoolean();
			String evento = evt.get("name").getAsString();

			// Every entry is collected here, sent or not; insereDados later strips the unsent ones
			// by name.
			evtGeral.add(evt);

			if(!envia) {
				evtsDesprezados.add(evento);
			}

			if(envia) {
				JsonArray dados = evt.get("data").getAsJsonArray();

				// Exclusions from other sequences are queued before the event's main insert.
				processaExclusoes(evento, codUsu, dados);

				DadosLiberacao mapProcessada = processaUnidade(dados);

				// Only events with kept-back records get a map entry. Without one, getChaveString
				// returns null and the table's whole pending set is queued.
				if(qntEvents > 0) {
					mapEventoFinal.put(evento, mapProcessada);
				}

				// The count is stored for every sent event, zero included; getChaveString reads it
				// only when a map entry exists.
				mapQnt.put(evento, qntEvents);
			}
		}

		insereDados(evtsDesprezados, mapEventoFinal, mapQnt, evtGeral, codUsu);
	}

	/**
	 * The parameter named evtsDesprezados receives the kept-back keys per event; the names not to
	 * send arrive as evtDesp. Each remaining entry causes one realizaInsert, in request order.
	 */
	private void insereDados(List<String> evtDesp, Map<String, DadosLiberacao> evtsDesprezados, Map<String, Integer> qntEvts, List<JsonObject> evts, BigDecimal codUsu) throws Exception {
		int i=0;
		String chave="";
		String evento="";
		int qntTabelas = evts.size();

		for(String e : evtDesp) {
			// Drops every entry whose name equals a name not to send, so each later index refers
			// only to a sent event.
			evts.removeIf(evt -> e.equals(JsonUtils.getString(evt, "name")));
		}

		qntTabelas = evts.size();

		for(i=0;i<qntTabelas;i++) {
			evento = JsonUtils.getString(evts.get(i), "name");
			// A null result means no key filter for this table; otherwise a quoted list such as
			// "'11','12'".
			chave = getChaveString(evtsDesprezados, evento, qntEvts);

			realizaInsert(evento, chave, codUsu);
		}
	}

	/**
	 * Queues the pending rows of one table under the configured sequence, leaving out the keys in
	 * chaves, and then retires the rows it copied.
	 */
	private void realizaInsert(String table, String chaves, BigDecimal codUsu) throws Exception {
		// The table name is concatenated into the SQL text, so it is checked before any statement
		// is built.
		validaNomeTabela(table);
		JdbcWrapper jdbc = getJdbc();
		NativeSql sql = null;
		NativeSql alteraTab = null;

		try {
			sql = new NativeSql(jdbc);
			alteraTab = new NativeSql(jdbc);

			// Moves this run's pending rows to 'I', with the same filters as the SELECT feeding
			// the insert.
			alteraTab.appendSql("UPDATE " + table + " SET STATUS = 'I' WHERE STATUS = 'P' AND SEQUENCIA = :SEQUENCIA AND DTREF = :DTREF" +
					" AND CODEMP = :CODEMP AND TPAMB = :TPAMB");

			alteraTab.setNamedParameter("CODEMP", getCodEmp());
			alteraTab.setNamedParameter("DTREF", getReferencia());
			alteraTab.setNamedParameter("SEQUENCIA", getSequencia());
			alteraTab.setNamedParameter("TPAMB", getTpAmb());

			sql.appendSql("INSERT INTO EVTFILA (CODEMP,REFERENCIA,SEQUENCIA,INIVALID," +
					"CHAVE,ACAO,TPAMB,NRORECIBO,CHAVEEVENTO," +
					"SITUACAO,CODUSUINC,CODRETORNO,DHPROC," +
					"ENVIOLIB,MSG,XMLEVENTO,XMLRETORNO," +
					"NULOTE,VERPROC,NROPROTLOTE,CANCELAMENTO,OUTROS,DESCREVT,CHAVETABDADOS,INDAPURACAO,INDRETIF,ORIGEM,TIPOEVENTO,DHINC,FIMVALID,SEQEVENTO) " +
					getSelect(table));

			// The same NOT IN filter goes on both statements. Kept-back keys are therefore neither
			// queued nor retired, and stay 'P' for a later run.
			if(chaves != null) {
				Collection<String> chavesCollection = StringUtils.commaSeparetedToCollection(chaves);

				String condicaoChave = SQLUtils.buildNOTINClauseByValues("CHAVE", chavesCollection);

				alteraTab.appendSql(" AND " + condicaoChave);

				sql.appendSql(" AND " + condicaoChave);
			}

			sql.setNamedParameter("CODEMP", getCodEmp());
			sql.setNamedParameter("DTREF", getReferencia());
			sql.setNamedParameter("SEQUENCIA", getSequencia());
			sql.setNamedParameter("INIVALID", getInivalidEnvio());
			// EVTFILA stores the numeric environment, while the source table is filtered by the
			// raw letter through TPAMBD.
			sql.setNamedParameter("TPAMB", processaAmbiente(getTpAmb()));
			sql.setNamedParameter("TPAMBD", getTpAmb());
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("VERPROC", "W");
			// Table name to event name through TFPMON, then event name to group through TFPEVT;
			// the group drives INDRETIF.
			sql.setNamedParameter("FASEEVENTO", getFaseEvento(getNomeEvento(table)));
			sql.setNamedParameter("DHINC", TimeUtils.getNow());

			// The insert must run first, because its SELECT reads rows still at 'P'. Running the
			// UPDATE first would leave nothing to copy.
			sql.executeUpdate();
			alteraTab.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(alteraTab); alteraTab = null;
			NativeSql.releaseResources(sql); sql = null;
		}
	}

	/**
	 * Queues one record that is marked for exclusion and belongs to another sequence. It uses that
	 * record's own sequence everywhere, including the SEQEVENTO subqueries, and retires only that
	 * key.
	 */
	private void realizaInsertExclusao(String table, BigDecimal codUsu, BigDecimal sequencia, String chave) throws Exception {
		validaNomeTabela(table);
		JdbcWrapper jdbc = getJdbc();
		NativeSql sql = null;
		NativeSql alteraTab = null;

		try {
			sql = new NativeSql(jdbc);
			alteraTab = new NativeSql(jdbc);

			alteraTab.appendSql("UPDATE " + table + " SET STATUS = 'I' ");
			alteraTab.appendSql("WHERE STATUS = 'P' AND SEQUENCIA = :SEQUENCIA AND DTREF = :DTREF AND CODEMP = :CODEMP");
			alteraTab.appendSql("  AND TPAMB = :TPAMB AND CHAVE = :CHAVE");

			alteraTab.setNamedParameter("CODEMP", getCodEmp());
			alteraTab.setNamedParameter("DTREF", getReferencia());
			// The record's sequence is bound here, not the configured one.
			alteraTab.setNamedParameter("SEQUENCIA", sequencia);
			alteraTab.setNamedParameter("TPAMB", getTpAmb());
			alteraTab.setNamedParameter("CHAVE", chave);

			sql.appendSql("INSERT INTO EVTFILA (CODEMP,REFERENCIA,SEQUENCIA,INIVALID," +
					"CHAVE,ACAO,TPAMB,NRORECIBO,CHAVEEVENTO," +
					"SITUACAO,CODUSUINC,CODRETORNO,DHPROC," +
					"ENVIOLIB,MSG,XMLEVENTO,XMLRETORNO," +
					"NULOTE,VERPROC,NROPROTLOTE,CANCELAMENTO,OUTROS,DESCREVT,CHAVETABDADOS,INDAPURACAO,INDRETIF,ORIGEM,TIPOEVENTO,DHINC,FIMVALID,SEQEVENTO) " +
					getSelect(table));
			// Appended after the STATUS filter that ends getSelect, so the statement copies at
			// most the rows of this one key.
			sql.appendSql(" AND CHAVE = :CHAVE");

			sql.setNamedParameter("CODEMP", getCodEmp());
			sql.setNamedParameter("DTREF", getReferencia());
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("INIVALID", getInivalidEnvio());
			sql.setNamedParameter("TPAMB", processaAmbiente(getTpAmb()));
			sql.setNamedParameter("TPAMBD", getTpAmb());
			sql.setNamedParameter("CODUSU", codUsu);
			sql.setNamedParameter("CHAVE", chave);
			sql.setNamedParameter("VERPROC", "W");
			sql.setNamedParameter("FASEEVENTO", getFaseEvento(getNomeEvento(table)));
			sql.setNamedParameter("DHINC", TimeUtils.getNow());

			// Same order as realizaInsert: copy the pending row first, then mark it 'I'.
			sql.executeUpdate();
			alteraTab.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(alteraTab); alteraTab = null;
			NativeSql.releaseResources(sql); sql = null;
		}
	}

	/**
	 * Accepts only a plain identifier: a letter or underscore, then letters, digits or
	 * underscores. "TFPS2200" passes; "1TAB", "TFPS2200 X" and null throw.
	 */
	private void validaNomeTabela(String tabela) {
		if (tabela == null || !tabela.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Nome de tabela inv\u00e1lido.");
		}
	}

	/**
	 * "P" maps to 1, and "R" or any other value to 2. The comparison is case-sensitive. tpAmb
	 * cannot be null here after verificaParametros.
	 */
	private int processaAmbiente(String amb) {
		if(amb.equals("P")) {
			return 1;
		}
		return 2;
	}


	public JdbcWrapper getJdbc() {
		return jdbc;
	}

	/**
	 * Joins the kept-back keys of one event into a quoted, comma-separated list. Keys "11" and
	 * "12" give "'11','12'". Returns null when the event has no entry.
	 */
	private String getChaveString(Map<String, DadosLiberacao> evts, String evt, Map<String, Integer> qntEvts) {
		StringBuffer ret = new StringBuffer();
		int i=0;
		int qnt=0;

		if(evts.get(evt) == null) {
			return null;
		}

		// A count exists whenever a map entry does, because processaEventos stores both for a sent
		// event.
		qnt = qntEvts.get(evt).intValue();
		for(i=0;i<qnt;i++) {
			// Only the first key goes in without a leading comma.
			if(i == 0) {
				ret.append("'" + evts.get(evt).eventMap.get(i) + "'");
			}
			if(i != 0) {
				ret.append(",'" + evts.get(evt).eventMap.get(i) + "'");
			}
		}
		return ret.toString();
	}

	/**
	 * Collects the keys of records with ENV false under consecutive indexes from 0 and stores
	 * their number in qntEvents. Three records with ENV true, false, false give indexes 0 and 1
	 * and qntEvents 2.
	 */
	private DadosLiberacao processaUnidade(JsonArray evts){
		int i=0;
		int j=0;
		DadosLiberacao dl = new DadosLiberacao();

		for(i=0; i < evts.size();i++) { 
			JsonObject evt = evts.get(i).getAsJsonObject();
			// Each record needs CHAVE and ENV, or the Gson accessors throw.
			String chave = evt.get("CHAVE").getAsString();

			if(!evt.get("ENV").getAsBoolean()) {
				dl.eventMap.put(j, chave);
				j++;
			}
		}

		// Shared state: processaEventos reads this immediately to decide whether the event gets a
		// map entry.
		qntEvents = j;

		return dl;
	}

	/**
	 * Queues each record with ENV true, ACAO "E" in any case, and a non-zero SEQUENCIA that
	 * differs from the configured one. With sequence 3, a record {CHAVE:"55", ENV:true, ACAO:"e",
	 * SEQUENCIA:2} is queued under 2. The same record with SEQUENCIA 3, 0 or missing is skipped
	 * here.
	 */
	private void processaExclusoes(String tabela, BigDecimal codUsu, JsonArray evts) throws Exception {
		int i=0;

		for(i=0; i < evts.size();i++) {
			JsonObject evt = evts.get(i).getAsJsonObject();
			String chave = evt.get("CHAVE").getAsString();
			String acao = JsonUtils.getString(evt, "ACAO");
			BigDecimal seq = JsonUtils.getBigDecimal(evt, "SEQUENCIA");

			// isNullOrZero is tested before intValue, so the short-circuit keeps a missing
			// SEQUENCIA from being dereferenced.
			if((evt.get("ENV").getAsBoolean()) && ("E".equalsIgnoreCase(acao)) && (!BigDecimalUtil.isNullOrZero(seq)) && seq.intValue() != getSequencia()) {
				realizaInsertExclusao(tabela, codUsu, seq, chave);
			}
		}
	}

	/**
	 * Builds the SELECT that feeds the EVTFILA insert. It maps by position, so its 31 expressions
	 * must keep the order of the insert's column list, whatever the aliases say.
	 */
	private String getSelect(String tabela) throws Exception {
		StringBuffer ret = new StringBuffer();

		ret.append("SELECT :CODEMP AS CODEMP,");
		ret.append("       :DTREF AS REFERENCIA,");
		ret.append("       :SEQUENCIA AS SEQUENCIA, ");

		ret.append("       :INIVALID AS INIVALID,");
		ret.append("       CHAVE,");
		ret.append("       ACAO,");
		ret.append("       :TPAMB AS TPAMB,");
		ret.append("       NULL AS NRORECIBO,");
		ret.append("       NULL AS CHAVEEVENTO,");
		ret.append("       'P' AS SITUACAO,");
		ret.append("       :CODUSU AS CODUSUINC,");
		ret.append("       NULL AS CODRETORNO,");
		ret.append("       NULL AS DHPROC,");
		ret.append("       'S' AS ENVIOLIB,");
		ret.append("       NULL AS MSG,");
		ret.append("       NULL AS XMLEVENTO,");
		ret.append("       NULL AS XMLRETORNO,");
		ret.append("       NULL AS NULOTE,");
		ret.append("\t   :VERPROC AS VERPROC,");
		ret.append("       NULL AS NROPROTLOTE,");
		ret.append("       NULL AS CANCELAMENTO,");
		ret.append("       'N' AS OUTROS, ");
		// Cuts the description expression from getDescrEvento to 255 characters.
		ret.append("(substring(" + getDescrEvento(tabela) + ", 0, 255)) AS DESCREVENTO, ");
		ret.append("       CHAVE AS CHAVETABDADOS, ");
		// When the table has no INDAPURACAO column, the Java concatenation of null yields "null AS
		// INDAPURACAO", which SQL reads as NULL.
		ret.append(getIndapuracao(tabela) + " AS INDAPURACAO, ");
		// For TFPS2205 and TFPS2206, INDRETIF is 2 when a finished row with a receipt already
		// exists for the same company, reference, key, environment and DTALTERACAO, and 1
		// otherwise.
		if ("TFPS2206".equals(tabela) || "TFPS2205".equals(tabela)) {
			ret.append("     (CASE ");
			ret.append("       WHEN (SELECT COUNT(1) ");
			ret.append("         FROM ").append(tabela).append(" E ");
			ret.append("         WHERE E.CODEMP    = TAB.CODEMP ");
			ret.append("         AND E.DTREF       = TAB.DTREF ");
			ret.append("         AND E.CHAVE       = TAB.CHAVE ");
			ret.append("         AND E.TPAMB       = TAB.TPAMB ");
			ret.append("         AND E.STATUS      = 'F' ");
			ret.append("         AND E.NRORECIBO IS NOT NULL ");
			ret.append("         AND E.DTALTERACAO = TAB.DTALTERACAO) > 0 ");
			ret.append("       THEN 2 ");
			ret.append("       ELSE 1 ");
			ret.append("     END) AS INDRETIF, ");
		} else {
			// Other tables get 2 only when the event group is 2 or higher and the row is an ACAO
			// 'A' or has NRORECIBO_ANT. A group of 1 or 0 always gives 1.
			ret.append(" CASE WHEN :FASEEVENTO >= 2 THEN (CASE WHEN ACAO = 'A' OR NRORECIBO_ANT IS NOT NULL THEN 2 ELSE 1 END) ELSE 1 END AS INDRETIF, ");
		}
		// The table name is embedded as a literal; validaNomeTabela guarantees it holds no quote.
		ret.append("'" + tabela + "' AS ORIGEM, '");
		ret.append(getNomeEvento(tabela) + "' AS TIPOEVENTO,");
		ret.append("\t   :DHINC AS DHINC, ");

		ret.append("       NULL AS FIMVALID, ");

		// Numbers new rows after the highest pending SEQEVENTO for this company, reference and
		// sequence, with 0 when there is none. If the maximum is 7 and three rows are copied, they
		// get 8, 9 and 10. Dialect 0 uses ROWNUM; any other dialect uses ROW_NUMBER ordered by
		// CHAVE.
		if(getJdbc().getDialect() == 0) {
			ret.append("       CASE WHEN (SELECT CASE WHEN MAX(SEQEVENTO) IS NULL THEN 0 ELSE MAX(SEQEVENTO) END FROM EVTFILA WHERE CODEMP = :CODEMP AND REFERENCIA = :DTREF AND SEQUENCIA = :SEQUENCIA AND SITUACAO = 'P') + ROWNUM IS NULL THEN 0 ELSE (SELECT CASE WHEN MAX(SEQEVENTO) IS NULL THEN 0 ELSE MAX(SEQEVENTO) END FROM EVTFILA WHERE CODEMP = :CODEMP AND REFERENCIA = :DTREF AND SEQUENCIA = :SEQUENCIA AND SITUACAO = 'P') + ROWNUM END AS SEQEVENTO ");
		} else {
			ret.append("       CASE WHEN (SELECT CASE WHEN MAX(SEQEVENTO) IS NULL THEN 0 ELSE MAX(SEQEVENTO) END FROM EVTFILA WHERE CODEMP = :CODEMP AND REFERENCIA = :DTREF AND SEQUENCIA = :SEQUENCIA AND SITUACAO = 'P') + ROW_NUMBER() OVER(ORDER BY CHAVE ASC) IS NULL THEN 0 ELSE (SELECT CASE WHEN MAX(SEQEVENTO) IS NULL THEN 0 ELSE MAX(SEQEVENTO) END FROM EVTFILA WHERE CODEMP = :CODEMP AND REFERENCIA = :DTREF AND SEQUENCIA = :SEQUENCIA AND SITUACAO = 'P') + ROW_NUMBER() OVER(ORDER BY CHAVE ASC) END AS SEQEVENTO");
		}

		// The TAB alias is what the description and INDRETIF subqueries refer to.
		ret.append("  FROM " + tabela + " TAB");
		ret.append(" WHERE CODEMP = :CODEMP ");
		ret.append("   AND SEQUENCIA = :SEQUENCIA");
		ret.append("   AND DTREF = :DTREF");
		ret.append("   AND TPAMB = :TPAMBD");
		ret.append("   AND STATUS = 'P'");

		return ret.toString();
	}

	/**
	 * Returns dhinc when it is set; otherwise it returns the company's DTINICIOESOCIAL from
	 * TFPEMP.
	 */
	private Timestamp getInivalidEnvio() throws Exception {
		Timestamp dhinc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(getJdbc());

			if (getDhinc() == null) {
				sql.appendSql("SELECT DTINICIOESOCIAL FROM TFPEMP WHERE CODEMP = :CODEMP");

				sql.setNamedParameter("CODEMP", getCodEmp());

				res = sql.executeQuery();
				// The company is expected to have a row in TFPEMP; only the first row is read.
				res.next();

				dhinc = res.getTimestamp(1);
			} else {
				dhinc = getDhinc();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql); sql = null;
			// Closing errors are swallowed so they cannot replace the result or an earlier
			// exception.
			try {
				res.close();
				res = null;
			} catch (Exception e) {
				res = null;
			}
		}

		return dhinc;
	}

	/**
	 * Maps a source table to its event name through TFPMON. MAX without GROUP BY always yields
	 * exactly one row, so next() always finds it, and the value is null when the table has no
	 * mapping.
	 */
	private String getNomeEvento(String tabela) throws Exception {
		String evt = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(getJdbc());

			sql.appendSql("SELECT MAX(NOMEEVENTO) FROM TFPMON WHERE NOMETAB = :NOMETAB");

			sql.setNamedParameter("NOMETAB", tabela);

			rs = sql.executeQuery();

			rs.next();

			evt = rs.getString(1);
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql); sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
		}

		return evt;
	}

	/**
	 * Returns an SQL expression that describes one row for the queue's DESCREVT column. Most
	 * branches build labelled text with concatstr and use the alias TAB, so they only work inside
	 * getSelect. Some tables return a plain column, and any table not listed falls back to CHAVE.
	 */
	private String getDescrEvento(String tabela) throws Exception {
		if(tabela.equals("TFPS1000")) {
			return "(SELECT concatstr('Nome do Estabelecimento: ', CAST(TAB.NMRAZAO AS VARCHAR(10)), ' || C\u00f3digo do Estabelecimento: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || In\u00edcio da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL)";
		} else if (tabela.equals("TFPS1005")) {
			return "(SELECT concatstr('Nome do Estabelecimento: ', CAST((SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20)), ' || C\u00f3digo do Estabelecimento: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || In\u00edcio da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1010")) {
			return "(SELECT concatstr('C\u00f3digo do Evento: ', CAST(TAB.CODEVENTO AS VARCHAR(10)), ' || Descri\u00e7\u00e3o do Evento: ', CAST(TAB.DSCRUBR AS VARCHAR(10)), ' || In\u00edcio da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1020")) {
			return "(SELECT concatstr('C\u00f3digo da Lota\u00e7\u00e3o: ', CAST(TAB.CODLOTACAO AS VARCHAR(10)), ' || Nome do Parceiro: ', CAST(TAB.DESCRLOTACAO AS VARCHAR(100)), ' || In\u00edcio da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1030")) {
			return "NMCARGO";
		} else if(tabela.equals("TFPS1040")) {
			return "DSCFUNCAO";
		} else if(tabela.equals("TFPS1050")) {
			return "DESCRCARGAHOR";
		} else if(tabela.equals("TFPS1070")) {
			return "(SELECT concatstr('N\u00famero do Processo: ', CAST(TAB.NRPROC AS VARCHAR(20)), ' || Descri\u00e7\u00e3o do Processo: ', CAST((SELECT MAX(DESCRPROCESSO) FROM TFPPSS WHERE NUMPROCESSO = TAB.NRPROC) AS VARCHAR(50)), ' || In\u00edcio da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2190")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Matr\u00edcula do Funcion\u00e1rio: ', CAST(TAB.MATRICULA AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPRGPR WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2200")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST(TAB.NMTRAB AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2205")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST(TAB.NMTRAB AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2206")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2210")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST(TAB.CODFUNC AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data do Acidente: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTACID, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2220")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST(TAB.CODFUNC AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data do Exame: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTASO, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Resultado do Exame: ', CAST(TAB.RESASO AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2230")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || In\u00edcio do Afastamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTINIAFAST, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Retorno do Afastamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTTERMAFAST, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Descri\u00e7\u00e3o da Ocorr\u00eancia: ', CAST(TAB.OBSERVACAO AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2240")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST(TAB.CODFUNC AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || In\u00edcio do V\u00ednculo ao Ambiente: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTINICONDICAO, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2250")) {
			return "CPFTRAB";
		} else if(tabela.equals("TFPS2260")) {
			return "CODCONV";
		} else if(tabela.equals("TFPS2298")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data da Reintegra\u00e7\u00e3o: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTEFETRETORNO, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2299")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data do Desligamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTDESLIG, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2300")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST(TAB.NMTRAB AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2306")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS2399")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data Desligamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTTERMINO, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1200")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Tipo de Apura\u00e7\u00e3o: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1210")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || C\u00f3digo do Funcion\u00e1rio: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFBENEF) AS VARCHAR(10)), ' || Nome do Funcion\u00e1rio: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFBENEF) AS VARCHAR(100)), ' || CPF do Funcion\u00e1rio: ', CAST(TAB.CPFBENEF AS VARCHAR(20)), ' || Tipo de Apura\u00e7\u00e3o: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1280")) {
			return "(SELECT concatstr('Tipo de Apura\u00e7\u00e3o: ', CAST(TAB.INDAPURACAO AS VARCHAR(10))) FROM DUAL)";
		} else if(tabela.equals("TFPS1298")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Refer\u00eancia: ', CAST(TAB.DTREF AS VARCHAR(10)), ' || Ambiente: ', CAST(TAB.TPAMB AS VARCHAR(10)), ' || Reabertura dos Eventos Peri\u00f3dico: ', CAST('Sem dados no momento' AS VARCHAR(10)), ' || Tipo de Apura\u00e7\u00e3o: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1299")) {
			return "(SELECT concatstr('C\u00f3digo da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Refer\u00eancia: ', CAST(TAB.DTREF AS VARCHAR(10)), ' || Ambiente: ', CAST(TAB.TPAMB AS VARCHAR(10)), ' || Fechamento dos Eventos Peri\u00f3dico: ', CAST('Sem dados no momento' AS VARCHAR(10)), ' || Tipo de Apura\u00e7\u00e3o: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL)";
		} else if(tabela.equals("TFPS1250")) {
			return "CHAVE";
		}

		return "CHAVE";
	}

	/**
	 * Returns "INDAPURACAO" when the table has a column of that name, or null otherwise. It reads
	 * the column list from the result set metadata of SELECT *, which is available even when the
	 * table is empty.
	 */
	private String getIndapuracao(String tabela) throws Exception {
		String ret = null;
		int i=0;
		NativeSql sql = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;

		try {
			sql = new NativeSql(getJdbc());

			sql.appendSql("SELECT * FROM " + tabela);

			rs = sql.executeQuery();

			rsmd = rs.getMetaData();

			rs.next();

			for(i=1;i<=rsmd.getColumnCount();i++) {
				// The match is exact and case-sensitive against the name the driver reports.
				if(rsmd.getColumnName(i).equals("INDAPURACAO")) {
					ret = "INDAPURACAO";
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql); sql = null;
			rsmd = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the highest GRUPOESOCIAL registered in TFPEVT for the event name. The aggregate
	 * always returns one row. Per JDBC, getInt turns a SQL NULL into 0, so an unknown event gives
	 * 0, not the initial 1.
	 */
	private int getFaseEvento(String evt) throws Exception {
		int i=1;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(getJdbc());

			sql.appendSql("SELECT MAX(GRUPOESOCIAL) FROM TFPEVT WHERE TIPOEVENTO = :EVT");

			sql.setNamedParameter("EVT", evt);

			rs = sql.executeQuery();

			rs.next();

			i = rs.getInt(1);
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql); sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
		}

		return i;
	}

}
