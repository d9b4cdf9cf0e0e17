/*
 * Computes figures for one employee's termination or leave payroll: the length of a job-stability
 * period read from occurrence records, the vacation days due, whether intermittent-work
 * convocations for a month are already calculated, and a percentage applied to rescission events.
 * The helpers share state held in fields: `jdbc` runs the queries, `params` supplies the
 * percentage and the collective-vacation period end, `formulaInterpreter` receives a flag, and
 * `ctx` accumulates event bases. These fields must be assigned before any helper runs, because
 * none of the helpers below set them.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.domain.EventoFolhaComplementar;
import br.com.meldaria.pes.model.folha.domain.FuncionarioCalculo;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private Timestamp iniFerias;
	private ContextoFolha ctx;
	/**
	 * Event map with room for 30 entries; `setListaEventosAntigos` replaces it.
	 */
	private HashMap<String, EventoFolhaComplementar> listaEventosAntigos = new HashMap<String, EventoFolhaComplementar>(30);

	private JdbcWrapper jdbc = null;
	private FormulaInterpreterFolha formulaInterpreter;
	private PayrollCalcParams params;

	/**
	 * Formats the stability end date as day/month/year in the JSON result.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Returns an empty JSON object when no occurrence row matches. It holds only `fimEstabilidade`
	 * when the end is not after the dismissal date, and adds day and month counts when it is.
	 */
	private JsonObject getDadosEstabilidade(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataDesligamento, Integer codHistoricoEstabilidade) throws Exception {
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		String nulo = null;
		try {
			// Calcula data final de estabilidade
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT\n");
			sql.appendSql("OCO.CODEMP, OCO.CODFUNC, OCO.CODHISTOCOR, OCO.DTINICOCOR,\n");
			sql.appendSql("OCO.DTFINALOCOR, OCO.DESCROCOR, OCO.RECORRENTE,\n");

			// First branch: for occurrences whose history grants indemnifiable stability, an
			// open-ended occurrence ends on the dismissal date. Otherwise the history's months are
			// added to the occurrence end, or to the dismissal date when the occurrence runs past
			// dismissal and has months. Example: dismissal 10/03, end 20/04, 5 months gives 10/08.
			sql.appendSql("CASE WHEN OCO.DTFINALOCOR IS NULL THEN :DATINIESTAB ELSE\n");
			// On SQL Server the date function is called with a schema prefix; other dialects call
			// it bare.
			sql.appendSql(" " + (jdbc.isSQLServer() ? "MELDARIA." : "") + "SNK_DATE_ADD(CASE WHEN (OCO.DTFINALOCOR > :DATINIESTAB) AND (nullvalue(HIS.QTDMESESESTAB, 0) > 0)\n");
			sql.appendSql(" THEN :DATINIESTAB ELSE OCO.DTFINALOCOR END,'MM', nullvalue(HIS.QTDMESESESTAB, 0)) END AS DATA_FIMESTAB,\n");

			sql.appendSql(" nullvalue(HIS.QTDMESESESTAB, 0) AS QTDMESESESTAB\n");
			sql.appendSql("FROM TFPOCO OCO, TFPHIS HIS\n");
			sql.appendSql("WHERE OCO.CODEMP=:CODEMP\n");
			sql.appendSql("AND OCO.CODFUNC = :CODFUNC\n");
			sql.appendSql("AND ((OCO.DTFINALOCOR IS NULL) OR\n");
			sql.appendSql(" " + (jdbc.isSQLServer() ? "MELDARIA." : "") + "SNK_DATE_ADD(OCO.DTFINALOCOR,'MM', nullvalue(HIS.QTDMESESESTAB, 0)) > :DATINIESTAB)\n");
			sql.appendSql("AND HIS.CODHISTOCOR = OCO.CODHISTOCOR\n");
			sql.appendSql("AND HIS.INDENIZAESTAB = 'S'\n");
			// Second branch: the occurrence of the given history code with the latest start that
			// covers the dismissal date, using its own end and zero months.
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
			// Descending order puts the latest stability end first, and only that row is read.
			sql.appendSql(" ORDER BY DATA_FIMESTAB DESC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINIESTAB", dataDesligamento);
			sql.setNamedParameter("CODHISTOCOR", codHistoricoEstabilidade);
			// Adapts the SQL buffer to the connection's dialect before it is executed.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			rs = sql.executeQuery();
			if (rs.next()) {
				Timestamp fimEstabilidade = rs.getTimestamp("DATA_FIMESTAB");
				// A null end date is written as a JSON null rather than omitting the key.
				result.addProperty("fimEstabilidade", fimEstabilidade != null ? sdf.format(fimEstabilidade) : nulo);
				int ultimoDiaMes = 0;
				int diasEstabilidade = 0;
				int diasEstabMesRescisao = 0;
				// Verifica se o fim da estabilidade é futuro
				if (fimEstabilidade != null && fimEstabilidade.after(dataDesligamento)) {
					/***
					 * Entende-se como mês de estabilidade todo mes que a data de desligamento seja
					 * anterior à fim da estabilidade, sendo assim, mes trabalhados (enquanto
					 * empregado) que forem > 14 dias sera integral, < 15dias nao sera mes devido.
					 ***/
					// Calcula quantidade de meses de estabilidade
					int mesesEstabilidade = FolhaDateUtils.getDifferenceInMonths(dataDesligamento, fimEstabilidade) - 2;
					// The month difference minus 2 can go negative when the dates are close, so it
					// is clamped to zero.
					if (mesesEstabilidade < 0)
						mesesEstabilidade = 0;
					// Calcula quantidade de dias de estabilidade
					if (TimeUtils.getMonthStart(dataDesligamento).before(TimeUtils.getMonthStart(fimEstabilidade))) {
						// When the end falls in a later month, the days in that final month are
						// its day number.
						diasEstabilidade = TimeUtils.getDay(fimEstabilidade);
						ultimoDiaMes = buscaUltimoDia(true, TimeUtils.getMonth(fimEstabilidade), TimeUtils.getYear(fimEstabilidade));
						// A day past the value returned for that month drops the partial days and
						// counts a whole month instead.
						if (diasEstabilidade > ultimoDiaMes) {
							diasEstabilidade = 0;
							mesesEstabilidade++;
						}
					} else {
						// Same-month case: the end day stands in for the month's last day, so the
						// remainder below measures dismissal-to-end days.
						ultimoDiaMes = TimeUtils.getDay(fimEstabilidade);
					}
					// Following the rule above, 15 or more days in the final month count as a full
					// month.
					if (diasEstabilidade >= 15) {
						mesesEstabilidade++;
					}
					// Calcula meses / dias de estabilidade dentro do mês da rescisão
					int diaDesligamento = TimeUtils.getDay(dataDesligamento);
					// Example, same month: dismissal on the 5th and end on the 20th give 20 - 5 =
					// 15 days.
					diasEstabMesRescisao = ultimoDiaMes - diaDesligamento;
					int mesesDirEstabilidade = mesesEstabilidade;
					// With that example, the 5th is before the 15th and 5 + 15 = 20 ≥ 15, so the
					// right-to-stability months get one extra.
					if (diaDesligamento < 15) {
						if (diaDesligamento + diasEstabMesRescisao >= 15) {
							mesesDirEstabilidade++;
						}
					}
					// Total days are the final-month days plus the days remaining in the dismissal
					// month.
					diasEstabilidade += diasEstabMesRescisao;
					result.addProperty("diasEstabilidade", diasEstabilidade);
					result.addProperty("mesesEstabilidade", mesesEstabilidade);
					result.addProperty("mesesDirEstabilidade", mesesDirEstabilidade);
				}
			}
		} finally {
			// Closes the result set and releases the statement even when the query or the
			// arithmetic throws.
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
	 * Builds entitled vacation days from three figures taken as of the day before the vacation
	 * starts: proportional months, the expired-period count and days already taken. Negative
	 * totals become zero.
	 */
	private BigDecimal getDiasFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef, Timestamp datAdm, Timestamp datIniFerias, Timestamp datFimFerCol, BigDecimal numDiasFer, BigDecimal faltPer, boolean ferCol, boolean mantemPerAqui, String tempoParcial) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		BigDecimal diasFeriasDireito = BigDecimal.ZERO;
		BigDecimal qtdAnos = BigDecimal.valueOf(BibliotecaFolha.calculaQtdAnos(datAdm, datIniFerias));
		BigDecimal diasFer = FolhaUtils.getDiasFerias(codEmp, codFunc);
		BigDecimal ferPro = BigDecimal.valueOf(BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(datIniFerias, -1), 2, 0, "RP", false));
		BigDecimal ferVen = BibliotecaFolha.fFerVen(codEmp, codFunc, TimeUtils.dataAddDay(datIniFerias, -1), false);
		BigDecimal diasFeriasGozadas = BigDecimal.valueOf(BibliotecaFolha.ferProGoz(codEmp, codFunc, TimeUtils.dataAddDay(datIniFerias, -1)));
		// Marks an employee with zero whole years of service who still has an expired period
		// reported.
		boolean booFerVencMenosUmAno = qtdAnos.compareTo(BigDecimal.ZERO) == 0 && ferVen.compareTo(BigDecimal.ZERO) > 0;

		if (booFerVencMenosUmAno) {
			ferVen = BigDecimal.ZERO;
			// For collective vacation without a day count, days run from the start to the planned
			// period end, inclusive. Example: 20/12 to 31/12 gives 11 + 1 = 12.
			if (ferCol && numDiasFer == null) {
				int val = TimeUtils.getDifference(datIniFerias, TimeUtils.toTimestamp(params.getPerPrevFim())) + 1;
				numDiasFer = BigDecimal.valueOf(val);
			}
			// Example: 30 yearly days and 6 proportional months add 6 × 2.5 = 15 days to the
			// count.
			diasFeriasDireito = numDiasFer.add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)));
		}
		// Any expired period is reduced to exactly one full period, and proportional months are
		// discarded.
		if (ferVen.compareTo(BigDecimal.ZERO) > 0) {
			ferPro = BigDecimal.ZERO;
			ferVen = BigDecimal.ONE;
		}
		if (!booFerVencMenosUmAno) {
			if (ferCol) {
				// Example: one expired period of 30 days with 10 already taken gives 30 - 10 = 20.
				diasFeriasDireito = ((ferVen.multiply(diasFer)).add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)).subtract(diasFeriasGozadas)));
				// The yearly base is raised to the computed total when that total exceeds it,
				// before `fDiasFer` uses it below.
				if (diasFeriasDireito.compareTo(diasFer) > 0) {
					diasFer = diasFeriasDireito;
				}	
			} else {
				diasFeriasDireito = ((ferVen.multiply(diasFer)).add(ferPro.multiply(diasFer.divide(BigDecimal.valueOf(12), MathContext.DECIMAL128)).subtract(diasFeriasGozadas)));
			}
		}
		if (diasFeriasDireito.compareTo(BigDecimal.ZERO) < 0) {
			diasFeriasDireito = BigDecimal.ZERO;
		}
		if (ferCol) {
			// With absences in the period during collective vacation, the days are recomputed by
			// `fDiasFer`, and days already taken are subtracted from that result.
			if (faltPer != null && faltPer.compareTo(BigDecimal.ZERO) > 0) {
				diasFeriasDireito = BigDecimal.valueOf(BibliotecaFolha.fDiasFer(diasFeriasDireito.intValue(), diasFer.intValue(), faltPer.intValue()));
				diasFeriasDireito = diasFeriasDireito.subtract(diasFeriasGozadas);
			}
		}
		result = diasFeriasDireito;
		return result;
	}
	
	/**
	 * Counts convocation periods overlapping the reference month that lack a normal-payroll base
	 * row for that reference. The result is true only when that count is zero.
	 */
	private boolean hasConvocacoesCalculadas(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao) throws Exception {
	    NativeSql sql = null;
        ResultSet res = null;
        boolean convocacoesCalculadas = false;
        try {
            sql = new NativeSql(jdbc);
            // The overlap test uses the reference date as start and its month end as finish.
            final Timestamp fimRef = TimeUtils.getMonthEnd(datRef);
            sql.appendSql(" SELECT COUNT(1) QTD_REF_SEM_CALC ");
            sql.appendSql(" FROM TFPFCTI ");
            sql.appendSql(" 	WHERE CODEMP = :CODEMP ");
            sql.appendSql(" 	AND CODFUNC = :CODFUNC ");
            sql.appendSql(" 	AND DTINICIO <= :DATFIM ");
            sql.appendSql(" 	AND DTFIM >= :DATINI ");
            // A convocation code of 0 selects every convocation of the employee.
            sql.appendSql(" 	AND (CODCONV = :CODCONV OR :CODCONV=0) ");
            sql.appendSql(" AND NOT EXISTS ");
            sql.appendSql("		(SELECT 1 FROM TFPBSU ");
            sql.appendSql("			WHERE CODEMP = :CODEMP ");
            sql.appendSql("			AND CODFUNC = :CODFUNC ");
            sql.appendSql(" 		AND TIPFOLHA = 'N' ");
            sql.appendSql(" 		AND CODCONV = TFPFCTI.CODCONV ");
            sql.appendSql(" 		AND REFERENCIA = :DTREFERENCIA) ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATINI", datRef);
            sql.setNamedParameter("DTREFERENCIA", datRef);
            sql.setNamedParameter("DATFIM", fimRef);
            sql.setNamedParameter("CODCONV", codConvocacao);
            res = sql.executeQuery();
            if (res.next()) {
            	 // When no row is returned, the result stays false.
            	 convocacoesCalculadas = BigDecimal.ZERO.compareTo(res.getBigDecimal("QTD_REF_SEM_CALC")) == 0;
            }
            // Publishes the outcome to formulas as "S" or "N" on every successful query.
            formulaInterpreter.setVariable("FOLHAINTERMITENTECALC", convocacoesCalculadas ? "S" : "N");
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
        return convocacoesCalculadas;
	}

	/**
	 * Clearing first empties the previously supplied map itself, because maps are held by
	 * reference and the new map is stored without copying.
	 */
	public void setListaEventosAntigos(HashMap<String, EventoFolhaComplementar> listaEventosAntigos) {
		this.listaEventosAntigos.clear();
		this.listaEventosAntigos = listaEventosAntigos;
	}
	
	/**
	 * True only when admission falls strictly after `ref` and before the first day after `ref`'s
	 * month end. Example: with `ref` at 01/05 00:00, an admission on 10/05 is true.
	 */
	private boolean admitidoNaReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {
		boolean admitidoRef = false;
		try {
			FuncionarioCalculo func = FolhaUtils.getFuncionario(codEmp, codFunc);
			if (func == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01444", new Exception("Funcionário não possui data de admissão"));
			}
			Timestamp dtadm = func.getDtADM();
			admitidoRef = (dtadm.after(ref) && dtadm.before(TimeUtils.dataAddDay(TimeUtils.getMonthEnd(ref), 1)));
		} catch (Exception e) {
			// Any failure, including a missing employee, is printed and yields false.
			e.printStackTrace();
		}
		return admitidoRef;
	}
	
	/**
	 * The rescission-event adjustment applies only when a percentage was supplied.
	 */
	private boolean temPercentualDeReajusteDosEvtsRecisao() {
		return params.getPercRjsEvtsComp() != null;
	}
	
	private void aplicaPercentualNosEvtsRecisaoNaMesmaRefERecompoeBase(Payroll folha) throws Exception {
		List<PayrollItem> eventos = CalculoHelper.findEventosFolhaRescisaoNaReferencia(codEmp, codFunc, folha.getRefRescisao());
		for (PayrollItem evt : eventos) {
			// Example: a value of 1000 with type -1 becomes -1000, and at 10% ends as -100.
			BigDecimal vlrAcum = (evt.getTipoEve() == -1) ? evt.getValEve().multiply(BigDecimal.valueOf(-1)) : evt.getValEve();
			// Dividing by 100 always terminates, so the exact `BigDecimal` division does not
			// throw.
			vlrAcum = vlrAcum.multiply(params.getPercRjsEvtsComp().divide(BigDecimal.valueOf(100L)));
			evt.setValEve(vlrAcum);
			folha.addEvento(evt);
			// The net-base flag is true unless the event says "N", so a null counts as true. The
			// scaled value goes into every base the event feeds.
			ctx.acumulaNasBasesDoEvento(evt.getCodEve().intValue(), vlrAcum, ("N".equals(evt.getBaseLiquido()) ? false : true), evt.getIncSobreMedias());
		}
	}
}
