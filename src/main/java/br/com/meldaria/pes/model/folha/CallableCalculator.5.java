/*
 * Calculates one employee's payroll: it works out a proportional base salary, counts working and
 * non-working days, and builds the SQL filter for which movement types the calculation reads.
 * Configuration comes from a PARCALC_ entry chosen by tipFolCalc and is copied into boolean and
 * string fields by inicializaParamCalc, which getFiltro and prepararMovimento then read. Stored
 * variables are parsed by retornaVariaveis into variaveisList, and carregaVarComplementar and
 * inicializaVarCalc publish them to the formula interpreter. The methods share employee, company,
 * date and result-set fields and read them without null checks, so those fields must already be
 * filled.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

/**
 * All state lives in instance fields that the methods read and overwrite, including the cached
 * working-day count, the parsed variable map and the SQL text of queMovimento.
 */
@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject
{
	
	//conf
	private boolean trace = false;
	/**
	 * Last working-day count from BibliotecaFolha.fDiasUteis; it is reused while the company and
	 * both period dates match the cached ones.
	 */
	private int gloDiasUteisTrab = 0;

	private boolean gloFolhaComplementar;
	/**
	 * These defaults hold only until inicializaParamCalc runs: it resets each flag from the
	 * configuration map, and sets booLancarEventosFixos and booQuinzena from the payroll type.
	 */
	private boolean booLancarEventosFixos = true;
	private boolean booLancarFolhaSuplementar = false;
	private boolean booLancarMovimentoProducao = false;
	private boolean booLancarMovimentoMensal = true;
	private boolean booLancarMovimento13os = false;
	private boolean booCalcularArredondamento = true;
	private boolean booNaoCalcularfuncionariosdeferias = false;
	private boolean booCalcularAdiantamento = false;
	private boolean booNaoCalculaAfastados = false;
	private boolean booQuinzena = false;

	/**
	 * Row of union preferences that supplies TIPMES, FEVEREIRO30 and CALCRESIDUOADM; it must
	 * already be positioned on a row when buscaUltimoDia or getSalarioBase runs.
	 */
	private ResultSet rsetPrefSind = null;

	private BigDecimal codEmpCalc;
	private BigDecimal codFuncCalc;
	/**
	 * Filled from the stored &DIASTRA variable by carregaVarComplementar, or zero when that
	 * variable is absent.
	 */
	private BigDecimal diasTrab = BigDecimal.ZERO;

	// Codigo da empresa que vai servir como base em diasUteis
	private BigDecimal codEmpDiasUteis = BigDecimal.ZERO;

	/**
	 * tipFolCalc picks the configuration key and the SQL variants; tipFol, set in
	 * inicializaParamCalc, decides whether fixed events are included.
	 */
	private String tipFolCalc;

	/**
	 * Comma-separated event codes, pasted unchanged inside IN (...) clauses; a null or empty list
	 * leaves out the event restriction.
	 */
	private String strEveSuple;
	private String strEveFixo;
	private String strEveMovimento;
	private String tipFol;

	/**
	 * prepararMovimento edits this statement's SQL text in place by replacing marker comments.
	 */
	private NativeSql queMovimento = null;

	private Timestamp datRefCalc;
	private Timestamp datRefAnt;
	private Timestamp gloDataRefRescisao;
	private Timestamp datPagtoCalc;
	private Timestamp datIniMovCalc;
	private Timestamp datFimMovCalc;
	/**
	 * Epoch timestamp used as the default for the date variables set in inicializaNovasVariaveis.
	 */
	private Timestamp dataZero = new Timestamp(0);

	/**
	 * Period of the cached gloDiasUteisTrab count, compared in diasUteisNaoUteisTrab before the
	 * cache is used.
	 */
	private Timestamp datFimDiasUteis = null;
	private Timestamp datIniDiasUteis = null;

	private TimeUtils.DataDecoder datRefDD;

	private FormulaInterpreterFolha formulaInterpreter;

	/**
	 * Keys are upper-cased names exactly as stored, ampersand included (for example &DIASTRA).
	 * Values are Timestamp, BigDecimal or String. Entries build up across calls and are never
	 * cleared here.
	 */
	private HashMap<String, Object> variaveisList = new HashMap<String, Object>();

	/**
	 * When true, getFiltro adds movement type 'S' to the filter.
	 */
	private boolean mensalAutonomo = false;


	/**
	 * Runs queFechada.sql for the employee at the previous reference datRefAnt. It returns true
	 * when the first row has FECHADA above zero and false when there is no row.
	 */
	public boolean folhaFechada()
			throws Exception
	{
		boolean result = false;
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		try
		{
			hnd = JapeSession.open();
			sql = BibliotecaFolha.buildSQL("sql/queFechada.sql");
			sql.setNamedParameter("CODEMP", codEmpCalc);
			sql.setNamedParameter("CODFUNC", codFuncCalc);
			sql.setNamedParameter("REFERENCIA", datRefAnt);

			ResultSet rset = null;
			try
			{
				rset = sql.executeQuery();

				if (rset.next())
				{
					result = rset.getInt("FECHADA") > 0;
				}
			}
			finally
			{
				if (rset != null)
				{
					JdbcUtils.closeResultSet(rset);

					rset = null;
				}
			}

		}
		finally
		{
			if (sql != null)
			{
				NativeSql.releaseResources(sql);

				sql = null;
			}

			// The session is closed even when the query throws, after the statement has been
			// released.
			JapeSession.close(hnd);
		}

		return result;
	}

	/**
	 * For TIPMES "C" or empty, the month counts as 30 days unless calcResiduo is set. With
	 * calcResiduo, February is 30 when FEVEREIRO30 is "S", and otherwise the real length is used
	 * (for example 28 in 2023). Any other TIPMES always uses the real number of days in the month.
	 */
	private int buscaUltimoDia(boolean calcResiduo, int mes, int ano) throws Exception {
		if (("C").equals(rsetPrefSind.getString("TIPMES")) || rsetPrefSind.getString("TIPMES").isEmpty()) {
			if (calcResiduo) {
				if (mes == 2 && "S".equals(rsetPrefSind.getString("FEVEREIRO30"))) {
					return 30;
				} else {
					return TimeUtils.diasPorMes(ano, mes);
				}
			} else {
				return 30;
			}
		} else {
			return TimeUtils.diasPorMes(ano, mes);
		}
	}

	/**
	 * Starts from the gratification level for VINCULO 30, or from SALBASE otherwise. For hourly
	 * pay (TIPSAL 5), type "D" gives base × weekly hours × 5 / (12 × dia), and other types
	 * multiply the base by dia. For other pay types the base is made proportional when dia is
	 * below the cut-off. Results are rounded to 2 places with half-up rounding (mode 4).
	 */
	private BigDecimal getSalarioBase(ResultSet rset, BigDecimal dia) throws Exception {
		BigDecimal result;

		/* Sálario Base */
		if (rset.getInt("VINCULO") == 30) {
			result = getNivelDeGratificacao(rset.getString("CODNIVELREF"), 'N', datRefCalc);

		} else {
			result = rset.getBigDecimal("SALBASE");
		}

		// Calcula Salario por Hora
		if (rset.getInt("TIPSAL") == 5) {
			if (tipFolCalc.equals("D")) {
				result = result.multiply(rset.getBigDecimal("HORASSEM").multiply(BigDecimal.valueOf(5))).
						divide(BigDecimal.valueOf(12).multiply(dia), 2, 4);

			} else {
				result = result.multiply(dia);
			}
		} else {
			// TODO verificar se dia atingiu o ultimo dia do mes
			int ultimoDia = 12;

			// For type "D" the cut-off stays at 12, giving twelfths; every other type uses the
			// month length from buscaUltimoDia, giving thirtieths. For example, a base of 3000
			// with dia 15 and a 30-day month gives 3000 × 0.5 = 1500.00.
			if (!tipFolCalc.equals("D")) {
				ultimoDia = buscaUltimoDia(("S").equals(rsetPrefSind.getString("CALCRESIDUOADM")), datRefDD.getMes(), datRefDD.getAno());

			}
			if (dia.intValue() < ultimoDia) {
				if (tipFolCalc.equals("D")) {
					// Built from a double, so the factor carries binary noise that only setScale
					// removes. For example, 3000 with dia 5 gives 3000 × 5/12, which rounds to
					// 1250.00.
					result = result.multiply(new BigDecimal(dia.intValue() / 12.0)).setScale(2, 4);

				} else {
					result = result.multiply(new BigDecimal(dia.intValue() / 30.0)).setScale(2, 4);

				}
			}
		}
		return result;
	}

	/**
	 * Resets the complementary INSS bases to zero and the complementary flags to "N" before stored
	 * values are loaded.
	 */
	private void inicializaVarComplementar() {
		formulaInterpreter.setVariable("INSSCPLN", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSCPLF", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSCPLD", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSCPLR", BigDecimal.ZERO);
		formulaInterpreter.setVariable("INSSMESAMES", "N");
		formulaInterpreter.setVariable("FOLHACPL", "N");
		// todo porcentagem sindicato
		formulaInterpreter.setVariable("PERCSINDICAL", BigDecimal.ZERO);
	}

	/**
	 * Sets defaults so that formulas find a value for these variables even when no data supplies
	 * one.
	 */
	private void inicializaNovasVariaveis() {
		formulaInterpreter.setVariable("MOTIVOAFA", " ");
		formulaInterpreter.setVariable("RECOMPOECOMPL", "N");
		formulaInterpreter.setVariable("DATALICGESTANTE", dataZero);
		formulaInterpreter.setVariable("DATAAFASTAMENTO", dataZero);
		formulaInterpreter.setVariable("FOLHACPL", "N");
		formulaInterpreter.setVariable("DIAFERINTERMITENTE", 0);
		formulaInterpreter.setVariable("DIASUTEISTRABREF", BigDecimal.ZERO);
		formulaInterpreter.setVariable("DIASNAOUTEISTRABREF", BigDecimal.ZERO);
		formulaInterpreter.setVariable("DIASAFAEMPRESA", BigDecimal.ZERO);
	}

	/**
	 * Order matters here. Defaults are set first, then the variables stored for the termination
	 * reference (type "R") are loaded. Next DIASTRA, CAUAFA and FGTSMESANT are published, and last
	 * inicializaVarCalc sets the reference variables of the current calculation.
	 */
	private void carregaVarComplementar() throws Exception {

		inicializaVarComplementar();

		formulaInterpreter.setVariable("TIPOAVISO", 0);
		formulaInterpreter.setVariable("MESPROPAP", 0);

		Timestamp datRefRescisao = gloDataRefRescisao;

		// CARREGA VARIAVES
		retornaVariaveis(datRefRescisao, "R");

		formulaInterpreter.setVariable("REFEREORIGEM", datRefRescisao);

		// toString lets the value be read whether it was parsed as a BigDecimal or kept as text.
		diasTrab = (variaveisList.get("&DIASTRA") != null ? new BigDecimal((variaveisList.get("&DIASTRA")).toString()) : BigDecimal.ZERO);

		formulaInterpreter.setVariable("DIASTRA", diasTrab);
		// CAUAFA and FGTSMESANT are passed as null when they were not stored.
		formulaInterpreter.setVariable("CAUAFA", variaveisList.get("&CAUAFA"));
		formulaInterpreter.setVariable("FGTSMESANT", variaveisList.get("&FGTSMESANT"));

		formulaInterpreter.setVariable("PAR13S", 0);

		inicializaVarCalc();
	}

	/**
	 * Publishes the reference date, its parts, the payment date and the payroll type to the
	 * interpreter; type "X" is shown to formulas as "N".
	 */
	private void inicializaVarCalc() {
		formulaInterpreter.setVariable("REFERE", datRefCalc);
		formulaInterpreter.setVariable("ANOATU", datRefDD.getAno());
		formulaInterpreter.setVariable("MESATU", datRefDD.getMes());
		formulaInterpreter.setVariable("DIAATU", datRefDD.getDia());
		formulaInterpreter.setVariable("DATAPAGAMENTO", datPagtoCalc);

		if ("X".equals(tipFolCalc)) {
			formulaInterpreter.setVariable("TIPFOL", "N");
		} else {
			formulaInterpreter.setVariable("TIPFOL", tipFolCalc);
		}

		// REFEREPAGTO is the first day of the payment month. ULTDIAREFERE is the calendar length
		// of the reference month, such as 29 for February 2024.
		formulaInterpreter.setVariable("REFEREPAGTO", TimeUtils.getMonthStart(datPagtoCalc));
		formulaInterpreter.setVariable("ULTDIAREFERE", TimeUtils.diasPorMes(datRefDD.getAno(), datRefDD.getMes()));
	}

	private void copiarFixosRefAnt() throws Exception {

	}

	/**
	 * Reads the VARIAVEIS text from the first row of queTFPVCA.sql for the given reference and
	 * payroll type, and fills variaveisList from its "name=value" lines.
	 */
	private void retornaVariaveis(Timestamp referencia, String tipFol) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			sql = BibliotecaFolha.buildSQL("sql/queTFPVCA.sql");

			sql.setNamedParameter("CODEMP", codEmpCalc);
			sql.setNamedParameter("CODFUNC", codFuncCalc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPFOL", tipFol);

			ResultSet rset = null;

			try {
				rset = sql.executeQuery();

				if (rset.next()) {
					String text = rset.getString("VARIAVEIS");

					if (StringUtils.getEmptyAsNull(text) != null) {
						// Splitting on both CR and LF handles either line ending and skips empty
						// lines.
						StringTokenizer lisConf = new StringTokenizer(text, "\n\r");
						String[] item;

						while (lisConf.hasMoreElements()) {

							// A line with no "=" makes item[1] out of bounds; the catch below
							// traces this and the line is skipped. Text after a second "=" is
							// dropped.
							item = lisConf.nextToken().split("=");

							try {
								if ("00:00:00".equals(item[1])) {
									// horario zerado nao e carregado
								} else {
									// Values with ":" or "/" become timestamps and numeric text
									// becomes BigDecimal. For example, "&DIASTRA=22" is stored
									// under "&DIASTRA" as 22.
									if (item[1].contains(":") || item[1].contains("/")) {
										variaveisList.put(item[0].toUpperCase(), TimeUtils.toTimestamp(item[1]));
									} else {
										if (StringUtils.isNumeric(item[1])) {
											variaveisList.put((item[0].toUpperCase()), new BigDecimal(item[1]));
										} else {
											variaveisList.put(item[0].toUpperCase(), (item[1]));
										}
									}
								}
							} catch (Exception e) {
								// A failed conversion is only traced, so the remaining lines are
								// still parsed.
								trace("[retornaVariavel] Erro ao converter valor de variï¿½vel " + item[0].toUpperCase());
							}
						}
					}
				}

			} finally {
				if (rset != null) {
					JdbcUtils.closeResultSet(rset);

					rset = null;
				}

			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);

				sql = null;
			}

			JapeSession.close(hnd);
		}

	}

	/**
	 * The period is the calendar month when booRef is set, and otherwise the time-clock period
	 * from BibliotecaFolha. In the admission month it starts at the admission date and, if that
	 * lies after the end, runs to the month end. On termination (type "R") it ends at the
	 * dismissal date. Vacation and absence days are then removed from the counts.
	 */
	private void diasUteisNaoUteisTrab(BigDecimal codEmp, BigDecimal codFunc, Timestamp datAdm, Timestamp datRef, Timestamp datDemissao, String tipFol, VarInt diasUteisTrab, VarInt diasNaoUteisTrab, int diaApuraPonto, boolean booRef)
			throws Exception {
		Timestamp datIni = null;
		Timestamp datFim = null;

		if (booRef) {
			datIni = TimeUtils.getMonthStart(datRef);
			datFim = TimeUtils.getMonthEnd(datRef);

		} else {

			// Obtendo data inicial da apuracao de ponto
			datIni = BibliotecaFolha.getDatIniApuraPonto(codEmp, codFunc, datRef);

			// Obtendo data final da apuracao de ponto
			datFim = BibliotecaFolha.getDatFimApuraPonto(codEmp, codFunc, datRef);

		}

		// Ajusta datInicial em caso de mes de admissao
		if (TimeUtils.getMonthStart(datAdm).compareTo(TimeUtils.getMonthStart(datRef)) == 0) {
			datIni = datAdm;

			if (datIni.compareTo(datFim) > 0) {
				datFim = TimeUtils.getMonthEnd(datRef);

			}
		}

		// Ajusta datFim em caso de demisso
		if (tipFol.equals("R") && datDemissao != null && datDemissao.compareTo(datFim) < 0) {
			datFim = datDemissao;

		}

		if (codEmpDiasUteis.compareTo(codEmp) == 0 && datIniDiasUteis.compareTo(datIni) == 0 && datFimDiasUteis.compareTo(datFim) == 0) {
			diasUteisTrab.setValue(gloDiasUteisTrab);

		} else {
			diasUteisTrab.setValue(BibliotecaFolha.fDiasUteis(codEmp, datIni, datFim));
			gloDiasUteisTrab = diasUteisTrab.getValue();

			datIniDiasUteis = datIni;
			datFimDiasUteis = datFim;
		}

		// The span is counted inclusively. For example, 1 to 30 June with 21 working days gives 30
		// − 21 = 9 non-working days.
		diasNaoUteisTrab.setValue(TimeUtils.getDifference(datFim, datIni) + 1 - diasUteisTrab.getValue());

		BibliotecaFolha.diasUteisNaoUteisFerias(codEmp, codFunc, diasUteisTrab, diasNaoUteisTrab, datIni, datFim);

		// Absence occurrences are looked up only when some non-working days remain to be adjusted.
		if (diasNaoUteisTrab.getValue() > 0) {
			// Contemplando ocorrencias de afastamento
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;

			try {
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queOcoDiasUteis.sql");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("DATINI", datIni);
				sql.setNamedParameter("DATFIM", datFim);

				ResultSet rset = null;

				try {
					rset = sql.executeQuery();

					while (rset.next()) {
						Timestamp datFimAfast;
						Timestamp datIniAfast;
						int diasUteis;

						// An occurrence with no end date, or one ending after the period, is cut
						// off at the period end.
						if (rset.getTimestamp("DTFINALOCOR") != null && rset.getTimestamp("DTFINALOCOR").compareTo(datFim) <= 0) {
							datFimAfast = rset.getTimestamp("DTFINALOCOR");
						} else {
							datFimAfast = datFim;
						}

						// Ajusta datIniAfast em caso do afastamento
						// ser nulo ou portador de deficiencia
						datIniAfast = BibliotecaFolha.getDatInicioAfastamento(rset.getString("AFASTAMENTO"), rset.getTimestamp("DTINICOCOR"), datIni, datFim, rset.getBigDecimal("NUOCOR"));

						// Caso tenha mais de uma ocorrência em um mesmo mes, devido à relação
						// com a data datFimAfast poderá calcular dias não úteis antecipadamente
						// em um período anterior

						if (datIniAfast.compareTo(datFimAfast) <= 0) {
							// Obtem a diferenca em dias uteis do periodo de afastamento
							diasUteis = BibliotecaFolha.fDiasUteis(datIniAfast, datFimAfast);

							// Working days inside the absence come off the working count, and its
							// other days come off the non-working count. For example, an absence
							// of 5 days with 3 working days takes 3 and 2.
							diasUteisTrab.setValue(diasUteisTrab.getValue() - diasUteis);
							diasNaoUteisTrab.setValue(diasNaoUteisTrab.getValue() - (TimeUtils.getDifference(datFimAfast, datIniAfast) + 1 - diasUteis));
						}

					}
				} finally {
					if (rset != null) {
						JdbcUtils.closeResultSet(rset);

						rset = null;
					}
				}
			} catch (Exception e) {
				// The error is printed and rethrown; resources are still released in the finally
				// block.
				e.printStackTrace();

				throw e;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);

					sql = null;
				}

				JapeSession.close(hnd);
			}
		}

		// Clamped because overlapping occurrences can take off more days than were counted.
		if (diasUteisTrab.getValue() < 0) {
			diasUteisTrab.setValue(0);

		}

		if (diasNaoUteisTrab.getValue() < 0) {
			diasNaoUteisTrab.setValue(0);

		}
	}

	/**
	 * Builds an OR expression over MOV.TIPMOV. Fixed events use F, M, R and D for type "R", and F
	 * for other types. Monthly movements map F to E, R to R and M, A to A and U to U, and any
	 * other type keeps M. 13th-salary movements add D. The result is empty when no option is
	 * enabled.
	 */
	private String getFiltro() {
		String strFiltro = "";

		if (booLancarEventosFixos) {
			if ("R".equals(tipFol)) {
				strFiltro = "(MOV.TIPMOV IN ('F', 'M', 'R', 'D') " + (StringUtils.getEmptyAsNull(strEveFixo) != null ? (" AND MOV.CODEVENTO IN (" + strEveFixo + ")) ") : ") ");
			} else {
				strFiltro = "(MOV.TIPMOV = 'F'" + (StringUtils.getEmptyAsNull(strEveFixo) != null ? (" AND MOV.CODEVENTO IN (" + strEveFixo + ")) ") : ") ");
			}
		}

		if (booLancarMovimentoMensal) {
			String strTipMov = "M";

			if (tipFolCalc.equals("F")) {
				strTipMov = "E";
			} else if (tipFolCalc.equals("R")) {
				// The embedded quotes close and reopen the literal, so the IN list becomes
				// ('R','M').
				strTipMov = "R','M";
			} else if (tipFolCalc.equals("A")) {
				strTipMov = "A";
			} else if (!tipFolCalc.equals("L")
					&& !tipFolCalc.equals("C") && tipFolCalc.equals("U")) {
				strTipMov = tipFolCalc;
			}

			if (!strFiltro.isEmpty()) {
				strFiltro += " OR ";
			}

			strFiltro += " (MOV.TIPMOV IN ('" + strTipMov + "')" + (StringUtils.getEmptyAsNull(strEveMovimento) != null ? (" AND MOV.CODEVENTO IN (" + strEveMovimento + ")) ") : ") ");
		}

		if (booLancarMovimento13os) {
			if (!strFiltro.isEmpty()) {
				strFiltro += " OR ";
			}

			strFiltro += " (MOV.TIPMOV = 'D') ";
		}

		// Type "X" throws away everything built so far, but the autonomous clause below is still
		// appended.
		if ("X".equals(tipFolCalc)) {
			strFiltro = "(MOV.TIPMOV IN ('F','M'))";
		}

		if (!strFiltro.isEmpty() && mensalAutonomo) {
			strFiltro += " OR ";
		}

		if (mensalAutonomo) {
			strFiltro += "MOV.TIPMOV IN ('S')";
		}

		// The outer parentheses keep the OR chain together when prepararMovimento joins it after
		// an AND.
		if (!strFiltro.isEmpty()) {
			strFiltro = "(" + strFiltro + ")";
		}

		return strFiltro;
	}

	/**
	 * Fills the "FILTRO TIPMOV2" marker with the filter, with its TFPMOV names renamed to M2. Only
	 * when production movements are enabled is the "FILTRO TIPMOV" marker filled, with production
	 * rows limited by sequence. An empty filter becomes a condition on the literal 'SEM FILTRO'.
	 */
	private void prepararMovimento() throws Exception {
		// Sequence bounds are the day-of-month of the movement period start and end, for example 1
		// and 15 for a first-fortnight period.
		String strSeqInicial = Integer.valueOf(TimeUtils.getDay(datIniMovCalc)).toString();
		String strSeqFinal = Integer.valueOf(TimeUtils.getDay(datFimMovCalc)).toString();
		String strFiltroTipMov;

		String filtro = getFiltro();

		if (!filtro.isEmpty()) {
			strFiltroTipMov = " AND (" + filtro;

			if (booLancarFolhaSuplementar && StringUtils.getEmptyAsNull(strEveSuple) != null) {
				strFiltroTipMov += " OR (MOV.TIPMOV = 'S' AND MOV.CODEVENTO IN (" + strEveSuple + "))";
			}
		} else {
			strFiltroTipMov = " AND (MOV.TIPMOV = 'SEM FILTRO'";
			filtro = "'VAZIO'";
		}

		queMovimento.setReuseStatements(true);

		// Terminations read every reference from REFERENCIA onward, not just that month.
		if (tipFolCalc.equals("R")) {
			StringUtils.replaceString("MOV.REFERENCIA = :REFERENCIA", "MOV.REFERENCIA >= :REFERENCIA", queMovimento.getSqlBuf());
		}

		if (tipFolCalc.equals("X")) {
		}

		// strFiltroTipMov opens "AND (" without closing it, so the closing parenthesis is added
		// here and again in the production branch.
		StringBuffer strFiltroTipMovAux = new StringBuffer(strFiltroTipMov + ")");

		StringUtils.replaceString("TFPMOV", "M2", strFiltroTipMovAux);
		queMovimento.replaceSQLComment("FILTRO TIPMOV2", strFiltroTipMovAux.toString());

		// mostra movimento de Producao
		if (booLancarMovimentoProducao) {
			strFiltroTipMov += " OR (MOV.TIPMOV = 'P' AND MOV.SEQUENCIA >= " + strSeqInicial + " AND MOV.SEQUENCIA <= " + strSeqFinal + ")";
			strFiltroTipMov += ")";

			queMovimento.replaceSQLComment("FILTRO TIPMOV", strFiltroTipMov);
		}

		// The cast expects a BigDecimal parameter; a value of zero or less keeps the query's own
		// ordering.
		int ordNum = ((BigDecimal) MGECoreParameter.getParameter("mge.pes", "folha.ordem.do.calculo")).intValue();

		if (ordNum > 0) {
			String ordem = BibliotecaFolha.getOrdem("M", ordNum);

			if (!ordem.isEmpty()) {
				queMovimento.replaceSQLComment("ORDEM", "ORDER BY " + ordem);
			}
		}

		// A complementary payroll keeps only events flagged BASELIQUIDO or TEMCOMPLEMENTO, or with
		// IDENTIFICACAO 124.
		if (gloFolhaComplementar) {
			queMovimento.replaceSQLComment("FILTRO BASELIQUIDO", "AND (EVE.BASELIQUIDO = 'S' OR EVE.TEMCOMPLEMENTO = 'S' OR EVE.IDENTIFICACAO = 124)");
		}
	}

	/**
	 * The map key uses the field tipFolCalc, while the tipFol argument only decides fixed events
	 * and fortnight mode. A missing key reads as false, and missing event lists stay null.
	 */
	private void inicializaParamCalc(String tipFol)
			throws Exception {

		Map<String, String> mapConf = BibliotecaFolha.getConfFromTSIConf(0, "PARCALC_" + tipFolCalc);

		//redefine parametros
		booLancarMovimentoMensal = ("S".equals(mapConf.get("LANCARMOVIMENTOMENSAL")));
		booLancarFolhaSuplementar = ("S".equals(mapConf.get("LANCARFOLHASUPLEMENTAR")));
		booLancarMovimento13os = ("S".equals(mapConf.get("LANCARMOVIMENTO13OS")));
		booCalcularArredondamento = ("S".equals(mapConf.get("CALCULARARREDONDAMENTO")));
		booNaoCalcularfuncionariosdeferias = ("S".equals(mapConf.get("NAOCALCULARFUNCIONARIOSDEFERIAS")));
		booCalcularAdiantamento = ("S".equals(mapConf.get("CALCULARADIANTAMENTO")));
		booLancarMovimentoProducao = ("S".equals(mapConf.get("LANCARMOVIMENTOPRODUCAO")));
		booNaoCalculaAfastados = ("S".equals(mapConf.get("POPNAOCALCULAAFASTADOS")));

		this.tipFol = tipFol;

		if (tipFol.equals("R") || tipFol.equals("N")) {
			booQuinzena = ("S".equals(mapConf.get("POPQUINZENA")));
			booLancarEventosFixos = true;
		} else {
			booQuinzena = false;
			booLancarEventosFixos = false;
		}

		strEveSuple = mapConf.get("EVENTOSSUPLEMENTAR");
		strEveFixo = mapConf.get("EVENTOSFIXOS");
		strEveMovimento = mapConf.get("EVENTOSMOVIMENTO");
	}

	/**
	 * Returns the base that ContextoFolha has built up for the event, with zero or negative totals
	 * returned as zero; for example, −50 gives 0.
	 */
	public BigDecimal totalizarBase(int codEvento) throws Exception {
		BigDecimal total = BigDecimal.ZERO;

		// Busca valor do aux
		total = ContextoFolha.get().getBase(codEvento);

		return (total.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : total);

	}


}
