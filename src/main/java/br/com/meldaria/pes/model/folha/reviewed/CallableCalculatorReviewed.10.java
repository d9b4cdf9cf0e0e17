/*
 * Derives payroll figures for one employee, identified by codEmp and codFunc, by running queries
 * through NativeSql on the payroll tables and feeding the results to the formula interpreter as
 * variables. Most helpers follow the same pattern: build one query, bind the employee and its
 * dates, read the first row, and release the statement and result set in a finally block.
 * setMesesProp sets the notice-related month counts MESPROPAP and MESPROPAPFER from the dates held
 * in params. It relies on regraCalculo, params, formulaInterpreter and, on one branch, the
 * prepared quePeriodoAberto and queUltimoPeriodo statements, so these must be assigned before it
 * runs.
 */
package br.com.meldaria.pes.model.folha.reviewed;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.VarBigDecimal;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FeriasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

	private boolean trace = false;

	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Comma-separated numeric link codes that vinculoPossuiFerias compares with the context link;
	 * null or empty means every link has vacations.
	 */
	private String vinculosSemFerias;
	/**
	 * Both start null and are only bound and executed inside setMesesProp, on the
	 * apuraReflexoDataDemissao branch, so they must be prepared before that branch runs.
	 */
	private NativeSql quePeriodoAberto = null;
	private NativeSql queUltimoPeriodo = null;
	/**
	 * Reference bound as REFERENCIA in the second query of getVlrBaseRoe.
	 */
	private Timestamp referencia;
	private RegraCalculoProvider regraCalculo;
	

	private JdbcWrapper jdbc = null;


	private FormulaInterpreterFolha formulaInterpreter;
	private PayrollCalcParams params;
	/**
	 * params carry dates as dd/MM/yyyy strings; this formatter parses them and also formats dtAdm
	 * back into that shape for the DATINI bind.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	

	/**
	 * Elapsed time is current millis minus start_time, for example 1350 - 1000 = 350 ms, which is
	 * both traced and sent to observers.
	 */
	private void computeTime(long start_time) {
		long fim = System.currentTimeMillis();
		trace("[" + codEmp + ":" + codFunc + "] Folha Calculada em: " + (fim - start_time) + " ms");
		notifyObserversTime(fim - start_time);
	}
	

	/**
	 * Returns zero when obterUltimaOcorrencia finds no matching absence. Otherwise the window
	 * ends, exclusively, at the month start of the occurrence date shifted by dataAdd(-1, 2), and
	 * begins 11 units of the same kind earlier. The result is the count of distinct payroll
	 * references inside that window.
	 */
	private BigDecimal preencheVariavelmesesInterAfa(BigDecimal codEmp2, BigDecimal codFunc2, Timestamp datRefCalc2)
			throws Exception {
		BigDecimal totalReferencia = BigDecimal.ZERO;
		Timestamp dataUltimaOcorrencia = obterUltimaOcorrencia(codEmp2, codFunc2, datRefCalc2);
		if (dataUltimaOcorrencia != null) {
			Timestamp obterMesAnterior = TimeUtils.dataAdd(dataUltimaOcorrencia, -1, 2);
			Timestamp fimRef = TimeUtils.getMonthStart(obterMesAnterior);
			Timestamp initRef = TimeUtils.dataAdd(fimRef, -11, 2);
			totalReferencia = obterTotalReferencia(codEmp2, codFunc2, initRef, fimRef);
		}
		return totalReferencia;
	}

	

	/**
	 * Works in two steps on one NativeSql. If TFPROE has no row for the employee in the category
	 * list, it returns zero. Otherwise it sums VLRMOV of this employee's movements in referencia
	 * whose event has IDENTIFICACAO 178. When no movement matches, SUM yields SQL NULL and
	 * getBigDecimal returns null.
	 */
	private BigDecimal getVlrBaseRoe(String codCategESocial) throws Exception {
		BigDecimal vlrBase = BigDecimal.ZERO;
	
		String listCodCateg = codCategESocial;
		boolean possuiRegistroROE = false;
		// Category 701 is widened to a fixed list; any other value is used alone inside the IN
		// clause.
		if ("701".equals(codCategESocial)) {
			listCodCateg = "701, 711, 712, 721, 722, 723, 731, 734, 738, 741";
		}
		
		NativeSql sql = null;
	    ResultSet res = null;

	    try {
	        sql = new NativeSql(jdbc);
	        sql.setReuseStatements(true);
	        sql.appendSql("SELECT * FROM TFPROE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODCATEG IN (");
	        sql.appendSql(listCodCateg);
	        sql.appendSql(")");

	        sql.setNamedParameter("CODEMP", codEmp);
	        sql.setNamedParameter("CODFUNC", codFunc);

	        res = sql.executeQuery();
	        
	        possuiRegistroROE = res.next();
	        if (!possuiRegistroROE) {
	        	return BigDecimal.ZERO;
	        } else {
	        	// Closes the first result and clears the buffer so the same object can run the sum
	        	// query. Only REFERENCIA is bound afresh; CODEMP and CODFUNC stay as bound above.
	        	res.close();
	        	sql.resetSqlBuf();
	        	
	        	sql.appendSql("SELECT SUM(MOV.VLRMOV) AS VLRBASE FROM TFPMOV MOV ");
	        	sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = MOV.CODEVENTO ");
	        	sql.appendSql("WHERE MOV.CODEMP = :CODEMP AND MOV.CODFUNC = :CODFUNC ");
	        	sql.appendSql("AND MOV.REFERENCIA = :REFERENCIA AND EVE.IDENTIFICACAO = 178");

	        	sql.setNamedParameter("REFERENCIA", referencia);
	        	res = sql.executeQuery();
	        	if (res.next()) {
	        		vlrBase = res.getBigDecimal("VLRBASE");
	        	}
	        }
		} catch (Exception e) {
			// Prints the trace and rethrows the same exception, so callers still see the failure.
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
	 * Counts distinct TFPBSU references in the half-open range initRef <= REFERENCIA < fimRef.
	 * Returns zero when no row comes back. Any failure is registered under PES_E01441 and rethrown
	 * as an SQLException.
	 */
	BigDecimal obterTotalReferencia(BigDecimal codEmpresa, BigDecimal codFuncionario, final Timestamp initRef,
			final Timestamp fimRef) throws SQLException {

		BigDecimal totalRef = BigDecimal.ZERO;

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT count(DISTINCT fol.referencia) AS TOTAL FROM TFPBSU fol " + " WHERE fol.CODEMP = :CODEMP "
					+ " AND fol.CODFUNC = :CODFUNC " + " AND fol.REFERENCIA >= :INIREF" + " AND fol.REFERENCIA < :FIMREF ");
			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("INIREF", initRef);
			sql.setNamedParameter("FIMREF", fimRef);

			rs = sql.executeQuery();

			if (rs.next()) {
				totalRef = rs.getBigDecimal("TOTAL");
			}
			
		} catch (Exception e) {
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01441", new SQLException(e.getMessage(), e));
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

		return totalRef;
	}

	/**
	 * Returns the start date of the earliest absence, ordered by DTINICOCOR, whose history motive
	 * is in the listed codes and that touches the window from dtReferencia to
	 * dataAdd(dtReferencia, 1, 2). An absence qualifies if it starts in the window, ends in it, or
	 * spans dtReferencia up to its planned return. Returns null when none match, and failures are
	 * registered under PES_E01442.
	 */
	Timestamp obterUltimaOcorrencia(BigDecimal codEmpresa, BigDecimal codFuncionario, Timestamp dtReferencia) throws SQLException {

		NativeSql sql = null;
		ResultSet rs = null;
		Timestamp dtInitOcorrencia = null;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT oco.DTINICOCOR FROM TFPOCO oco "
					+ " LEFT JOIN TFPHIS his ON oco.CODHISTOCOR = his.CODHISTOCOR "
					+ " WHERE oco.CODEMP = :CODEMP AND oco.CODFUNC = :CODFUNC " + " AND his.CODMOTAFAST IN (01,03,17,18,19,20,33,35) "
					+ " AND ((oco.DTINICOCOR >= :REFERENCIA AND oco.DTINICOCOR < :FIMREFERENCIA) "
					+ " OR (oco.DTFINALOCOR >= :REFERENCIA AND oco.DTFINALOCOR < :FIMREFERENCIA) "
					+ " OR (:REFERENCIA >= oco.DTINICOCOR AND :REFERENCIA <= oco.DTPREVRET)) "
					+ "ORDER BY oco.DTINICOCOR ");
			Timestamp dtFimRef = TimeUtils.dataAdd(dtReferencia, 1, 2);
			sql.setNamedParameter("CODEMP", codEmpresa);
			sql.setNamedParameter("CODFUNC", codFuncionario);
			sql.setNamedParameter("REFERENCIA", dtReferencia);
			sql.setNamedParameter("FIMREFERENCIA", dtFimRef);

			rs = sql.executeQuery();

			if (rs.next()) {
				
				dtInitOcorrencia = rs.getTimestamp("DTINICOCOR");
			}
			
		} catch (Exception e) {
			throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01442", new SQLException(e.getMessage(), e));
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
	 * Returns true when any TFPFER vacation, covering DTSAIDA through DTSAIDA + NUMDIASFER - 1
	 * inclusive, overlaps the requested span. For example, a start on the 10th with diasFer 5
	 * gives an end on the 14th. A null dtIniFerias returns false without querying. Uses the
	 * context JdbcWrapper rather than the jdbc field.
	 */
	private boolean funcionarioDeFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniFerias, int diasFer) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		boolean temFerias = false;

		try {

			if (dtIniFerias != null) {

				Timestamp dtFimFerias = TimeUtils.dataAddDay(dtIniFerias, diasFer - 1);
				sql = new NativeSql(ContextoFolha.get().getJdbc());
				sql.appendSql("SELECT 1 FROM TFPFER  ");
				sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");

				// The four OR terms test, inclusively, whether either end of one span lies inside
				// the other. Oracle adds days to a date by plain arithmetic, while the other
				// dialect uses DATEADD.
				if (ContextoFolha.get().getJdbc().isOracle()) {

					sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
					sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql("OR DTSAIDA + NUMDIASFER - 1 >= :DTINIFERIAS AND DTSAIDA + NUMDIASFER - 1 <= :DTFIMFERIAS)");

				} else {

					sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
					sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
					sql.appendSql("OR DATEADD(DD, NUMDIASFER - 1, DTSAIDA) >= :DTINIFERIAS AND DATEADD(DD, NUMDIASFER - 1, DTSAIDA) <= :DTFIMFERIAS)");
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
	 * True only when at least one occurrence starts exactly on ref and is flagged REAJUSTECCT =
	 * 'S'; it runs on the connection passed in.
	 */
	private boolean hasReajusteCCT(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {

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

			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					res = true;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return res;
	}

	/**
	 * Runs setFaltasProVen first, then the vacation helper, which writes into faltasVen and
	 * faltasPro, and finally setMesesProp, which sets the MESPROPAP and MESPROPAPFER variables.
	 */
	private void preencheVariaveisAvisoPrevio(Timestamp dtAdm, BigDecimal diasFerias, Timestamp dtDem, String tempoParcial) throws Exception {

		setFaltasProVen(dtAdm, diasFerias);
		// Preencher os meses proporcionais
		VarBigDecimal faltasPro = new VarBigDecimal();
		VarBigDecimal faltasVen = new VarBigDecimal();
		FeriasHelper fHelper = ContextoFolha.get().getFeriasHelper();
		fHelper.feriasComFaltas(FolhaUtils.getDiasFerias(codEmp, codFunc).intValue(), 0, 0, dtAdm, dtDem, faltasVen, faltasPro, tempoParcial, false);

		setMesesProp(dtAdm);

	}

	/**
	 * Returns false only when an entry equals the context link under compareTo, so 5 and 5.0
	 * match. Entries must be bare numbers, because a blank or padded entry makes new BigDecimal
	 * throw NumberFormatException.
	 */
	private boolean vinculoPossuiFerias() throws Exception {
		if (vinculosSemFerias == null) {
			return true;
		}
		if (vinculosSemFerias.length() == 0) {
			return true;
		}
		String[] vinculos = vinculosSemFerias.split(",");
		for (int i = 0; i < vinculos.length; i++) {
			BigDecimal vinc = new BigDecimal(vinculos[i]);
			if (vinc.compareTo(ContextoFolha.get().getVinculo()) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two paths. When apuraReflexoDataDemissao holds, months are counted from the notice span and,
	 * when the rule asks for it, recounted against the acquisition period. Otherwise a fixed band
	 * of notice days is used. Both paths then set MESPROPAPFER, reduced on the first path by
	 * vacation months already taken.
	 */
	private void setMesesProp(Timestamp dtAdm) throws Exception {
		int mesesDireito = 0;
		int mesesProporcionais = 0;
		// a demissão foi evento que alterou o aviso prévio, ocorrendo reflexo
		// no aviso.
		if (regraCalculo.apuraReflexoDataDemissao()) {
			Timestamp datInicioAviso = null;
			Timestamp datFimAviso = null;
			datInicioAviso = new Timestamp(sdf.parse(params.getDataAvisoPrev()).getTime());
			// Tipo 1 takes the indemnified day count; any other tipo takes nDiasAvisoP.
			int numDias = params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(1)) == 0 ? params.getNDiasAvisoInd().intValue()
					: params.getnDiasAvisoP().intValue();
			// A zero or negative day count makes the notice end on its start date.
			datFimAviso = numDias > 0 ? TimeUtils.dataAddDay(datInicioAviso, numDias - 1) : datInicioAviso;
			// armazena a data fim real do aviso prévio, pois datFimAviso é
			// ajustada a seguir
			Timestamp datFimAvisoReal = datFimAviso;
			// A start after the 14th moves to the first day of the next month, and an end before
			// the 15th moves back to its month start, so partial months are counted only when they
			// reach the 15-day threshold.
			if (TimeUtils.getDay(datInicioAviso) > 14) {
				datInicioAviso = TimeUtils.dataAddDay(TimeUtils.getMonthEnd(datInicioAviso), 1);
			}
			if (TimeUtils.getDay(datFimAviso) < 15) {
				datFimAviso = TimeUtils.getMonthStart(datFimAviso);
			}
			if (datInicioAviso.before(datFimAviso)) {
				if (TimeUtils.getDifference(datInicioAviso, TimeUtils.getMonthEnd(datInicioAviso)) >= 14) {
					mesesDireito++;
				}
				if (TimeUtils.getDifference(TimeUtils.getMonthStart(datFimAviso), datFimAviso) >= 14
						&& !TimeUtils.getMonthStart(datInicioAviso).equals(TimeUtils.getMonthStart(datFimAviso))) {
					mesesDireito++;
				}
				int diferencaEmMeses = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getMonthStart(datInicioAviso),
						TimeUtils.getMonthStart(datFimAviso));
				if (diferencaEmMeses > 1) {
					mesesDireito += (diferencaEmMeses - 1);
				}
			}
			int diasDescumprimento = params.getDiasDescumprimento().intValue();
			// With tipo 1 and at least 15 days of noncompliance, the count comes from those days
			// instead. For example, 20 days gives 1, and 50 days gives 50/30 = 1, plus 1 because
			// 50 % 30 = 20 >= 15, which is 2.
			if (params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(1)) == 0 && diasDescumprimento >= 15) {
				int mesProp = 1;
				if (diasDescumprimento >= 30) {
					mesProp = (diasDescumprimento / 30) + ((diasDescumprimento % 30 >= 15) ? 1 : 0);
				}
				formulaInterpreter.setVariable("MESPROPAP", mesProp);
			} else {
				formulaInterpreter.setVariable("MESPROPAP", mesesDireito);
			}
			ResultSet rSet = null;
			try {
				Timestamp dataIniAqui = null;
				Timestamp dataFimAqui = null;
				Timestamp auxData = null;
				Timestamp dtDemis = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
				boolean hasResult = true;
				// Posiciona no período aquisitivo aberto ou, se não houver, no último
				quePeriodoAberto.setNamedParameter("CODEMP", codEmp);
				quePeriodoAberto.setNamedParameter("CODFUNC", codFunc);
				quePeriodoAberto.setNamedParameter("DATINI", sdf.format(new java.util.Date(dtAdm.getTime())));
				quePeriodoAberto.setNamedParameter("DATFIM", params.getDataDemis());
				rSet = quePeriodoAberto.executeQuery();
				// With no open period, it falls back to queUltimoPeriodo, which is bound only by
				// CODFUNC. If that also returns nothing, hasResult stays false and mesesDireito
				// keeps the notice-based count.
				if (!rSet.next()) {
					rSet.close();
					rSet = null;
					queUltimoPeriodo.setNamedParameter("CODFUNC", codFunc);
					rSet = queUltimoPeriodo.executeQuery();
					if (!rSet.next()) {
						hasResult = false;
					}
				}
				if (regraCalculo.consideraReflexoFeriasPerAquisitivo()) {
					// Obtem as datas do período aquisitivo
					if (hasResult) {
						// Identifica o período aquisitivo correspondente à data
						// de demissão
						dataIniAqui = rSet.getTimestamp("DTINIAQUI");
						dataFimAqui = rSet.getTimestamp("DTFINAQUI");
						// auxData is derived from dataFimAqui as one somaData step back plus one
						// day; the loops below move the two values together.
						auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
						// A dismissal after the period end shifts the whole period forward by
						// dataAdd(1, 1) before searching.
						if (dtDemis.after(dataFimAqui)) {
							dataIniAqui = TimeUtils.dataAdd(dataIniAqui, 1, 1);
							dataFimAqui = TimeUtils.dataAdd(dataFimAqui, 1, 1);
							auxData = TimeUtils.dataAdd(auxData, 1, 1);
						}
						if (dtDemis.before(dataFimAqui)) {
							// Steps dataFimAqui back until dtDemis falls between auxData and
							// dataFimAqui, or until the end's month start is no longer after the
							// period start, which bounds the loop.
							while (TimeUtils.getMonthStart(dataFimAqui).after(dataIniAqui) && (dtDemis.compareTo(auxData) < 0 || dtDemis.compareTo(dataFimAqui) > 0)) {
								dataFimAqui = BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0);
								auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
							}
						}
						boolean considerouMesRescisao = false;
						// If the dismissal lies at least 15 days past auxData, the rescission
						// month is treated as already counted and the walk starts one step later.
						if (dtDemis.compareTo(auxData) >= 0 && TimeUtils.getDifference(dtDemis, auxData) >= 15) {
							auxData = BibliotecaFolha.somaData(auxData, 0, 1, 0);
							considerouMesRescisao = true;
						}
						// The count restarts here. Each step past dtDemis up to the real notice
						// end adds one when at least 15 days remain, and the first such step also
						// adds the rescission slice once if it spans 15 or more days.
						mesesDireito = 0;
						while (datFimAvisoReal.compareTo(auxData) > 0) {
							if (auxData.after(dtDemis)) {
								if (!considerouMesRescisao) {
									considerouMesRescisao = true;
									if ((TimeUtils.getDifference(auxData, dtDemis) + 1) >= 15) {
										mesesDireito++;
									}
								}
								if ((TimeUtils.getDifference(datFimAvisoReal, auxData) + 1) >= 15) {
									mesesDireito++;
								}
							}
							auxData = BibliotecaFolha.somaData(auxData, 0, 1, 0);
						}
					}
					// Closed here and set to null so the finally block does not close it a second
					// time.
					if (rSet != null) {
						JdbcUtils.closeResultSet(rSet);
						rSet = null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
			}
		} else {
			// Tipo 1 with more than 30 days of nDiasAvisoP uses the indemnified days. The bands
			// are below 45 → 1, below 75 → 2, otherwise 3, so for example 60 days gives 2.
			BigDecimal diasAviso = params.getTipoAvisoPrev().compareTo(BigDecimal.ONE) == 0
					&& params.getnDiasAvisoP().compareTo(BigDecimal.valueOf(30)) > 0 ? params.getNDiasAvisoInd() : params.getnDiasAvisoP();
			if (diasAviso.compareTo(BigDecimal.valueOf(45)) < 0) {
				mesesProporcionais = 1;
			} else if (diasAviso.compareTo(BigDecimal.valueOf(75)) < 0) {
				mesesProporcionais = 2;
			} else {
				mesesProporcionais = 3;
			}
		}
		NativeSql sqlFerGoz = null;
		ResultSet res = null;
		int mesesFerGozada = 0;
		try {

			sqlFerGoz = BibliotecaFolha.buildSQL("sql/queDtIniAquiPeriodo.sql");
			sqlFerGoz.setNamedParameter("CODEMP", codEmp);
			sqlFerGoz.setNamedParameter("CODFUNC", codFunc);
			sqlFerGoz.setNamedParameter("DTDEM", params.getDataDemis());
			res = sqlFerGoz.executeQuery();

			Timestamp dtSaida = null;
			Timestamp dtFinAqui = null;

			if (res.next()) {

				// Only the first row is read; with no row, dtSaida stays null and mesesFerGozada
				// stays zero.
				mesesFerGozada = BibliotecaFolha.getMesesFeriasGozadas(codEmp, codFunc, res.getTimestamp("DTINIAQUI"));
				dtSaida = res.getTimestamp("DTSAIDA");
				dtFinAqui = res.getTimestamp("DTFINAQUI");
			}

			if (regraCalculo.apuraReflexoDataDemissao()) {

				// Vacation months already taken are subtracted only when there is no exit date or
				// the exit falls on or after the period end. The result is floored at zero, so 2 -
				// 3 gives 0.
				if (dtSaida == null || (dtSaida != null && (dtSaida.after(dtFinAqui) || dtSaida.compareTo(dtFinAqui) == 0))) {
					mesesDireito = mesesDireito - mesesFerGozada;
				}
				if (mesesDireito < 0) {
					mesesDireito = 0;
				}
				formulaInterpreter.setVariable("MESPROPAPFER", mesesDireito);
			} else {
				// On this path the same band value feeds both variables, whereas the other path
				// set MESPROPAP earlier.
				formulaInterpreter.setVariable("MESPROPAP", mesesProporcionais);
				formulaInterpreter.setVariable("MESPROPAPFER", mesesProporcionais);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {

			if (sqlFerGoz != null) {
				NativeSql.releaseResources(sqlFerGoz);
				sqlFerGoz = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

	}

}
