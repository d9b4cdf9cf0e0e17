/*
 * Builds an FGTS statement for one company and reference month: it totals the FGTS base and the
 * amount due, for regular and apprentice links, adds monetary correction and interest, and lists
 * per-employee amounts as JSON. Calls must follow this order: constructor, initialize, processa,
 * destroy. initialize opens the session and connection, loads the SQL files and reads the
 * fiscal-register percentages. processa loads event codes, splices filters into the SQL text,
 * binds parameters and runs both queries. Connection, statements and result sets are shared
 * fields, and destroy closes whatever is still open.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;

public class ProcessadorDemonstrativoFGTS {

	// PADRÕES
	JapeSession.SessionHandle hnd = null;
	/**
	 * Opened in initialize and used by every query here; its dialect checks choose the department
	 * truncation expression and the NVL rewrite.
	 */
	private JdbcWrapper jdbc = null;
	/**
	 * Loaded from SQL files in initialize; replaceQuery edits their text in place, so each
	 * statement is prepared for a single run.
	 */
	private NativeSql queBaseFGTS = null;
	private NativeSql queSomaRateioFGTS = null;
	private NativeSql queRegFiscal = null;
	private ResultSet rsBaseFGTS = null;
	private ResultSet rsBaseGRFC = null;
	private ResultSet rsSomaRateioFGTS = null;
	private ResultSet rsRegFiscal;

	// PARÂMETROS DE ENTRADA
	private BigDecimal codEmp = null;
	/**
	 * Comma-separated sheet types; initialize rewrites it into a quoted list that is spliced into
	 * an IN clause.
	 */
	private String folhas;
	private JsonArray departamentos;
	/**
	 * Parenthesised department codes such as "(100,200)", or empty when no departments are given.
	 */
	private String listaCodDeptos;

	private Timestamp referencia;
	private Timestamp fimReferencia;
	private Timestamp proximaReferencia;

	/**
	 * Bound as VINCULOMENOR; the rateio query keeps or drops rows with this link code depending on
	 * which FGTS kind is requested.
	 */
	private BigDecimal cVinculoMenor = BigDecimal.valueOf(55);
	/**
	 * Bound as IDAJUSTEBASE and also inlined in the event filter, so events with this
	 * identification pass even when their codes are not in eventosFGTS.
	 */
	private BigDecimal cIdAjuste = BigDecimal.valueOf(136);
	/**
	 * Filled by carregarEventosFGTS at the start of processa, which throws if it comes out empty.
	 */
	private String eventosFGTS = "";
	/**
	 * prepararQueryFGTS overwrites this with a dialect-specific expression before it is spliced
	 * in.
	 */
	private String strDepto = " truncvalue(FUN.CODDEP / :DIVMULT, 0) * :DIVMULT ";
	/**
	 * Keeps only folha rows whose TFPBAS row for the same reference, company, employee and sheet
	 * type has NUFINFGTS null; spliced into both queries.
	 */
	private String validaTGFFIN = "AND EXISTS ( SELECT 1 " +
                    "\t\t\t\t\tFROM TFPBAS BAS  " +
                    "\t\t\t\tWHERE BAS.REFERENCIA = FOL.REFERENCIA  " +
                    "\t\t\t\t\tAND BAS.CODEMP = FOL.CODEMP  " +
                    "\t\t\t\t\tAND BAS.CODFUNC = FOL.CODFUNC  " +
                    "\t\t\t\t\tAND BAS.TIPFOLHA = FOL.TIPFOLHA  " +
                    "\t\t\t\t\tAND BAS.NUFINFGTS IS NULL" +
                    "\t\t\t  )";
	private String queryFGTS = null;
	private boolean booFGTS;
	private boolean booFGTSMenor;
	private boolean booDepto;
	private int divGrau;
	/**
	 * Read from the fiscal register in initialize; a value such as 8 is divided by 100 before use.
	 */
	private BigDecimal percentualFGTS;
	private BigDecimal percentualFGTSMenor;
	/**
	 * Optional percentages applied to the FGTS total; null or zero skips them.
	 */
	private BigDecimal indAtuMonetaria;
	private BigDecimal indJurosMulta;
	/**
	 * Created in initialize only when some FGTS kind is requested; processa appends one object per
	 * rateio row.
	 */
	private JsonArray dadosFuncionarios;

	/**
	 * Maps the month number, as text, to the abbreviation passed to getMesSeguinte.
	 */
	private static HashMap<String, String> mesesMap = new HashMap<String, String>();
	static {
		mesesMap.put("1", "jan");
		mesesMap.put("2", "fev");
		mesesMap.put("3", "mar");
		mesesMap.put("4", "abr");
		mesesMap.put("5", "mai");
		mesesMap.put("6", "jun");
		mesesMap.put("7", "jul");
		mesesMap.put("8", "ago");
		mesesMap.put("9", "set");
		mesesMap.put("10", "out");
		mesesMap.put("11", "nov");
		mesesMap.put("12", "dez");
	}

	/**
	 * Copies the parameters and derives two bounds: the last day of the reference month, built as
	 * day/month/year from getLastDayOfMonth, and the first day of the following month.
	 */
	public ProcessadorDemonstrativoFGTS(GuiaParams params) {

		codEmp = params.codEmpFGTS;
		departamentos = params.departamentos;
		booDepto = params.booDepto;
		folhas = params.tipoFolhaSefip;
		referencia = params.referenciaFGTS;
		String mesAtual = String.valueOf(TimeUtils.getMonth(referencia));
		int anoAtual = TimeUtils.getYear(referencia);
		int ultimoDia = TimeUtils.getLastDayOfMonth(referencia);
		fimReferencia = TimeUtils.buildTimestamp(ultimoDia + "/" + TimeUtils.getMonth(referencia) + "/"
				+ TimeUtils.getYear(referencia));
		// The year goes along with the month abbreviation, and the result is prefixed with "01/"
		// to build the first day of the next month.
		String mesAnoProximaRef = FolhaDateUtils.getMesSeguinte(mesesMap.get(mesAtual), String.valueOf(anoAtual));
		proximaReferencia = TimeUtils.buildTimestamp("01/" + mesAnoProximaRef);
		booFGTS = params.geraFGTS;
		booFGTSMenor = params.geraFGTSMenor;
		divGrau = params.depGrau;
		indAtuMonetaria = params.indiceAtuMonetaria;
		indJurosMulta = params.indiceJurosMulta;
	}

	/**
	 * Loads events and prepares the queries first, so initialize must already have loaded the
	 * statements and percentages.
	 */
	public JsonObject processa() throws Exception {
		carregarEventosFGTS();
		prepararQueryFGTS();

		JsonObject result = new JsonObject();
		boolean processou = false;
		BigDecimal vlrBaseFGTS = BigDecimal.valueOf(0);
		BigDecimal vlrBaseFGTSGRFC = BigDecimal.valueOf(0);
		BigDecimal vlrBaseFGTSMenor = BigDecimal.valueOf(0);
		BigDecimal vlrBaseFGTSGRFCMenor = BigDecimal.valueOf(0);

		BigDecimal vlrFGTS = BigDecimal.valueOf(0);
		BigDecimal vlrFGTSGRFC = BigDecimal.valueOf(0);
		BigDecimal vlrFGTSMenor = BigDecimal.valueOf(0);
		BigDecimal vlrFGTSGRFCMenor = BigDecimal.valueOf(0);

		BigDecimal vlrAtuMonetaria = BigDecimal.valueOf(0);
		BigDecimal vlrJurosMulta = BigDecimal.valueOf(0);
		BigDecimal vlrFGTSRecolher = BigDecimal.valueOf(0);

		try {

			// processou stays false if neither kind is requested or the base query returns no row;
			// every amount in the result is then zero.
			if (booFGTS || booFGTSMenor) {

				rsBaseGRFC = queBaseFGTS.executeQuery();
				if (rsBaseGRFC.next()) {
					if (booFGTS) {
						vlrBaseFGTSGRFC = BigDecimalUtil.getValueOrZero(rsBaseGRFC.getBigDecimal("BASE_FGTS"));
						// The percentage is divided to 10 decimals first: base 1000 at 8% gives
						// 1000 × 0.0800000000 = 80.0000000000.
						vlrFGTSGRFC = vlrBaseFGTSGRFC
								.multiply(percentualFGTS.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));
					}
					if (booFGTSMenor) {
						vlrBaseFGTSGRFCMenor = BigDecimalUtil.getValueOrZero(rsBaseGRFC.getBigDecimal("BASE_FGTS_MENOR"));
						// A missing apprentice percentage counts as zero here, so the apprentice
						// amount becomes zero instead of failing.
						vlrFGTSGRFCMenor = vlrBaseFGTSGRFCMenor.multiply(
								BigDecimalUtil.getValueOrZero(percentualFGTSMenor).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));
					}

					processou = true;
				}
			}

			if (processou) {
				BigDecimal somaFGTS = BigDecimal.valueOf(0);
				// vlrFGTS and vlrFGTSMenor are still zero at this point, so only the two GRFC
				// amounts drive the total.
				somaFGTS = somaFGTS.add(vlrFGTS);
				somaFGTS = somaFGTS.add(vlrFGTSMenor);
				somaFGTS = somaFGTS.add(vlrFGTSGRFC);
				somaFGTS = somaFGTS.add(vlrFGTSGRFCMenor);

				// Both indices apply to the same FGTS sum, not to each other: a total of 80 with a
				// 1% correction gives 0.8, and 2% interest gives 1.6.
				if (indAtuMonetaria != null && (indAtuMonetaria.compareTo(BigDecimal.valueOf(0)) != 0)) {
					vlrAtuMonetaria = somaFGTS
							.multiply(indAtuMonetaria.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));

				}

				if (indJurosMulta != null && (indJurosMulta.compareTo(BigDecimal.valueOf(0)) != 0)) {
					vlrJurosMulta = somaFGTS
							.multiply(indJurosMulta.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));
				}

				vlrFGTSRecolher = somaFGTS.add(vlrAtuMonetaria).add(vlrJurosMulta);
				// Only the total is scaled to 5 places, so 82.4 becomes 82.40000; the other result
				// values keep the scale of their multiplication, such as 10 decimals.
				vlrFGTSRecolher = vlrFGTSRecolher.setScale(5, RoundingMode.HALF_EVEN);
			}
			result.addProperty("baseFGTS", vlrBaseFGTS.add(vlrBaseFGTSGRFC));
			result.addProperty("baseFGTSMenor", vlrBaseFGTSMenor.add(vlrBaseFGTSGRFCMenor));

			result.addProperty("valorFGTS", vlrFGTS.add(vlrFGTSGRFC));
			result.addProperty("valorFGTSMenor", vlrFGTSMenor.add(vlrFGTSGRFCMenor));

			result.addProperty("atualizacaoMonetaria", vlrAtuMonetaria);
			result.addProperty("jurosMulta", vlrJurosMulta);
			result.addProperty("totalFGTSRecolher", vlrFGTSRecolher);

			// Runs after the totals and consumes queSomaRateioFGTS, so each initialize supports
			// one processa.
			getDadosIndividuaisFGTS();

			result.add("dadosFuncionarios", dadosFuncionarios);

			result.addProperty("eventosFGTS", eventosFGTS);
			result.addProperty("processou", processou);

		} catch (Exception e) {
			throw e;

		}
		return result;
	}

	/**
	 * Runs the prepared rateio query and turns each row into one employee object. VALOR is read as
	 * a float, so it carries float precision rather than the BigDecimal value, and REFERENCIA is
	 * formatted as day/month/year text.
	 */
	private void getDadosIndividuaisFGTS() throws Exception {
		try {

			rsSomaRateioFGTS = queSomaRateioFGTS.executeQuery();
			while (rsSomaRateioFGTS.next()) {
				JsonObject dadoFuncionario = new JsonObject();
				dadoFuncionario.addProperty("CODFUNC", rsSomaRateioFGTS.getBigDecimal("CODFUNC"));
				dadoFuncionario.addProperty("CODEMP", rsSomaRateioFGTS.getBigDecimal("CODEMP"));
				dadoFuncionario.addProperty("VALOR", rsSomaRateioFGTS.getFloat("VALOR_SOMA"));
				dadoFuncionario.addProperty("REFERENCIA",
						TimeUtils.formataDDMMYYYY(rsSomaRateioFGTS.getTimestamp("REFERENCIA")));
				dadoFuncionario.addProperty("TIPFOLHA", rsSomaRateioFGTS.getString("TIPFOLHA"));
				dadosFuncionarios.add(dadoFuncionario);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The statement is released and its field nulled even on success, so the rateio query
			// serves one run only.
			if (queSomaRateioFGTS != null) {
				NativeSql.releaseResources(queSomaRateioFGTS);
				queSomaRateioFGTS = null;
			}
			if (rsSomaRateioFGTS != null) {
				rsSomaRateioFGTS.close();
				rsSomaRateioFGTS = null;
			}
		}
	}

	/**
	 * Any failure is rethrown as FalhaAoInicializarProcessadorGuiaException with its message.
	 */
	public void initialize() throws FalhaAoInicializarProcessadorGuiaException {
		try {

			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			// Statements, the quoted sheet types and the department list are prepared only when
			// some FGTS kind is requested; otherwise only the session and connection open.
			if (booFGTS || booFGTSMenor) {
				folhas = prepararString(folhas);
				dadosFuncionarios = new JsonArray();

				queBaseFGTS = getNativeSql(jdbc, "queBaseFGTS");
				queRegFiscal = getNativeSql(jdbc, "queRegFiscal");
				queSomaRateioFGTS = getNativeSql(jdbc, "queSomaRateioFGTS");

				listaCodDeptos = montaLista(departamentos, "CODDEP");

				// Sets percentualFGTS and percentualFGTSMenor, which prepararQueryFGTS divides, so
				// it must finish before processa.
				getInfoRegistroFiscal(codEmp);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Only the message is kept in the wrapper; the stack trace is printed just above.
			throw new FalhaAoInicializarProcessadorGuiaException(e.getMessage());
		}
	}

	/**
	 * Splices the sheet-type, event, TGFFIN and department filters into both statements as text,
	 * then binds the named parameters.
	 */
	public void prepararQueryFGTS() throws Exception {
		try {
			// Groups departments at the divGrau level: with divGrau 100, department 1234 gives
			// 1234 / 100 = 12.34, truncated to 12, times 100 = 1200, which is then matched against
			// listaCodDeptos.
			if (jdbc.isOracle()) {
				strDepto = "TRUNC(FUN.CODDEP / " + divGrau + ") * " + divGrau + " ";

			} else {
				// ROUND with a nonzero third argument truncates instead of rounding, which matches
				// Oracle's TRUNC.
				strDepto = "ROUND(FUN.CODDEP / " + divGrau + ", 0, 1) * " + divGrau + "";
			}

			// Sheet types and event codes are inlined as text, not bound, so prepararString and
			// getListEventos must already have produced valid SQL lists.
			replaceQuery(queBaseFGTS, "/* FILTRO TIPFOLHA */", " AND FOL.TIPFOLHA IN (" + folhas + ")");
			replaceQuery(queBaseFGTS, "/* FILTRO CODEVENTO */",
					" AND ((FOL.CODEVENTO IN (" + eventosFGTS + ")) OR (EVE.IDENTIFICACAO = " + cIdAjuste + "))");

			replaceQuery(queBaseFGTS, "/* VALIDA TGFFIN */", validaTGFFIN);

			if (booDepto) {
				// listaCodDeptos already carries its parentheses, so it follows IN directly.
				replaceQuery(queBaseFGTS, "/* FILTRO CODDEP */", " AND ((" + strDepto + " ) IN " + listaCodDeptos + ")");
				queBaseFGTS.setNamedParameter("DIVMULT", divGrau);
			}
			// Captures the base query text after its filters are spliced, before the parameters
			// below are bound.
			queryFGTS = queBaseFGTS.toString();
			queBaseFGTS.setNamedParameter("REFERENCIA", referencia);
			queBaseFGTS.setNamedParameter("VINCULOMENOR", cVinculoMenor);
			queBaseFGTS.setNamedParameter("FIMREF", fimReferencia);
			queBaseFGTS.setNamedParameter("IDAJUSTEBASE", cIdAjuste);
			queBaseFGTS.setNamedParameter("CODEMP", codEmp);

			replaceQuery(queSomaRateioFGTS, "/* FILTRO TIPFOLHA */", " AND FOL.TIPFOLHA IN (" + folhas + ")");
			replaceQuery(queSomaRateioFGTS, "/* FILTRO CODEVENTO */",
					" AND ((FOL.CODEVENTO IN (" + eventosFGTS + ")) OR (EVE.IDENTIFICACAO = " + cIdAjuste + "))");

			if (booDepto) {
				replaceQuery(queSomaRateioFGTS, "/* FILTRO CODDEP */",
						" AND ((" + strDepto + " ) IN " + listaCodDeptos + ")");
				queSomaRateioFGTS.setNamedParameter("DIVMULT", divGrau);
			}
			queSomaRateioFGTS.setNamedParameter("CODEMP", codEmp);
			queSomaRateioFGTS.setNamedParameter("REFERENCIA", referencia);
			queSomaRateioFGTS.setNamedParameter("VINCULOMENOR", cVinculoMenor);
			// Unlike processa, these divisions have no scale or rounding mode, so a percentage
			// whose hundredth has no exact decimal form throws ArithmeticException here. The regular
			// percentage must already be loaded by initialize, even when only one kind of FGTS is
			// requested; a missing apprentice percentage is taken as zero.
			queSomaRateioFGTS.setNamedParameter("PERCFGTS55", BigDecimalUtil.getValueOrZero(percentualFGTSMenor).divide(new BigDecimal(100)));
			queSomaRateioFGTS.setNamedParameter("PERCFGTS", percentualFGTS.divide(new BigDecimal(100)));
			queSomaRateioFGTS.setNamedParameter("IDAJUSTEBASE", cIdAjuste);
			queSomaRateioFGTS.setNamedParameter("DATINI", referencia);
			queSomaRateioFGTS.setNamedParameter("DATFIM", fimReferencia);
			queSomaRateioFGTS.setNamedParameter("DATPROXIMAREF", proximaReferencia);
			queSomaRateioFGTS.replaceSQLComment("VALIDA TGFFIN", validaTGFFIN);

			// With only regular FGTS requested, apprentice-link rows are excluded; with only
			// apprentice FGTS, only those rows are kept; with both, the marker is left untouched.
			if ((booFGTS) && (!booFGTSMenor)) {
				queSomaRateioFGTS.replaceSQLComment("VINCULO", " AND VINCULO <> :VINCULOMENOR ");
			}
			if ((!booFGTS) && (booFGTSMenor)) {
				queSomaRateioFGTS.replaceSQLComment("VINCULO", " AND VINCULO = :VINCULOMENOR ");
			}

			// String replacement turns every occurrence of the three letters NVL in the statement
			// text into ISNULL.
			if (jdbc.isSQLServer()) {
				replaceQuery(queSomaRateioFGTS, "NVL", "ISNULL");
			}

		} catch (Exception e) {

			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Resolves the company's fiscal register, then reads both FGTS percentages for the reference
	 * date. Only the percentage of the requested kind is checked for null or zero; when both kinds
	 * are requested, only the regular one is validated. A missing register row raises PES_E00510,
	 * and the statement is released in finally, so this runs once.
	 */
	private void getInfoRegistroFiscal(BigDecimal codEmp) throws Exception {
		try {
			BigDecimal codRegFis = getCodRegFis();

			queRegFiscal.setNamedParameter("CODREGFIS", codRegFis);
			queRegFiscal.setNamedParameter("REFERENCIA", referencia);
			rsRegFiscal = queRegFiscal.executeQuery();

			if (rsRegFiscal.next()) {
				percentualFGTS = rsRegFiscal.getBigDecimal("PORCENTAGEM_FGTS");
				percentualFGTSMenor = rsRegFiscal.getBigDecimal("PORCENTAGEM_FGTS_MENOR");

				if (booFGTS) {
					if ((percentualFGTS == null) || (percentualFGTS.compareTo(BigDecimal.valueOf(0)) == 0)) {
						throw SKError.registry(TSLevel.ERROR, "PES_E00512",
								new Exception("Pencentual de FGTS do Registro Fiscal não informado ou igual à zero"));
					}
				} else if (booFGTSMenor) {
					if ((percentualFGTSMenor == null) || (percentualFGTSMenor.compareTo(BigDecimal.valueOf(0)) == 0)) {
						throw SKError.registry(TSLevel.ERROR, "PES_E00511",
								new Exception(
										"Pencentual de FGTS de Menor Aprendiz do Registro Fiscal não informado ou igual à zero"));
					}
				}

			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00510",
						new Exception("Falha ao encontrar os dados do Registro Fiscal!"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;

		} finally {
			if (queRegFiscal != null) {
				NativeSql.releaseResources(queRegFiscal);
				queRegFiscal = null;
			}
			if (rsRegFiscal != null) {
				rsRegFiscal.close();
				rsRegFiscal = null;
			}
		}
	}

	/**
	 * Joins the codes of events with identification 10 and 11 into one comma list, such as
	 * "101,102" and "205" giving "101,102,205"; an empty result aborts processa.
	 */
	private void carregarEventosFGTS() throws Exception {
		try {
			String eventosIdent10 = getListEventos(10);
			String eventosIdent11 = getListEventos(11);

			eventosFGTS = concatenaEventos(eventosIdent10, eventosIdent11);

			if (StringUtils.isEmpty(eventosFGTS)) {
				throw new Exception("Não foi encontrado nenhum evento base de FGTS");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Builds a statement from the named file under sql/guias/demonstrativoFGTS/, with
	 * BibliotecaFolha as the anchor class.
	 */
	private static NativeSql getNativeSql(JdbcWrapper jdbc, String file) throws Exception {
		return new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/demonstrativoFGTS/" + file + ".sql");
	}

	/**
	 * Replaces every literal occurrence of search in the buffered SQL and rebuilds the buffer; if
	 * the marker is absent, the text is unchanged.
	 */
	public static void replaceQuery(NativeSql sql, String search, String query) {
		String s = sql.getSqlBuf().toString();
		s = s.replace(search, query);
		sql.resetSqlBuf();
		sql.appendSql(s);
	}

	/**
	 * Reads CODREGFIS from TFPEMP for the codEmp field; no row raises PES_E00513, while a row with
	 * a null code returns null.
	 */
	private BigDecimal getCodRegFis() throws Exception {
		BigDecimal codRegFis = null;
		NativeSql sqlRegFis = null;
		ResultSet rsRegFis = null;
		try {
			sqlRegFis = new NativeSql(jdbc);
			sqlRegFis.appendSql("SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP");
			sqlRegFis.setNamedParameter("CODEMP", codEmp);
			rsRegFis = sqlRegFis.executeQuery();
			if (rsRegFis.next()) {
				codRegFis = rsRegFis.getBigDecimal("CODREGFIS");
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00513",
						new Exception("Falha ao encontrar Código de Registro Fiscal para a empresa"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;

		} finally {
			if (sqlRegFis != null) {
				NativeSql.releaseResources(sqlRegFis);
				sqlRegFis = null;
			}
			if (rsRegFis != null) {
				rsRegFis.close();
				rsRegFis = null;
			}
		}
		return codRegFis;
	}

	/**
	 * Strips every single quote, then wraps each comma-separated item in quotes: "1,2" or
	 * "'1','2'" both become "'1','2'", and "A" becomes "'A'". An empty string is returned
	 * unchanged, and spaces around items stay inside the quotes.
	 */
	private String prepararString(String str) throws Exception {
		int index = -1;
		String strFormatada = "";
		try {
			if ("".equals(str))
				return str;
			str = str.replaceAll("'", "");
			index = str.indexOf(",");
			if (index != -1) {
				String[] valores = str.split(",");
				for (int i = 0; i < valores.length; i++) {
					strFormatada += "'" + valores[i] + "'";
					if (i < valores.length - 1)
						strFormatada += ",";
				}
			} else
				strFormatada = "'" + str + "'";
			return strFormatada;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the matching event codes as a comma list with no spaces, or an empty string when
	 * none match. Any failure is replaced by a PES_E00514 error naming the identification, and the
	 * original exception is only printed.
	 */
	private String getListEventos(int identificacao) throws Exception {
		StringBuilder sb = new StringBuilder();
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO FROM TFPEVE WHERE IDENTIFICACAO = :IDENTIFICACAO");
			sql.setNamedParameter("IDENTIFICACAO", identificacao);
			rs = sql.executeQuery();
			while (rs.next()) {
				if (!sb.toString().equals(""))
					sb.append(',');
				sb.append(rs.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw SKError.registry(TSLevel.ERROR, "PES_E00514",
					new IllegalStateException(
							"Falha ao recuperar lista de eventos, código de tipo de lista: " + identificacao));
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return sb.toString();

	}

	/**
	 * Joins the non-null, non-empty parts with commas, so "101,102" and "" give "101,102" and
	 * all-empty input gives an empty string.
	 */
	private String concatenaEventos(String... eventos) {
		StringBuilder finalList = new StringBuilder("");
		for (String evt : eventos) {
			if (evt != null && !evt.isEmpty()) {
				if (!"".equals(finalList.toString()))
					finalList.append(",");
				finalList.append(evt);
			}
		}

		if ("".equals(finalList.toString()))
			return "";

		return finalList.toString();
	}

	/**
	 * Reads the chave field from each element, which must be a JSON object, and returns the values
	 * in parentheses: [{CODDEP:100},{CODDEP:200}] gives "(100,200)". A null or empty array gives
	 * an empty string.
	 */
	private String montaLista(JsonArray lista, String chave) throws Exception {
		String result = "";

		if (lista != null) {
			Iterator<JsonElement> itIterator = lista.iterator();
			while (itIterator.hasNext()) {
				JsonObject obj = (JsonObject) itIterator.next();
				BigDecimal cod = JsonUtils.getBigDecimal(obj, chave);
				if (!"".equals(result))
					result += ",";
				result += cod;
			}
		}

		return (!"".equals(result) ? "(" + result + ")" : result);
	}

	/**
	 * Closes the statements, then the result sets, then the connection and session; fields already
	 * nulled by the helpers are passed as null.
	 */
	public void destroy() throws Exception {
		DBUtils.closeConnections(queBaseFGTS, queRegFiscal, queSomaRateioFGTS);
		DBUtils.closeConnections(rsBaseFGTS, rsBaseGRFC, rsRegFiscal, rsSomaRateioFGTS);
		DBUtils.closeConnections(jdbc, hnd);
	}
}
