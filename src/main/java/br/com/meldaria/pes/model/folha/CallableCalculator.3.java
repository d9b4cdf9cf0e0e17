/*
 * Holds the per-employee query and item-building helpers for a payroll calculation, run as a
 * Callable that reports status to observers. The fields codEmpCalc, codFuncCalc, codUsu, nomeUsu,
 * datRef and jdbc are shared state. The first three are bound into queries or stamped onto built
 * items, and jdbc starts null, so it must be assigned before any method that builds a NativeSql
 * from it runs. mesesInterAfa chains obterUltimaOcorrencia into obterTotalReferencia. The other
 * helpers each run one or two standalone queries against the TFP tables and return a value, flag
 * or SQL fragment.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.concurrent.Callable;

@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {

	private boolean trace = false;

	/**
	 * Company and employee being calculated; bound as CODEMP/CODFUNC in getVlrBaseRoe and used as
	 * the "[emp:func]" prefix in timing messages.
	 */
	private BigDecimal codEmpCalc;
	private BigDecimal codFuncCalc;
	/**
	 * Calculating user's code and name, copied onto every item built by buildEventoComplementar
	 * rather than read from the row.
	 */
	private BigDecimal codUsu;
	private String nomeUsu;
	/**
	 * Payroll reference bound as REFERENCIA in the second query of getVlrBaseRoe.
	 */
	private Timestamp datRef;

	private JdbcWrapper jdbc = null;

	/**
	 * Elapsed time is measured once into fim so the traced message and the observer notification
	 * report the same millisecond value.
	 */
	private void computeTime(long start_time) {
		long fim = System.currentTimeMillis();
		trace("[" + codEmpCalc + ":" + codFuncCalc + "] Folha Calculada em: " + (fim - start_time) + " ms");
		notifyObserversTime(fim - start_time);
	}
	

	/**
	 * Cria um item de evento complementar a partir da linha atual do ResultSet.
	 * 
	 * @param rset            ResultSet com dados do evento.
	 * @param recalculaEvento se verdadeiro, aplica o percentual ao valor do evento.
	 * @param folha           folha de pagamento em calculo.
	 */
	@SuppressWarnings("unused")
	private PayrollItem buildEventoComplementar(ResultSet rset, boolean recalculaEvento, Payroll folha)
			throws Exception {
		PayrollItem itm = new PayrollItem();

		itm.setCodEve(rset.getBigDecimal("CODEVENTO"));
		itm.setCodForm(rset.getBigDecimal("CODFORM"));
		itm.setReflexivos(rset.getString("REFLEXIVOS"));
		itm.setIdentificacao(rset.getString("IDENTIFICACAO"));

		itm.setDescEve(rset.getString("DESCREVENTO"));
		itm.setIndEve(rset.getBigDecimal("INDICE"));
		itm.setSeqEve(rset.getInt("SEQUENCIA"));
		itm.setTipoEve(rset.getInt("TIPEVENTO"));

		// VLREVENTO must be non-null here, because setScale below is called on it unconditionally.
		BigDecimal valorEvento = rset.getBigDecimal("VLREVENTO");

		if (recalculaEvento)
			valorEvento = BibliotecaFolha.addValorPercentual(valorEvento, false);
		// HALF_EVEN rounds ties to the even cent, so 10.125 becomes 10.12 and 10.135 becomes
		// 10.14.
		itm.setValEve(valorEvento.setScale(2, RoundingMode.HALF_EVEN));

		itm.setVlrOriEve(rset.getBigDecimal("VLRORIGINAL"));
		itm.setIndOrigEve(rset.getBigDecimal("INDORIGINAL"));

		itm.setUnidEve(rset.getString("UNIDADE"));
		itm.setBaseLiqEve(rset.getString("BASELIQUIDO"));
		itm.setDigitadoEve(rset.getString("DIGITADO"));

		itm.setCodUsuEve(codUsu);
		itm.setNomeUsuEve(nomeUsu);

		// Items built here are always marked as non-accumulator, whatever the row holds.
		itm.setAcumulador("N");
		itm.setUsadoESocial(rset.getString("USADOESOCIAL"));
		itm.setDhalterEve(rset.getTimestamp("DHALTER"));

		itm.setIncSobreMedias(rset.getString("INCSOBREMEDIAS"));
		itm.setIntegraCtb(rset.getString("INTEGRACTB"));
		return itm;
	}

	/**
	 * Retorna a quantidade de referencias de folha nos doze meses anteriores ao mes
	 * da ocorrencia de afastamento encontrada; zero se nao houver ocorrencia.
	 */
	@SuppressWarnings("unused")
	private BigDecimal mesesInterAfa(BigDecimal codEmp2, BigDecimal codFuncCalc2, Timestamp datRefCalc2)
			throws Exception {
		BigDecimal totalReferencia = BigDecimal.ZERO;
		// The query behind this orders by start date and takes the first row, so this is the
		// earliest matching occurrence in the reference month.
		Timestamp obterUltimaOcorrencia = obterUltimaOcorrencia(codEmp2, codFuncCalc2, datRefCalc2);
		if (obterUltimaOcorrencia != null) {
			// For an occurrence in month M, fimRef is the first day of M-1 and initRef the first
			// day of M-12; the count's range is half-open, so it spans months M-12 through M-2.
			Timestamp obterMesAnterior = TimeUtils.dataAdd(obterUltimaOcorrencia, -1, Calendar.MONTH);
			Timestamp fimRef = TimeUtils.getMonthStart(obterMesAnterior);
			Timestamp initRef = TimeUtils.dataAdd(fimRef, -11, Calendar.MONTH);
			totalReferencia = obterTotalReferencia(codEmp2, codFuncCalc2, initRef, fimRef);
		}
		return totalReferencia;
	}

	/**
	 * Returns a UNION ALL branch that adds one zero-valued movement row of type 'R' per active
	 * intermittent event with FOLHA 'N', TIPOINSS 0 and ACUMULADOR 'N'. It must be appended after
	 * a complete SELECT with the same columns in the same order, since UNION ALL matches columns
	 * by position, and the caller must bind :CODEMP, :CODFUNC and :REFERENCIA.
	 */
	private String getUnionIntermitente() {
		final StringBuilder result = new StringBuilder();
		result.append("UNION ALL\r\n");
		result.append("SELECT :CODEMP * 1.0 AS CODEMP\r\n");
		result.append(", :CODFUNC * 1.0 AS CODFUNC\r\n");
		result.append(", :REFERENCIA AS REFERENCIA\r\n");
		result.append(", CAST('R' AS CHAR(1)) AS TIPMOV\r\n");
		result.append(", EVE.CODEVENTO * 1.0 AS CODEVENTO\r\n");
		result.append(", 0.0 AS SEQUENCIA\r\n");
		result.append(", EVE.TIPEVENTO * 1.0 AS TIPEVENTO\r\n");
		result.append(", EVE.UNIDADE\r\n");
		result.append(", 0.0 AS VLRMOV\r\n");
		result.append(", 0.0 AS INDICE\r\n");
		result.append(", 0.0 AS PRAZO\r\n");
		result.append(", 0.0 AS CODBCO\r\n");
		result.append(", 0.0 AS NUMCHEQ\r\n");
		result.append(", NULL AS OBS\r\n");
		result.append(", EVE.CODFORM * 1.0 AS CODFORM\r\n");
		result.append(", EVE.DESCREVENTO\r\n");
		result.append(", nullvalue(EVE.SEQCALCULO,0) * 1.0 as SEQCALCULO\r\n");
		result.append(", EVE.BASELIQUIDO AS BASELIQUIDO\r\n");
		result.append(", nullvalue(EVE.INDICE,0) AS INDICE_EVENTO\r\n");
		result.append(", 0.0 AS INDICE_HORA\r\n");
		result.append(", nullvalue(EVE.VLREVENTO,0) AS VLREVENTO_EVENTO\r\n");
		result.append(", 0.0 AS NUFIN\r\n");
		result.append(", EVE.REFLEXIVOS\r\n");
		result.append(", 0.0 AS DIASUTEIS\r\n");
		result.append(", 0.0 AS DIASNAOUTEIS\r\n");
		result.append(", EVE.FOLHA AS FOLHA\r\n");
		result.append(", EVE.FERIAS AS FERIAS\r\n");
		result.append(", EVE.RESCISAO AS RESCISAO\r\n");
		result.append(", EVE.DECTERC AS DECTERC\r\n");
		result.append(", EVE.SEMANAL AS SEMANAL\r\n");
		result.append(", EVE.ADIANTAMENTO AS ADIANTAMENTO\r\n");
		result.append(", EVE.PENSAO AS PENSAO\r\n");
		result.append(", EVE.COMPLEMENTORESC AS COMPLEMENTORESC\r\n");
		result.append(", EVE.PLR AS PLR\r\n");
		result.append(", EVE.RESILICAO AS RESILICAO\r\n");
		result.append(", EVE.PROTEGIDO AS PROTEGIDO\r\n");
		result.append(", EVE.USADOESOCIAL AS USADOESOCIAL\r\n");
		result.append(", EVE.INCSOBREMEDIAS AS INCSOBREMEDIAS\r\n");
		result.append(", EVE.INTEGRACTB AS INTEGRACTB\r\n");
		result.append(", EVE.TIPOINSS AS TIPOINSS\r\n");
		result.append(", EVE.TIPOIRRF AS TIPOIRRF\r\n");
		result.append(", EVE.INTERMITENTE AS INTERMITENTE\r\n");
		result.append(", EVE.IDENTIFICACAO\r\n");
		result.append(", EVE.TEMCOMPLEMENTO\r\n");
		result.append(", NULL AS CODPARCPENS\r\n");
		// ACUMULAOUTROS is 1 when any of the listed incidence flags is 'S', otherwise 0.
		result.append(", (CASE WHEN EVE.FGTS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.FGTSDECTERCEIRO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.FGTSRESCISAO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PIS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.ISS = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.CONTRIBSIND = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALLIQUIDO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALBRUTO = 'S' THEN 1\r\n");
		result.append("\t\tWHEN EVE.PENSAOSALMINIMO = 'S' THEN 1\r\n");
		result.append("\t\tELSE 0 END) AS ACUMULAOUTROS\r\n");
		result.append("FROM TFPEVE EVE\r\n");
		result.append("WHERE EVE.INTERMITENTE = 'S'\r\n");
		result.append("AND EVE.FOLHA='N'\r\n");
		result.append("AND EVE.TIPOINSS = 0\r\n");
		result.append("AND EVE.ACUMULADOR = 'N'\r\n");
		result.append("AND EVE.ATIVO = 'S'");

		return result.toString();
	}

	/**
	 * Returns zero when the employee has no TFPROE row for the category list; otherwise returns
	 * the sum of VLRMOV at datRef for events with identification 178. SQL SUM over no rows yields
	 * NULL, so the result can then be null.
	 */
	private BigDecimal getVlrBaseRoe(String codCategESocial) throws Exception {
		BigDecimal vlrBase = BigDecimal.ZERO;
		String listCodCateg = codCategESocial;
		boolean possuiRegistroROE = false;

		// Category 701 widens the lookup to the whole listed group; any other code is matched
		// alone.
		if ("701".equals(codCategESocial)) {
			listCodCateg = "701, 711, 712, 721, 722, 723, 731, 734, 738, 741";
		}

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT * FROM TFPROE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODCATEG IN (");
			// The list is inserted as literal SQL text inside IN (...), not bound, so it must
			// already be valid list content such as one numeric code.
			sql.appendSql(listCodCateg);
			sql.appendSql(")");

			sql.setNamedParameter("CODEMP", codEmpCalc);
			sql.setNamedParameter("CODFUNC", codFuncCalc);

			res = sql.executeQuery();

			possuiRegistroROE = res.next();

			// Returning here still runs the finally block, which releases sql and closes res.
			if (!possuiRegistroROE)
				return BigDecimal.ZERO;

			// Closing the first result and clearing the buffer lets the same NativeSql run the
			// second query.
			res.close();
			sql.resetSqlBuf();

			sql.appendSql("SELECT SUM(MOV.VLRMOV) AS VLRBASE FROM TFPMOV MOV ");
			sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = MOV.CODEVENTO ");
			sql.appendSql("WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC ");
			sql.appendSql("AND MOV.REFERENCIA = :REFERENCIA AND EVE.IDENTIFICACAO = 178");

			// Only REFERENCIA is newly bound; the second query also uses :CODEMP and :CODFUNC, set
			// before the first query.
			sql.setNamedParameter("REFERENCIA", datRef);

			res = sql.executeQuery();

			if (res.next())
				vlrBase = res.getBigDecimal("VLRBASE");

		} catch (Exception e) {
			// Prints the trace, then rethrows the same exception unchanged.
			e.printStackTrace();
			throw e;
		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}

		return vlrBase;
	}

	/**
	 * Retorna a quantidade de referencias distintas no historico salarial (TFPBSU)
	 * do funcionario entre initRef (inclusive) e fimRef (exclusive).
	 * 
	 * @param codEmpresa
	 * @param codFuncionario
	 * @param initRef
	 * @param fimRef
	 * @throws SQLException
	 */
	BigDecimal obterTotalReferencia(final BigDecimal codEmpresa, final BigDecimal codFuncionario, final Timestamp initRef,
			final Timestamp fimRef) throws SQLException {
		BigDecimal totalRef = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql(" SELECT count(DISTINCT fol.referencia) AS TOTAL ");
			sql.appendSql(" FROM TFPBSU fol ");
			sql.appendSql(" WHERE fol.CODEMP = :CODEMP ");
			sql.appendSql(" AND fol.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND fol.REFERENCIA >= :INIREF AND fol.REFERENCIA < :FIMREF ");

			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("INIREF", initRef);
			sql.setNamedParameter("FIMREF", fimRef);

			rs = sql.executeQuery();
			if (rs.next()) {
				totalRef = rs.getBigDecimal("TOTAL");
			}

		} catch (Exception e) {
			// Any failure is wrapped in an SQLException, registered under PES_E00733, and the
			// registry's return value is cast back to SQLException and thrown.
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00733", new SQLException(e.getMessage(), e));
		} finally {
			// The result set is closed before the statement resources are released.
			if (rs != null) {
				rs.close();
				rs = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return totalRef;
	}

	/**
	 * Retorna a data de inicio da primeira ocorrencia (TFPOCO), com motivo de
	 * afastamento 01, 03, 17, 18, 19, 20, 33 ou 35 no historico (TFPHIS), que se
	 * sobrepoe ao mes de referencia informado; null se nao houver.
	 * 
	 * @param codEmpresa
	 * @param codFuncionario
	 * @param dtReferencia
	 * @throws SQLException
	 */
	Timestamp obterUltimaOcorrencia(BigDecimal codEmpresa, BigDecimal codFuncionario, Timestamp dtReferencia)
			throws SQLException {
		NativeSql sql = null;
		ResultSet rs = null;
		Timestamp dtInitOcorrencia = null;

		try {
			sql = new NativeSql(this.jdbc);

			sql.appendSql(" SELECT oco.DTINICOCOR ");
			sql.appendSql(" FROM TFPOCO oco ");
			// Because his.CODMOTAFAST is tested in WHERE, occurrences with no matching TFPHIS row
			// are dropped despite the LEFT JOIN.
			sql.appendSql(" LEFT JOIN TFPHIS his ON oco.CODHISTOCOR = his.CODHISTOCOR ");
			sql.appendSql(" WHERE oco.CODEMP = :CODEMP AND oco.CODFUNC = :CODFUNC ");
			sql.appendSql(" AND his.CODMOTAFAST IN (01,03,17,18,19,20,33,35) ");
			// The three OR branches keep occurrences that start within [reference, reference + 1
			// month), end within it, or whose start-to-expected-return span contains the reference
			// date.
			sql.appendSql(" AND ((oco.DTINICOCOR >= :REFERENCIA AND oco.DTINICOCOR < :FIMREFERENCIA) ");
			sql.appendSql(" OR (oco.DTFINALOCOR >= :REFERENCIA AND oco.DTFINALOCOR < :FIMREFERENCIA) ");
			sql.appendSql(" OR (:REFERENCIA >= oco.DTINICOCOR AND :REFERENCIA <= oco.DTPREVRET)) ");
			sql.appendSql(" ORDER BY oco.DTINICOCOR ");

			Timestamp dtFimRef = TimeUtils.dataAdd(dtReferencia, 1, Calendar.MONTH);

			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("REFERENCIA", dtReferencia);
			sql.setNamedParameter("FIMREFERENCIA", dtFimRef);
			rs = sql.executeQuery();

			if (rs.next()) {
				dtInitOcorrencia = rs.getTimestamp("DTINICOCOR");
			}
		} catch (Exception e) {
			// Same wrapping as in obterTotalReferencia, registered under PES_E00734.
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E00734", new SQLException(e.getMessage(), e));
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return dtInitOcorrencia;
	}

	/**
	 * Returns true when any TFPFER period for the employee overlaps the inclusive span starting at
	 * dtIniFerias and lasting diasFer days; for 30 days, the end is start plus 29 days. With a
	 * null start, no query runs and the result is false. It uses the connection from ContextoFolha
	 * rather than the jdbc field.
	 */
	@SuppressWarnings("unused")
	private boolean funcionarioDeFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniFerias, int diasFer)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean temFerias = false;

		try {
			if (dtIniFerias != null) {
				Timestamp dtFimFerias = TimeUtils.dataAddDay(dtIniFerias, (diasFer - 1));

				sql = new NativeSql(ContextoFolha.get().getJdbc());
				sql.appendSql("SELECT 1 FROM TFPFER  ");
				sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");

				// Only the date arithmetic differs by database: Oracle adds days directly, the
				// other branch uses DATEADD. Each stored period runs from DTSAIDA through DTSAIDA
				// + NUMDIASFER - 1.
				if (ContextoFolha.get().getJdbc().isOracle()) {
					// AND binds tighter than OR, so the four lines form four pairwise tests:
					// either end of the requested span falls inside a stored period, or either end
					// of a stored period falls inside the requested span.
					sql.appendSql(
							"AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql(
							"OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql(
							"OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql(
							"OR DTSAIDA + NUMDIASFER - 1 >= :DTINIFERIAS AND DTSAIDA + NUMDIASFER - 1 <= :DTFIMFERIAS)");
				} else {
					sql.appendSql(
							"AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql(
							"OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql(
							"OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql(
							"OR DATEADD(DD, NUMDIASFER - 1, DTSAIDA) >= :DTINIFERIAS AND DATEADD(DD, NUMDIASFER - 1, DTSAIDA) <= :DTFIMFERIAS)");
				}

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DTINIFERIAS", dtIniFerias);
				sql.setNamedParameter("DTFIMFERIAS", dtFimFerias);

				res = sql.executeQuery();

				temFerias = res.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}

		return temFerias;
	}

	/**
	 * True when at least one TFPOCO row for the employee starts exactly on ref and has REAJUSTECCT
	 * 'S'. It uses the connection passed in, not the jdbc field.
	 */
	private boolean hasReajusteCCT(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref)
			throws Exception {
		boolean res = false;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) ");
			sql.appendSql(" FROM TFPOCO ");
			sql.appendSql(" WHERE CODEMP = :CODEMP ");
			sql.appendSql(" AND CODFUNC = :CODFUNC ");
			sql.appendSql(" AND DTINICOCOR = :REF ");
			sql.appendSql(" AND REAJUSTECCT = 'S' ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REF", ref);

			rs = sql.executeQuery();

			if (rs.next() && rs.getInt(1) > 0)
				res = true;
		} catch (Exception e) {
			throw e;
		} finally {

			NativeSql.releaseResources(sql);
			sql = null;
			// Any exception from closing rs, including when it was never assigned, is caught here
			// so it cannot replace the returned value or an exception from the try.
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}

		}

		return res;
	}

}
