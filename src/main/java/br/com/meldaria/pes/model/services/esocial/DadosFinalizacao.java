/*
 * Builds the closing and reopening records of an eSocial payroll reference and queues them in
 * EVTFILA. Callers set the company, sequence, environment, reference date, indicator and
 * JdbcWrapper through the setters, then call geraFechamento or geraReabertura, and both reject a
 * missing parameter before any SQL runs. Closing refuses an already closed reference or one with
 * queue entries still in progress, records which event tables hold 'F' rows, replaces the open
 * TFPS1299 row and copies it into the queue. Reopening inserts or resets a TFPS1298 row and queues
 * it the same way. All SQL goes through NativeSql on the shared wrapper, with text chosen by its
 * dialect.
 */
package br.com.meldaria.pes.model.services.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Each instance carries one set of run parameters in its fields, and every query reads them
 * through the getters, so all setters must be called before geraFechamento or geraReabertura.
 */
public class DadosFinalizacao {

	private BigDecimal codEmp;
	/**
	 * Zero counts as unset in verificaParametros, so a sequence of 0 can never be processed.
	 */
	private int sequencia = 0;
	private String tpAmb = null;
	/**
	 * Bound as DTREF in every statement, and written as both REFERENCIA and INIVALID in the queue.
	 */
	private Timestamp referencia = null;
	/**
	 * A value of 1 makes PERAPUR year-month text ('YYYY-MM'), any other value year text ('YYYY');
	 * insereReab also uses it as the row's CHAVE.
	 */
	private BigDecimal indApuracao = null;
	/**
	 * Every NativeSql in this class is built on this wrapper, and its getDialect value picks
	 * between the two SQL variants.
	 */
	private JdbcWrapper jdbc;
	private int dbType = -1;

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public int getSequencia() {
		return sequencia;
	}

	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	public String getTpAmb() {
		return tpAmb;
	}

	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	public BigDecimal getIndApuracao() {
		return indApuracao;
	}

	public void setIndApuracao(BigDecimal indApuracao) {
		this.indApuracao = indApuracao;
	}


	public JdbcWrapper getJdbc() {
		return jdbc;
	}

	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	/**
	 * Checks the fields in a fixed order and throws a registered error for the first one missing,
	 * so a caller sees only one problem at a time; callers ignore the true result and rely on the
	 * exception alone.
	 */
	private boolean verificaParametros() throws Exception {
		if (codEmp == null)
			throw SKError.registry(TSLevel.ERROR, "PES_E00689",
					new Exception("Empresa não configurada!!"));
		if (sequencia == 0)
			throw SKError.registry(TSLevel.ERROR, "PES_E00690",
					new Exception("Sequencia não configurada!!"));
		if (tpAmb == null)
			throw SKError.registry(TSLevel.ERROR, "PES_E00691",
					new Exception("Ambiente não configurado!!"));
		if (referencia == null)
			throw SKError.registry(TSLevel.ERROR, "PES_E00692",
					new Exception("Referencia não configurada!!"));
		if (indApuracao == null)
			throw SKError.registry(TSLevel.ERROR, "PES_E00693",
					new Exception("Tipo de fechamento não configurado!!"));
		return true;
	}

	/**
	 * verificaEstado runs before any write, so a closed reference or busy queue aborts with
	 * TFPS1299 untouched; insereFila must come after insereTFPS because it copies the TFPS1299
	 * rows with STATUS 'I' that insereTFPS has just inserted.
	 */
	public void geraFechamento() throws Exception {
		verificaParametros();
		verificaEstado(1);
		List<Integer> val = getEvtRemun();
		String mvto = null;
		// The no-movement competency is looked up only when no event table matched: for an empty
		// list mvto gets the earlier competency, while for a list such as [0, 3] mvto stays null
		// and insereTFPS binds 'N' instead.
		if (val.size() == 0)
			mvto = getCompSemMvto();
		insereTFPS(mvto, val);
		insereFila("TFPS1299");

	}

