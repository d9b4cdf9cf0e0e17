package br.com.meldaria.pes.model.folha;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.concurrent.Callable;

@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {

	private ResultSet rsetPrefSind = null;
	private Timestamp iniFerias;
	private HashMap<String, EventoFolhaComplementar> listaEventosAntigos = new HashMap<String, EventoFolhaComplementar>(30);
	private JdbcWrapper jdbc = null;
	private FormulaInterpreterFolha formulaInterpreter;
	private PayrollCalcParams params;
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	private BigDecimal getCodSind(BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codSind = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODSIND FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();

			if (res.next()) {
				if (res.getBigDecimal("CODSIND") != null) {
					codSind = res.getBigDecimal("CODSIND");
				} else {
					// -1 marks an employee row without a union, which keeps it distinct from the
					// null returned when no employee row exists or the query fails.
					codSind = new BigDecimal(-1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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

		return codSind;
	}

	/**
	 * Returns the number of compensatory-aid suspension days that fall inside the reference month.
	 * The employee record is checked first, then the history rows are added. Any error is printed
	 * and whatever was counted up to that point is returned.
	 */
	private int calculaDiasAjudaCompensatoria(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Timestamp inicio, Timestamp fim) throws Exception {

		int diasSusp = 0;
		JsonArray historicoSuspensoes = new JsonArray();
		NativeSql sqlFun = null;
		ResultSet rsFun = null;
		Timestamp inicioSuspTFPFUN = null;
		Timestamp fimSuspTFPFUN = null;

		TimeUtils.DataDecoder decoder = TimeUtils.buildDataDecoder(referencia);
		int ano = decoder.getAno();
		int mes = decoder.getMes();

		// Verifica afastamento
		VarInt diasAfa = new VarInt();
		VarInt afastadoPer = new VarInt();
		VarString motAfa = new VarString("");
		
		boolean booAfastaOk = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, referencia, diasAfa, afastadoPer, motAfa, true);
		// Residual days apply either when the employee was admitted in this reference month and
		// CALCRESIDUOADM is 'S', or when there is a leave and CALCRESIDUO is 'S'. This flag
		// changes which day is used as the month's last day.
		boolean residuos = ("S".equals(rsetPrefSind.getString("CALCRESIDUOADM")) && admitidoNaReferencia(codEmp, codFunc, referencia)) || ("S".equals(rsetPrefSind.getString("CALCRESIDUO")) && booAfastaOk);

		// dtFim, not the given fim, is the end used to clamp suspensions and to query the history,
		// so the month's last day follows the residual rule.
		int ultimoDia = buscaUltimoDia(residuos, mes, ano);
		Timestamp dtFim = TimeUtils.encodeDate(ano, mes, ultimoDia);
		
		try {
			int diasMes = ultimoDia;
			
			sqlFun = new NativeSql(jdbc);
			sqlFun.appendSql(" SELECT DTINICIORED, DTFIMRED FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sqlFun.appendSql(" AND AJUDACOMP = 'S'");
			sqlFun.appendSql(" AND DTINICIORED <= :FIMREFERENCIA");
			sqlFun.appendSql(" AND DTFIMRED >= :INICIOREFERENCIA");
			sqlFun.setNamedParameter("CODEMP", codEmp);
			sqlFun.setNamedParameter("CODFUNC", codFunc);
			sqlFun.setNamedParameter("FIMREFERENCIA", fim);
			sqlFun.setNamedParameter("INICIOREFERENCIA", inicio);

			rsFun = sqlFun.executeQuery();

			if (rsFun.next()) {

				inicioSuspTFPFUN = rsFun.getTimestamp("DTINICIORED");
				fimSuspTFPFUN = rsFun.getTimestamp("DTFIMRED");

				// This counts days inclusively: one day is taken off the start, so a suspension
				// running from day 5 to day 10 gives 6 days. The start is clamped to the period
				// start and the end to the month's last day.
				diasSusp = TimeUtils.getDifference(TimeUtils.dataAddDay((inicioSuspTFPFUN.before(inicio) ? inicio : inicioSuspTFPFUN), -1), fimSuspTFPFUN.after(dtFim) ? dtFim : fimSuspTFPFUN);

			}

			historicoSuspensoes = getHistoricoSuspensoesByReferencia(codEmp, codFunc, inicio, dtFim);

			if ((historicoSuspensoes.size() != 0) || diasSusp != 0) {
				for (JsonElement registro : historicoSuspensoes) {
					JsonObject registroObj = registro.getAsJsonObject();
					Timestamp inicioSusp = JsonUtils.getTimestamp(registroObj, "DTINICIO");
					Timestamp fimSusp = JsonUtils.getTimestamp(registroObj, "DTFIM");

					// Se forem iguais não calcula
					if (inicioSusp.equals(inicioSuspTFPFUN) && fimSusp.equals(fimSuspTFPFUN)) {
						continue;
					}

					if (inicioSusp.before(inicio)) {
						inicioSusp = inicio;
					}

					if (fimSusp.after(dtFim)) {
						fimSusp = dtFim;
					}

					diasSusp += TimeUtils.getDifference(TimeUtils.dataAddDay(inicioSusp, -1), fimSusp);

				}
			}

			// The total is capped at the month's day count, so overlapping suspensions can never
			// add up to more days than the month has.
			if (diasSusp > diasMes) {
				diasSusp = diasMes;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rsFun != null) {
				rsFun.close();
				rsFun = null;
			}
			if (sqlFun != null) {
				NativeSql.releaseResources(sqlFun);
				sqlFun = null;
			}
		}

		return diasSusp;

	}

	private JsonArray getHistoricoSuspensoesByReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioReferencia, Timestamp fimReferencia) throws Exception {
		JsonArray historico = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SALBASE, SALBASERED, DTINICIO, DTFIM FROM TFPFCPU");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.appendSql(" AND DTINICIO <= :FIMREFERENCIA");
			sql.appendSql(" AND DTFIM >= :INICIOREFERENCIA");
			sql.appendSql(" AND AJUDACOMP = 'S'");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("INICIOREFERENCIA", inicioReferencia);
			sql.setNamedParameter("FIMREFERENCIA", fimReferencia);

			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject reducao = JsonUtils.buildJsonObjectFromResultSet(rs);

				historico.add(reducao);
			}

		} catch (Exception e) {
			e.printStackTrace();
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

		return historico;

	}

	private JsonObject getDadosEstabilidade(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataDesligamento, Integer codHistoricoEstabilidade)
			throws Exception {
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		String nulo = null;

		try {
			final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT\n");
			sql.appendSql("OCO.CODEMP, OCO.CODFUNC, OCO.CODHISTOCOR, OCO.DTINICOCOR,\n");
			sql.appendSql("OCO.DTFINALOCOR, OCO.DESCROCOR, OCO.RECORRENTE,\n");
			// The first branch finds occurrences whose stability, extended by QTDMESESESTAB
			// months, reaches past the dismissal date. The second branch finds the latest
			// occurrence of the given history code that covers the dismissal date. Ordering by end
			// descending means only the longest stability is read.
			sql.appendSql("CASE WHEN OCO.DTFINALOCOR IS NULL THEN :DATINIESTAB ELSE\n");
			sql.appendSql(" " + (jdbc.isSQLServer() ? "MELDARIA." : "")
					+ "SNK_DATE_ADD(CASE WHEN (OCO.DTFINALOCOR > :DATINIESTAB) AND (nullvalue(HIS.QTDMESESESTAB, 0) > 0)\n");
			sql.appendSql(" THEN :DATINIESTAB ELSE OCO.DTFINALOCOR END,'MM', nullvalue(HIS.QTDMESESESTAB, 0)) END AS DATA_FIMESTAB,\n");
			sql.appendSql(" nullvalue(HIS.QTDMESESESTAB, 0) AS QTDMESESESTAB\n");
			sql.appendSql("FROM TFPOCO OCO, TFPHIS HIS\n");
			sql.appendSql("WHERE OCO.CODEMP=:CODEMP\n");
			sql.appendSql("AND OCO.CODFUNC = :CODFUNC\n");
			sql.appendSql("AND ((OCO.DTFINALOCOR IS NULL) OR\n");
			sql.appendSql(" " + (jdbc.isSQLServer() ? "MELDARIA." : "") + "SNK_DATE_ADD(OCO.DTFINALOCOR,'MM', nullvalue(HIS.QTDMESESESTAB, 0)) > :DATINIESTAB)\n");
			sql.appendSql("AND HIS.CODHISTOCOR = OCO.CODHISTOCOR\n");
			sql.appendSql("AND HIS.INDENIZAESTAB = 'S'\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT\n");
			sql.appendSql("OCO.CODEMP, OCO.CODFUNC, OCO.CODHISTOCOR, OCO.DTINICOCOR,\n");
			sql.appendSql("OCO.DTFINALOCOR, OCO.DESCROCOR, OCO.RECORRENTE, OCO.DTFINALOCOR AS DATA_FIMESTAB,\n");
			sql.appendSql("0 AS QTDMESESESTAB\n");
			sql.appendSql("FROM TFPOCO OCO\n");
			sql.appendSql("WHERE OCO.CODHISTOCOR=:CODHISTOCOR\n");
			sql.appendSql("AND OCO.CODEMP=:CODEMP\n");
			sql.appendSql("AND OCO.CODFUNC=:CODFUNC\n");
			sql.appendSql("AND OCO.DTINICOCOR = (SELECT MAX(O1.DTINICOCOR)\n");
			sql.appendSql(" FROM TFPOCO O1\n");
			sql.appendSql(" WHERE O1.CODHISTOCOR=OCO.CODHISTOCOR\n");
			sql.appendSql(" AND O1.CODEMP=OCO.CODEMP\n");
			sql.appendSql(" AND O1.CODFUNC=OCO.CODFUNC\n");
			sql.appendSql(" AND O1.DTINICOCOR<=:DATINIESTAB AND O1.DTFINALOCOR>=:DATINIESTAB)\n");
			sql.appendSql(" ORDER BY DATA_FIMESTAB DESC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINIESTAB", dataDesligamento);
			sql.setNamedParameter("CODHISTOCOR", codHistoricoEstabilidade);

			// The query uses nullvalue and SNK_DATE_ADD, which must be translated for the current
			// database dialect before it is run.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

			rs = sql.executeQuery();

			if (rs.next()) {

				Timestamp fimEstabilidade = rs.getTimestamp("DATA_FIMESTAB");
				result.addProperty("fimEstabilidade", (fimEstabilidade != null ? sdf.format(fimEstabilidade) : nulo));

				int ultimoDiaMes = 0;
				int diasEstabilidade = 0;
				int diasEstabMesRescisao = 0;

				if ((fimEstabilidade != null) && fimEstabilidade.after(dataDesligamento)) {
					// Two months are taken off the month difference and the result is floored at
					// zero; for example, with a dismissal on 10/03 and stability ending on 20/07,
					// a difference of 4 months gives 2 full months here.
					int mesesEstabilidade = (FolhaDateUtils.getDifferenceInMonths(dataDesligamento, fimEstabilidade) - 2);
					if (mesesEstabilidade < 0) {
						mesesEstabilidade = 0;
					}

					if (TimeUtils.getMonthStart(dataDesligamento).before(TimeUtils.getMonthStart(fimEstabilidade))) {
						diasEstabilidade = TimeUtils.getDay(fimEstabilidade);

						ultimoDiaMes = buscaUltimoDia(true, TimeUtils.getMonth(fimEstabilidade), TimeUtils.getYear(fimEstabilidade));

						// When the last day found by buscaUltimoDia is below the calendar day of
						// the stability end, the partial days are dropped and counted as one whole
						// month instead.
						if (diasEstabilidade > ultimoDiaMes) {
							diasEstabilidade = 0;
							mesesEstabilidade++;
						}
					} else {
						ultimoDiaMes = TimeUtils.getDay(fimEstabilidade);
					}

					// A remaining fraction of 15 days or more in the final month counts as one
					// more month of stability.
					if (diasEstabilidade >= 15) {
						mesesEstabilidade++;
					}

					int diaDesligamento = TimeUtils.getDay(dataDesligamento);

					// These are the days from the dismissal day to the end of the month, or to the
					// end of stability when it ends in the same month; for example, dismissal on
					// day 10 with a 31-day month gives 21.
					diasEstabMesRescisao = (ultimoDiaMes - diaDesligamento);

					int mesesDirEstabilidade = mesesEstabilidade;
					// The month of dismissal adds one more month of entitlement only when the
					// dismissal day is before the 15th and the days left in that month reach the
					// 15th.
					if ((diaDesligamento < 15) && ((diaDesligamento + diasEstabMesRescisao) >= 15)) {
						mesesDirEstabilidade++;
					}
					diasEstabilidade = diasEstabilidade + diasEstabMesRescisao;

					result.addProperty("diasEstabilidade", diasEstabilidade);
					result.addProperty("mesesEstabilidade", mesesEstabilidade);
					result.addProperty("mesesDirEstabilidade", mesesDirEstabilidade);
				}
			}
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

		return result;
	}
	
	/**
	 * Computes the vacation days the employee is entitled to on the day before the vacation
	 * starts. Negative entitlement before the absence step is floored at zero.
	 */
	private BigDecimal getDiasFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef, Timestamp datAdm, Timestamp datIniFerias,
			Timestamp datFimFerCol, BigDecimal numDiasFer, BigDecimal faltPer, boolean ferCol, boolean mantemPerAqui, String tempoParcial) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		BigDecimal diasFeriasDireito = BigDecimal.ZERO;

		BigDecimal qtdAnos = BigDecimal.valueOf(BibliotecaFolha.calculaQtdAnos(datAdm, datIniFerias));
		BigDecimal diasFer = FolhaUtils.getDiasFerias(codEmp, codFunc);

		BigDecimal ferPro = BigDecimal.valueOf(BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(datIniFerias, -1), 2, 0, "RP", false));

		BigDecimal ferVen = BigDecimal.valueOf(BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(datIniFerias, -1), 2, 0, "RV", false));

		BigDecimal diasFeriasGozadas = BigDecimal.valueOf(BibliotecaFolha.ferProGoz(codEmp, codFunc, TimeUtils.dataAddDay((ferCol ? datIniFerias : datIniFerias), -1)));

		// Vested vacation with less than one full year of service is not treated as vested.
		// Instead, the requested days plus a proportional share are used.
		boolean booFerVencMenosUmAno = (qtdAnos.compareTo(BigDecimal.ZERO) == 0) && ferVen.compareTo(BigDecimal.ZERO) > 0;

		if (booFerVencMenosUmAno) {
			ferVen = BigDecimal.ZERO;

			if (ferCol && (numDiasFer == null)) {
				// For collective vacation with no day count given, the count runs inclusively from
				// the vacation start to the end of the planned period, so the same start and end
				// gives 1.
				int val = TimeUtils.getDifference(iniFerias, TimeUtils.toTimestamp(params.getPerPrevFim())) + 1;
				numDiasFer = BigDecimal.valueOf(val);
			}

			// Each proportional month earns one twelfth of the yearly days; for example, 6 months
			// times 30/12 gives 15 days on top of the requested ones.
			diasFeriasDireito = numDiasFer.add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12))));

		}

		// Any vested period is counted as exactly one full period, and the proportional part is
		// then ignored.
		if (ferVen.compareTo(BigDecimal.ZERO) > 0) {
			ferPro = BigDecimal.ZERO;
			ferVen = BigDecimal.ONE;
		}

		if (!booFerVencMenosUmAno) {
			if (ferCol) {
				diasFeriasDireito = (ferVen.multiply(diasFer)).add((ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12))).subtract(diasFeriasGozadas)));

				// For collective vacation, the yearly allowance is raised when the entitlement
				// exceeds it, so the absence reduction below uses the higher base.
				if (diasFeriasDireito.compareTo(diasFer) > 0) {
					diasFer = diasFeriasDireito;
				}

			} else {
				diasFeriasDireito = ferVen.multiply(diasFer).add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12))).subtract(diasFeriasGozadas));
			}
		}

		if (diasFeriasDireito.compareTo(BigDecimal.ZERO) < 0) {
			diasFeriasDireito = BigDecimal.ZERO;
		}

		// Absences reduce the entitlement only for collective vacation. The days already taken are
		// subtracted again after that reduction.
		if (ferCol && faltPer != null && (faltPer.compareTo(BigDecimal.ZERO) > 0)) {
			diasFeriasDireito = (BigDecimal.valueOf(BibliotecaFolha.fDiasFer(diasFeriasDireito.intValue(), diasFer.intValue(), faltPer.intValue())));

			diasFeriasDireito = diasFeriasDireito.subtract(diasFeriasGozadas);
		}

		result = diasFeriasDireito;

		return result;
	}

	private void hasConvocacoesCalculadas(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		try {
			// The period runs from datRef to the end of its month, so datRef is expected to be the
			// first day of the month.
			String query = "SELECT \r\n" + "\tCOUNT(*)\r\n" + "FROM TFPFCTI FCT\r\n" + "WHERE FCT.CODEMP = :CODEMP AND FCT.CODFUNC = :CODFUNC\r\n"
					+ "  AND FCT.DTINICIO <= :DATFIM AND FCT.DTFIM >= :DATINI\r\n" + "  AND (FCT.CODCONV = :CODCONV OR :CODCONV = 0)\r\n"
					+ "  AND FCT.CALCULADO <> 'S'";

			Timestamp fimRef = TimeUtils.getMonthEnd(datRef);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datRef);
			sql.setNamedParameter("DATFIM", fimRef);
			// A call-up code of 0 matches every call-up of the employee.
			sql.setNamedParameter("CODCONV", codConvocacao);

			res = sql.executeQuery();

			BigDecimal val = BigDecimal.ONE;
			String retorno = "N";
			if (res.next()) {
				val = res.getBigDecimal(1);
				// This sets FOLHAINTERMITENTECALC to 'S' only when no uncalculated call-up
				// overlaps the month; if the query returns no row, it stays 'N'.
				retorno = (val.compareTo(BigDecimal.ZERO) == 0 ? "S" : "N");
			}
			formulaInterpreter.setVariable("FOLHAINTERMITENTECALC", retorno);
		} catch (Exception e) {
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
	}

	public void setListaEventosAntigos(HashMap<String, EventoFolhaComplementar> listaEventosAntigos) {
		// This clears the current map before replacing it, so any other holder of the old map sees
		// it emptied.
		this.listaEventosAntigos.clear();
		this.listaEventosAntigos = listaEventosAntigos;
	}

}