	/**
	 * No state check runs here; insereReab adds the row only when none exists for its key, and
	 * updateReab then forces STATUS 'I' on it, so a row left by an earlier run is also queued
	 * again.
	 */
	public void geraReabertura() throws Exception {
		verificaParametros();
		insereReab();
		updateReab();
		insereFila("TFPS1298");
	}

	// Returns the indices of the event tables that have closed records for the reference;
	// indices 5 and 6 are never queried.
	private List<Integer> getEvtRemun() throws Exception {
		// Reassigned on every pass by the switch, so the value from one table never leaks into the
		// next query.
		String tabela = null;
		List<Integer> val = new ArrayList<Integer>();
		// Indices 0 to 7 match the cases of the switch in insereTFPS, which maps each index to an
		// event column; for these values the default branch cannot be reached.
		for (int i = 0; i <= 7; i++) {
			NativeSql sql = new NativeSql(getJdbc());
			switch (i) {
			case 0:
				tabela = "TFPS1200";
				break;
			case 1:
				tabela = "TFPS2299_DMDEV";
				break;
			case 2:
				tabela = "TFPS2399";
				break;
			case 3:
				tabela = "TFPS1210";
				break;
			case 4:
				tabela = "TFPS1250";
				break;
			case 5:
				tabela = "TFPS1260";
				break;
			case 6:
				tabela = "TFPS1270";
				break;
			case 7:
				tabela = "TFPS1280";
				break;
			default:
				throw SKError.registry(TSLevel.ERROR, "PES_E00694",
						new Exception(
								"Tabela para verificação de fechamento não reconhecida"));

			}
			sql.appendSql("SELECT COUNT(1)");
			sql.appendSql("  FROM " + tabela);
			sql.appendSql(" WHERE     CODEMP = :CODEMP");
			sql.appendSql("       AND DTREF = :DTREF");
			sql.appendSql("       AND TPAMB = :TPAMB");
			// Index 1 counts TFPS2299_DMDEV rows with no status filter and keeps them only when
			// TFPS2299 holds at least one 'F' row for the same company, date and environment; with
			// no such row the count is 0 and index 1 is not added.
			if (i==1) {
				sql.appendSql("       AND (SELECT COUNT(1)");
				sql.appendSql("              FROM TFPS2299 ");
				sql.appendSql("             WHERE     STATUS = 'F'");
				sql.appendSql("                   AND CODEMP = :CODEMP");
				sql.appendSql("                   AND DTREF = :DTREF");
				sql.appendSql("                   AND TPAMB = :TPAMB) > 0");
			} else {
				sql.appendSql("       AND STATUS = 'F' ");			
			}
			sql.setNamedParameter("CODEMP", getCodEmp());
			sql.setNamedParameter("DTREF", getReferencia());
			sql.setNamedParameter("TPAMB", getTpAmb());
			if (i != 5 && i != 6) {
				ResultSet rs = sql.executeQuery();
				// COUNT always returns a single row; for example 3 matching rows in TFPS1210 give
				// a count of 3 and add index 3.
				if (rs.next())
					if (rs.getInt(1) > 0)
						val.add(i);
				if (rs != null) {
					rs.close();
					rs = null;
				}
			}

			// Each pass builds a fresh statement and releases it here, before the next table is
			// queried.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;

			}
			tabela = null;
		}

		return val;
	}

	/**
	 * Returns the greatest COMPSEMMOVTO found on earlier TFPS1299 rows of the company, or the
	 * reference itself formatted 'YYYY-MM' when no such value exists; the aggregate query always
	 * yields one row, so a value is always read.
	 */
	private String getCompSemMvto() throws Exception {
		NativeSql sql =  new NativeSql(getJdbc());
		String val = null;
		sql.appendSql("SELECT CASE");
		// Dialect 0 calls the function unqualified; other dialects need the MELDARIA schema prefix.
		if (getJdbc().getDialect() == 0) {
			sql.appendSql("          WHEN MAX (COMPSEMMOVTO) IS NULL THEN SNK_FORMAT_DATE(:DTREF, 'YYYY-MM') ");
		} else {
			sql.appendSql("          WHEN MAX (COMPSEMMOVTO) IS NULL THEN MELDARIA.SNK_FORMAT_DATE(:DTREF, 'YYYY-MM') ");
		}
		// MAX compares text here, so the greatest stored string wins.
		sql.appendSql("          ELSE MAX (COMPSEMMOVTO)");
		sql.appendSql("       END");
		sql.appendSql("  FROM TFPS1299");
		// Only strictly earlier references are read, and the environment is not filtered; in SQL a
		// null COMPSEMMOVTO fails the <> 'N' test as well, so null rows are skipped.
		sql.appendSql(" WHERE DTREF < :DTREF AND CODEMP = :CODEMP AND COMPSEMMOVTO <> 'N'");
		sql.setNamedParameter("DTREF", getReferencia());
		sql.setNamedParameter("CODEMP", getCodEmp());
		ResultSet rs = sql.executeQuery();
		if (rs.next())
			val = rs.getString(1);
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (rs != null) {
			rs.close();
			rs = null;
		}
		return val;
	}

	private void insereTFPS(String mvto, List<Integer> val) throws Exception {
		int i = 0;
		NativeSql sql = null;
		NativeSql sqlDel = null;
		try {
			sql = new NativeSql(getJdbc());
			sqlDel = new NativeSql(getJdbc());

			// Drops any row for the same company, sequence, date and environment whose status is
			// not 'F', so a rerun replaces the open row instead of adding a second one, while 'F'
			// rows stay.
			sqlDel.appendSql("DELETE FROM TFPS1299 WHERE CODEMP = :CODEMP AND SEQUENCIA = :SEQUENCIA AND DTREF = :DTREF AND TPAMB = :TPAMB AND STATUS <> 'F'");
			sqlDel.setNamedParameter("CODEMP", getCodEmp());
			sqlDel.setNamedParameter("DTREF", getReferencia());
			sqlDel.setNamedParameter("TPAMB", getTpAmb());
			sqlDel.setNamedParameter("SEQUENCIA", getSequencia());
			sqlDel.executeUpdate();

			sql.appendSql("INSERT INTO TFPS1299 (CODEMP, DTREF, TPAMB, SEQUENCIA, CHAVE, INDAPURACAO, PERAPUR, TPINSCEMPREGADOR, NRINSCEMPREGADOR, NMRESP, CPFRESP, TELEFONE, EMAIL, TRANSDCFWEB, EVTREMUN, EVTPGTOS, EVTAQPROD, EVTCOMPROD, EVTCONTRATAVNP, EVTINFOCOMPLPER, COMPSEMMOVTO, STATUS, ACAO, CONTROLE) ");
			// The inner join on CODEMP means that a company with no VGF_EVENTO_EMPREGADOR row
			// inserts nothing, and insereFila then finds no row to queue; DISTINCT collapses
			// duplicate employer rows.
			sql.appendSql("SELECT DISTINCT :CODEMP AS CODEMP,");
			sql.appendSql("                :DTREF AS DTREF,");
			sql.appendSql("                :TPAMB AS TPAMB,");
			sql.appendSql("                :SEQUENCIA AS SEQUENCIA,");
			sql.appendSql("                CAST (1 AS VARCHAR (100)) AS CHAVE,");
			sql.appendSql("                :INDAPURACAO AS INDAPURACAO,");
			// With INDAPURACAO 1, PERAPUR holds year-month text such as 7 characters long;
			// otherwise it holds 4-character year text, a length that verificaEstado later tests.
			if (getJdbc().getDialect() == 0) {
				sql.appendSql("                CASE WHEN :INDAPURACAO = 1 THEN SNK_FORMAT_DATE(:DTREF, 'YYYY-MM') ELSE SNK_FORMAT_DATE(:DTREF, 'YYYY') END  AS PERAPUR,");
			} else {
				sql.appendSql("                CASE WHEN :INDAPURACAO = 1 THEN MELDARIA.SNK_FORMAT_DATE(:DTREF, 'YYYY-MM') ELSE MELDARIA.SNK_FORMAT_DATE(:DTREF, 'YYYY') END  AS PERAPUR,");
			}
			sql.appendSql("                VEMP.TPINSCEMPREGADOR,");
			sql.appendSql("                VEMP.NRINSCEMPREGADOR,");
			sql.appendSql("                EMP.DIRFNOME AS NMRESP,");
			sql.appendSql("                EMP.DIRFCPF AS CPFRESP,");
			// Joins the area code and number into one TELEFONE string using each dialect's
			// concatenation operator.
			if (getJdbc().getDialect() == 0) {
				sql.appendSql("                CAST(EMP.DIRFDDD AS VARCHAR(20)) || CAST(EMP.DIRFFONE AS VARCHAR(40)) AS TELEFONE,");
			} else {
				sql.appendSql("                CAST(EMP.DIRFDDD AS VARCHAR(20)) ++ CAST(EMP.DIRFFONE AS VARCHAR(40)) AS TELEFONE,");
			}
			sql.appendSql("                EMP.DIRFEMAIL AS EMAIL,");
			// TRANSDCFWEB is 'S' only for references from a fixed cutoff onward when DEBSUSESOCIAL
			// is not 'S' or is null; atualizaDebitosSuspensoseSocial sets it to 'S', which makes
			// later closings write NULL here.
			sql.appendSql("                CASE WHEN :DTREF >= '01/10/2021' ");
			sql.appendSql("                		THEN CASE WHEN EMP.DEBSUSESOCIAL <> 'S' OR EMP.DEBSUSESOCIAL IS NULL THEN 'S' ");
			sql.appendSql("                		ELSE NULL END ");
			sql.appendSql("                ELSE NULL ");
			sql.appendSql("                		END AS TRANSDCFWEB, ");
			sql.appendSql("                CASE WHEN :EVTREMUN IS NULL THEN 'N' ELSE :EVTREMUN END AS EVTREMUN,");
			sql.appendSql("                :EVTPGTO AS EVTPGTOS,");
			sql.appendSql("                CASE WHEN :EVTAQPROD IS NULL THEN 'N' ELSE :EVTAQPROD END AS EVTAQPROD,");
			sql.appendSql("                CASE WHEN :EVTCOMPROD IS NULL THEN 'N' ELSE :EVTCOMPROD END AS EVTCOMPROD,");
			sql.appendSql("                CASE WHEN :EVTCONTRATAVNP IS NULL THEN 'N' ELSE :EVTCONTRATAVNP END	AS EVTCONTRATAVNP,");
			sql.appendSql("                CASE WHEN :EVTINFOCOMPLPER IS NULL THEN 'N' ELSE :EVTINFOCOMPLPER END AS EVTINFOCOMPLPER,");
			// Receives the competency from getCompSemMvto when no event table matched, and 'N'
			// otherwise.
			sql.appendSql("                CASE WHEN :COMPSEMMOVTO IS NOT NULL THEN :COMPSEMMOVTO ELSE NULL END AS COMPSEMMOVTO,");
			sql.appendSql("                'I' AS STATUS,");
			sql.appendSql("                'I' AS ACAO,");
			sql.appendSql("                'I' AS CONTROLE");
			sql.appendSql("  FROM TFPEMP EMP, VGF_EVENTO_EMPREGADOR VEMP");
			sql.appendSql(" WHERE EMP.CODEMP = :CODEMP AND EMP.CODEMP = VEMP.CODEMP");
			sql.setNamedParameter("CODEMP", getCodEmp());
			sql.setNamedParameter("DTREF", getReferencia());
			sql.setNamedParameter("TPAMB", getTpAmb());
			sql.setNamedParameter("SEQUENCIA", getSequencia());
			sql.setNamedParameter("INDAPURACAO", getIndApuracao());
			// Every event flag starts as 'N', and the loop below binds 'S' again for each table
			// that getEvtRemun found.
			sql.setNamedParameter("EVTREMUN", "N");
			sql.setNamedParameter("EVTPGTO", "N");
			sql.setNamedParameter("EVTAQPROD", "N");
			sql.setNamedParameter("EVTCOMPROD", "N");
			sql.setNamedParameter("EVTCONTRATAVNP", "N");
			sql.setNamedParameter("EVTINFOCOMPLPER", "N");
			// Example: with val empty and mvto taken from an earlier closing, COMPSEMMOVTO gets
			// that value; with val [4], it gets 'N' and EVTAQPROD becomes 'S'.
			if (val.size() <= 0)
				sql.setNamedParameter("COMPSEMMOVTO", mvto);
			else
				sql.setNamedParameter("COMPSEMMOVTO", "N");
			// Each index returned by getEvtRemun flags its event column with 'S'
			for (i = 0; i < val.size(); i++) {
				// Indices 0, 1 and 2 all set EVTREMUN, so [0, 2] and [1] produce the same row.
				switch (val.get(i)) {
				case 0:
					sql.setNamedParameter("EVTREMUN", "S");
					break;
				case 1:
					sql.setNamedParameter("EVTREMUN", "S");
					break;
				case 2:
					sql.setNamedParameter("EVTREMUN", "S");
					break;
				case 3:
					sql.setNamedParameter("EVTPGTO", "S");
					break;
				case 4:
					sql.setNamedParameter("EVTAQPROD", "S");
					break;
				case 5:
					sql.setNamedParameter("EVTCOMPROD", "S");
					break;
				case 6:
					sql.setNamedParameter("EVTCONTRATAVNP", "S");
					break;
				case 7:
					sql.setNamedParameter("EVTINFOCOMPLPER", "S");
					break;
				}
			}
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sqlDel != null) {
				NativeSql.releaseResources(sqlDel);
				sqlDel = null;
			}
		}
	}

	
	/**
	 * Copies every STATUS 'I' row of the given table for this company, sequence and date into
	 * EVTFILA with situation 'P', the current user and the current time; callers pass only
	 * TFPS1299 or TFPS1298, the two names that get ORIGEM and TIPOEVENTO columns below.
	 */
	private void insereFila(String table) throws Exception{
		NativeSql sql =  new NativeSql(getJdbc());
		sql.appendSql("INSERT INTO EVTFILA (CODEMP,REFERENCIA,SEQUENCIA,INIVALID,CHAVE,ACAO,TPAMB,NRORECIBO,CHAVEEVENTO,SITUACAO,CODUSUINC,CODRETORNO,DHPROC,ENVIOLIB,MSG,XMLEVENTO,XMLRETORNO,NULOTE,VERPROC,NROPROTLOTE,CANCELAMENTO,OUTROS,DESCREVT,CHAVETABDADOS,INDAPURACAO,INDRETIF,ORIGEM,TIPOEVENTO,DHINC,FIMVALID,SEQEVENTO) ");
		sql.appendSql("SELECT :CODEMP AS CODEMP,");
		sql.appendSql("       :DTREF AS REFERENCIA,");
		sql.appendSql("       :SEQUENCIA AS SEQUENCIA, ");
		sql.appendSql("       :DTREF AS INIVALID,");
		sql.appendSql("       CHAVE,");
		sql.appendSql("       ACAO,");
		sql.appendSql("       :TPAMB AS TPAMB,");
		sql.appendSql("       NULL AS NRORECIBO,");
		sql.appendSql("       NULL AS CHAVEEVENTO,");
		sql.appendSql("       'P' AS SITUACAO,");
		sql.appendSql("       :CODUSU AS CODUSUINC,");
		sql.appendSql("       NULL AS CODRETORNO,");
		sql.appendSql("       NULL AS DHPROC,");
		sql.appendSql("       'S' AS ENVIOLIB,");
		sql.appendSql("       NULL AS MSG,");
		sql.appendSql("       NULL AS XMLEVENTO,");
		sql.appendSql("       NULL AS XMLRETORNO,");
		sql.appendSql("       NULL AS NULOTE,");
		sql.appendSql("\t   \t  :VERPROC AS VERPROC,");
		sql.appendSql("       NULL AS NROPROTLOTE,");
		sql.appendSql("       NULL AS CANCELAMENTO,");
		sql.appendSql("       'N' AS OUTROS,");
		sql.appendSql("       'N' AS DESCREVENTO,");
		sql.appendSql("       CHAVE AS CHAVETABDADOS,");
		sql.appendSql("       INDAPURACAO AS INDAPURACAO,");
		sql.appendSql("       1 AS INDRETIF,");
		if (table.equals("TFPS1299")) {
			sql.appendSql("\t\t  'TFPS1299' AS ORIGEM,");
			sql.appendSql("\t\t  'S-1299' AS TIPOEVENTO,");
		} else if (table.equals("TFPS1298")) {
			sql.appendSql("\t\t  'TFPS1298' AS ORIGEM,");
			sql.appendSql("\t\t  'S-1298' AS TIPOEVENTO,");
		}
		
		sql.appendSql("\t   \t  :DHINC AS DHINC,");
		sql.appendSql("       NULL AS FIMVALID,");
		// SEQEVENTO continues after the highest number among 'P' entries for this company, date
		// and sequence: with a current maximum of 4 and two copied rows the new entries get 5 and
		// 6, and with no entries the first gets 1.
		if (getJdbc().getDialect() == 0) {
			sql.appendSql("       (SELECT CASE WHEN MAX(SEQEVENTO) IS NULL THEN 0 ELSE MAX(SEQEVENTO) END FROM EVTFILA WHERE CODEMP = :CODEMP AND REFERENCIA = :DTREF AND SEQUENCIA = :SEQUENCIA AND SITUACAO = 'P') + ROWNUM AS SEQEVENTO ");
		} else {
			sql.appendSql("       (SELECT CASE WHEN MAX(SEQEVENTO) IS NULL THEN 0 ELSE MAX(SEQEVENTO) END FROM EVTFILA WHERE CODEMP = :CODEMP AND REFERENCIA = :DTREF AND SEQUENCIA = :SEQUENCIA AND SITUACAO = 'P') + ROW_NUMBER() OVER(ORDER BY CHAVE ASC) AS SEQEVENTO ");
		}
		sql.appendSql("  FROM " + table + " TAB");
		sql.appendSql(" WHERE CODEMP = :CODEMP ");
		sql.appendSql("   AND SEQUENCIA = :SEQUENCIA");
		sql.appendSql("   AND DTREF = :DTREF");
		// Only 'I' rows are copied, the status written by insereTFPS and by updateReab.
		sql.appendSql("   AND STATUS = 'I'");
		sql.setNamedParameter("CODEMP", getCodEmp());
		sql.setNamedParameter("DTREF", getReferencia());
		sql.setNamedParameter("SEQUENCIA", getSequencia());
		// The queue stores the environment as a number from processaAmbiente, while the TFPS
		// tables keep the text code.
		sql.setNamedParameter("TPAMB", processaAmbiente(getTpAmb()));
		// Needs an authenticated context for the current thread to provide the user id.
		sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		sql.setNamedParameter("VERPROC", "W");
		sql.setNamedParameter("DHINC", TimeUtils.getNow());
		sql.executeUpdate();
		 
		
	}
	// Maps the environment code to the queue value: 'P' is 1, anything else is 2
	private int processaAmbiente(String amb){
		// tpAmb has already passed the non-null check in verificaParametros, so equals is never
		// called on null from the flows shown.
		if (amb.equals("P"))
			return 1;
		else 
			return 2;
	}

	/**
	 * Only proc 1 runs checks, and any other value returns with no query; each failed check throws
	 * a registered error that is printed and then rethrown.
	 */
	private void verificaEstado(int proc) throws Exception {
		NativeSql sql =  new NativeSql(getJdbc());
		ResultSet rs = null;
		if (proc == 1) {
			sql.appendSql("SELECT COUNT (1)");
			sql.appendSql("  FROM TFPS1299 FEC");
			sql.appendSql(" WHERE     FEC.CODEMP = :CODEMP");
			sql.appendSql("       AND FEC.DTREF = :DTREF");
			sql.appendSql("       AND FEC.TPAMB = :TPAMB");
			sql.appendSql("       AND FEC.STATUS = 'F'");
			// 'YYYY-MM' text is 7 characters and 'YYYY' only 4, so only monthly closings are
			// counted and annual ones do not block.
			sql.appendSql("       AND length(PERAPUR) > 5");
			// A closing still counts unless a reopening with status 'F' exists for the same
			// company and date at an equal or higher sequence: a closing at sequence 3 is cleared
			// by a reopening at 3 but not by one at 2.
			sql.appendSql("       AND NOT EXISTS");
			sql.appendSql("                  (SELECT 1");
			sql.appendSql("                     FROM TFPS1298 REAB");
			sql.appendSql("                    WHERE     REAB.STATUS = 'F'");
			sql.appendSql("                          AND REAB.DTREF = :DTREF");
			sql.appendSql("                          AND REAB.CODEMP = :CODEMP");
			sql.appendSql("                          AND REAB.SEQUENCIA >= FEC.SEQUENCIA)");
			sql.setNamedParameter("CODEMP", getCodEmp());
			sql.setNamedParameter("DTREF", getReferencia());
			sql.setNamedParameter("TPAMB", getTpAmb());
			try {
				rs = sql.executeQuery();
				if (rs.next())
					if (rs.getInt(1) > 0)
						throw SKError
								.registry(
										TSLevel.ERROR,
										"PES_E00695",
										new Exception(
												"Referência se encontra já fechada. Realize a reabertura para que seja possível realizar um novo fechamento."));
				// The first statement and its result set are released here, before the queue query
				// is built; the finally block handles the second pair.
				NativeSql.releaseResources(sql);
				rs.close();
				sql =  new NativeSql(getJdbc());
				sql.appendSql("SELECT COUNT (1)");
				sql.appendSql("  FROM EVTFILA");
				sql.appendSql(" WHERE     CODEMP = :CODEMP");
				sql.appendSql("       AND REFERENCIA = :DTREF");
				sql.appendSql("       AND TPAMB = :TPAMB");
				// Any entry in another situation, including the 'P' that insereFila writes, counts
				// as still in progress and blocks the closing.
				sql.appendSql("       AND SITUACAO NOT IN ('E', 'X', 'F', 'Q', 'V')");
				sql.setNamedParameter("CODEMP", getCodEmp());
				sql.setNamedParameter("DTREF", getReferencia());
				sql.setNamedParameter("TPAMB", processaAmbiente(getTpAmb()));
				rs = sql.executeQuery();
				if (rs.next())
					if (rs.getInt(1) > 0)
						throw SKError
								.registry(
										TSLevel.ERROR,
										"PES_E00696",
										new Exception(
												"Existem eventos ainda em processamento. Aguarde o encerramento e tente novamente."));
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally{
			  if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
			  if (rs != null) {
					rs.close();
					rs = null;
				}
			}
			
		}

	}
	/**
	 * The key is the indicator cast to text, and the NOT EXISTS guard makes a second call for the
	 * same company, date, sequence and indicator insert nothing.
	 */
	private void insereReab() throws Exception{
		NativeSql sql =  new NativeSql(getJdbc());
		sql.appendSql("INSERT INTO TFPS1298 (CODEMP, DTREF, TPAMB, SEQUENCIA, CHAVE, INDAPURACAO, PERAPUR, TPINSCEMPREGADOR, NRINSCEMPREGADOR, STATUS, ACAO, CONTROLE) ");
		sql.appendSql("SELECT DISTINCT :CODEMP AS CODEMP,");
		sql.appendSql("                :DTREF AS DTREF,");
		sql.appendSql("                :TPAMB AS TPAMB,");
		sql.appendSql("                :SEQUENCIA AS SEQUENCIA,");
		sql.appendSql("                CAST (:INDAPURACAO AS VARCHAR (100)) AS CHAVE,");
		sql.appendSql("                :INDAPURACAO AS INDAPURACAO,");

		// The period format is chosen in Java here and inlined as a literal, with 1 selecting
		// 'YYYY-MM' and any other value 'YYYY', the same rule insereTFPS applies in SQL.
		boolean temFormatoAnoMes = BigDecimalUtil.safelyEquals(getIndApuracao(), BigDecimal.ONE);
		String formato = temFormatoAnoMes ? "'YYYY-MM'" : "'YYYY'";
		
		if (getJdbc().getDialect() == 0) {
			sql.appendSql("                SNK_FORMAT_DATE(:DTREF, "+formato+") AS PERAPUR,");
		} else {
			sql.appendSql("                MELDARIA.SNK_FORMAT_DATE(:DTREF, "+formato+") AS PERAPUR,");
		}
		
		sql.appendSql("                VEMP.TPINSCEMPREGADOR,");
		sql.appendSql("                VEMP.NRINSCEMPREGADOR,");
		sql.appendSql("                'I' AS STATUS,");
		sql.appendSql("                'I' AS ACAO,");
		sql.appendSql("                'I' AS CONTROLE");
		sql.appendSql("  FROM TFPEMP EMP, VGF_EVENTO_EMPREGADOR VEMP");
		sql.appendSql(" WHERE EMP.CODEMP = :CODEMP AND EMP.CODEMP = VEMP.CODEMP");
		sql.appendSql(" AND NOT EXISTS (SELECT 1 FROM TFPS1298 WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND SEQUENCIA = :SEQUENCIA AND CHAVE = :INDAPURACAO)");
		sql.setFillNamedParametersWithNull(true);
		sql.setNamedParameter("CODEMP", getCodEmp());
		sql.setNamedParameter("DTREF", getReferencia());
		sql.setNamedParameter("TPAMB", getTpAmb());
		sql.setNamedParameter("SEQUENCIA", getSequencia());
		sql.setNamedParameter("INDAPURACAO", getIndApuracao());
		sql.executeUpdate();
		DBUtils.closeConnections(sql);
		
	}

	/**
	 * No closing or reopening flow calls this; it needs only codEmp, and once it sets
	 * DEBSUSESOCIAL to 'S' later closings write NULL for TRANSDCFWEB.
	 */
	public void atualizaDebitosSuspensoseSocial() throws Exception {
		NativeSql sql =  new NativeSql(getJdbc());
		sql.appendSql("UPDATE TFPEMP SET DEBSUSESOCIAL = 'S' WHERE CODEMP = :CODEMP	");
		sql.setNamedParameter("CODEMP", getCodEmp());
		sql.executeUpdate();
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Sets STATUS 'I' on the reopening row matched by company, date, sequence and indicator key,
	 * whether insereReab just inserted it or it already existed, so insereFila picks it up.
	 */
	private void updateReab() throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("UPDATE TFPS1298 ");
		sql.appendSql("SET STATUS = 'I' ");
		sql.appendSql("WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND SEQUENCIA = :SEQUENCIA AND CHAVE = :CHAVE");
		sql.setNamedParameter("CODEMP", getCodEmp());
		sql.setNamedParameter("DTREF", getReferencia());
		sql.setNamedParameter("SEQUENCIA", getSequencia());
		sql.setNamedParameter("CHAVE", getIndApuracao());
		sql.executeUpdate();
		DBUtils.closeConnections(sql);

	}
	
	
}
