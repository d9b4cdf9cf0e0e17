package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.domain.RetencaoGPS;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessadorGuiaGPS {

	private GuiaParams params = null;

	private Timestamp dtIni = null;
	private Timestamp dtFim = null;

	private NativeSql queSomaRAT = null;
	private NativeSql queSENAT = null;

	private CachedRowSetImpl rsIndividuais = null;
	private CachedRowSetImpl rsSESTSENAT = null;

	private CachedRowSetImpl rsCliRetencao = null;

	boolean booDepto = false;
	boolean booTomador = false;
	boolean booComplementar = false;
	boolean booRetencaoDecTerc = false;

	private String uuidTFPRESTMP = null;

	private BigDecimal getDebitoRetencao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef)
				throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		NativeSql sql = null;
		ResultSet rs = null;

		// CODPARC -1 means all partners. Only partners with CODPARC greater than zero are summed.
		// With no rows, SUM is NULL, and the method returns zero.
		final String query = "SELECT SUM(nullvalue(DEBITODECTERC, 0)) AS DEBITODECTERC FROM TFPGPS"
				+ " WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND ((:CODPARC = -1) OR (CODPARC = :CODPARC)) AND CODPARC > 0";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("REFERENCIA", datRef);
			rs = sql.executeQuery();
			if (rs.next()) {
				final BigDecimal debito = rs.getBigDecimal("DEBITODECTERC");
				if (debito != null)
					result = debito;
			}
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

	private void saveOrUpdateRetencao(BigDecimal codParc, BigDecimal nuCompensacao, BigDecimal sequencia, BigDecimal valor, BigDecimal ordem, Timestamp datRef, Timestamp datCompensacao) throws Exception {

		boolean found = false;
		// The cached row set is shared and may be left positioned anywhere by an earlier scan. It
		// is rewound so every lookup searches from the first row.
		if(!rsCliRetencao.isBeforeFirst())
			rsCliRetencao.beforeFirst();

		while(rsCliRetencao.next()) {
			if ((codParc.compareTo(rsCliRetencao.getBigDecimal("CODPARC")) == 0) && (nuCompensacao.compareTo(rsCliRetencao.getBigDecimal("NUCOMPENSACAO")) == 0)) {
				found = true;
				break;
			}
		}

		// On a match, the cursor is still on the found row because of the break, so the update
		// applies to that row.
		if(found) {
			rsCliRetencao.updateBigDecimal("VLRCREDITO", valor);
		} else {
			// A table name is set before inserting into the in-memory CachedRowSet. The row is
			// added to the cache and the cursor then returns to where it was.
			rsCliRetencao.setTableName("DUAL");
			rsCliRetencao.moveToInsertRow();
			rsCliRetencao.updateBigDecimal("CODPARC", codParc);
			rsCliRetencao.updateBigDecimal("VLRCREDITO", valor);
			rsCliRetencao.updateBigDecimal("ORDEM", ordem);
			rsCliRetencao.updateBigDecimal("NUCOMPENSACAO", nuCompensacao);
			rsCliRetencao.updateBigDecimal("SEQUENCIA", sequencia);
			rsCliRetencao.updateTimestamp("REFERENCIA", datRef);
			rsCliRetencao.updateTimestamp("DTCOMPENSACAO", datCompensacao);
			rsCliRetencao.insertRow();
			rsCliRetencao.moveToCurrentRow();
		}
	}

	/**
	 * Essa rotina calcula o valor do contribuinte individual e do SEST/SENAT<br><br>
	 *
	 * @throws Exception
	 */
	private void calculaContribuinteIndividual(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, Timestamp datRef) throws Exception {

		BigDecimal curValor = BigDecimal.ZERO;
		BigDecimal curINSS = BigDecimal.ZERO;

		// -------------------------------
		// Individuais
		// -------------------------------

		NativeSql queIndividual = null;
		ResultSet rsI = null;

		try {

			// The service-taker temporary join is applied only when a UUID is set. In that case
			// the separate employee filter placeholder is emptied, so the join replaces that
			// filter.
			queIndividual = getNativeSql(jdbc,"queIndividual");
			if(StringUtils.isNotEmpty(uuidTFPRESTMP)) {
				StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/"
						, "INNER JOIN TFPRESTMP TMP ON FOL.CODFUNC = TMP.CODFUNC AND FOL.CODEMP = TMP.CODEMP AND TMP.UUID = :UUID"
						, queIndividual.getSqlBuf()
						, true
				);
				StringUtils.replaceString("/* FILTRO FUNCS */"
						, ""
						, queIndividual.getSqlBuf()
						, true
				);
				queIndividual.setNamedParameter("UUID", uuidTFPRESTMP);
			}

			queIndividual = setFiltrosContribuinte(queIndividual);

			queIndividual.setNamedParameter("CODEMP", codEmp);
			queIndividual.setNamedParameter("REFERENCIA", datRef);

			// Department mode takes precedence over service-taker mode. In service-taker mode the
			// query returns one row per employee, which is prorated below. Otherwise a single
			// aggregated row is expected.
			if (booDepto) {
				queIndividual.setNamedParameter("CODDEP", codDep);
				queIndividual.setNamedParameter("DIVMULT", divGrau);
			} else if (booTomador)
				queIndividual.setNamedParameter("CODPARC", codParc);

			MacroTranslator.translate(jdbc.getDialect(), queIndividual.getSqlBuf());
			rsI = queIndividual.executeQuery();

			if (booTomador) {
				while (rsI.next()) {
					final BigDecimal codFunc = rsI.getBigDecimal("CODFUNC");

					final JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					final BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					final BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");

					// Proration by service-taker days: with VALOR_SOMA 3000.00, 30 reference days
					// and 10 service-taker days, 3000.00/30 = 100.0000000000, and 100 x 10 =
					// 1000.00. The division keeps 10 decimals so that rounding to cents happens
					// only once, after the multiplication.
					BigDecimal soma = rsI.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);

					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);

					curValor = curValor.add(soma);
				}
			} else if (rsI.next()) {
				curValor = rsI.getBigDecimal("VALOR_SOMA");
				curINSS = rsI.getBigDecimal("INSS_INDIVIDUAL");
			}
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rsI);
		}

		// These writes go to the current row of the caller's row set, so the caller has to
		// position it before calling.
		rsIndividuais.updateBigDecimal("VALOR", curValor);
		rsIndividuais.updateBigDecimal("VLRINSS", curINSS);

		// -------------------------------
		// SESTSENAT
		// -------------------------------

		curValor = BigDecimal.ZERO;

		queSENAT.setNamedParameter("CODEMP", codEmp);

		if (booDepto) {
			queSENAT.setNamedParameter("CODDEP", codDep);
			queSENAT.setNamedParameter("DIVMULT", divGrau);
		} else if (booTomador)
			queSENAT.setNamedParameter("CODPARC", codParc);

		MacroTranslator.translate(jdbc.getDialect(), queSENAT.getSqlBuf());

		ResultSet rsS = null;

		try {
			rsS = queSENAT.executeQuery();

			if (booTomador) {
				while (rsS.next()) {
					final BigDecimal codFunc = rsS.getBigDecimal("CODFUNC");

					final JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					final BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					final BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");

					// Same per-employee day proration as in the individual contributor block,
					// applied to the SEST/SENAT base.
					BigDecimal soma = rsS.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);

					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);

					curValor = curValor.add(soma);
				}
			} else if (rsS.next())
				curValor = rsS.getBigDecimal("VALOR_SOMA");
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rsS);
		}

		rsSESTSENAT.updateBigDecimal("VALOR", curValor);
	}

	private BigDecimal calcularRAT(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, BigDecimal codParc, int divGrau, Timestamp datRef, String tipRegFis, String strEventos, BigDecimal idAjuste) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		// The event filter is spliced into the shared query text. The event code list is
		// concatenated into the SQL as given, while the adjustment identification is bound as a
		// parameter.
		replaceQuery(queSomaRAT,"/* FILTRO EVENTO */","AND ((FOL.CODEVENTO IN " + strEventos + ") OR (EVE.IDENTIFICACAO = :IDAJUSTEBASE))");

		if (booDepto) {
			queSomaRAT.setNamedParameter("CODDEP", codDep);
			queSomaRAT.setNamedParameter("DIVMULT", divGrau);
		} else if (booTomador)
			queSomaRAT.setNamedParameter("CODPARC", codParc);

		queSomaRAT.setNamedParameter("CODEMP", codEmp);
		queSomaRAT.setNamedParameter("REFERENCIA", datRef);
		queSomaRAT.setNamedParameter("TIPREGFIS", tipRegFis);
		queSomaRAT.setNamedParameter("IDAJUSTEBASE", idAjuste);

		ResultSet rs = null;

		try {
			rs = queSomaRAT.executeQuery();

			if (booTomador) {
				while (rs.next()) {
					final BigDecimal codFunc = rs.getBigDecimal("CODFUNC");

					final JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					final BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					final BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");

					// Same per-employee proration as in the contribution queries. Each employee is
					// rounded to cents before summing, so the total can differ by cents from
					// prorating the sum as a whole.
					BigDecimal soma = rs.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);

					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);

					result = result.add(soma);
				}
			} else if (rs.next())
				result = rs.getBigDecimal("VALOR_SOMA");
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs);
		}

		return result;
	}

	private JsonObject calculaDiasTomador(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codParc, Timestamp datRef) throws Exception {

		JsonObject result = null;

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			final JsonObject func = FolhaUtils.getDadosFunc(codEmp, codFunc);
			final Timestamp datDem = JsonUtils.getTimestamp(func, "DTDEM");
			final Timestamp datAdm = JsonUtils.getTimestamp(func, "DTADM");

			Timestamp datIniRef = datRef;
			Timestamp datFimRef = TimeUtils.getMonthEnd(datRef);

			Timestamp datIni = datIniRef;

			if ((datAdm != null) && (datAdm.compareTo(datIni) > 0) && (datAdm.compareTo(datFimRef) <= 0))
				datIni = datAdm;

			Timestamp datFim = datFimRef;

			if ((datDem != null) && (datDem.compareTo(datIniRef) >= 0) && (datDem.compareTo(datFim) < 0))
				datFim = datDem;

			// Both ends are inclusive, so the count is the difference plus one. A full 30-day
			// month with no admission or dismissal inside it gives 30. Admission moves the start
			// forward only if it falls inside the month, and dismissal moves the end back only if
			// it falls inside the month.
			final BigDecimal diasRef = BigDecimal.valueOf(TimeUtils.getDifference(datIni, datFim) + 1);
			BigDecimal diasTom = BigDecimal.ZERO;

			// Com data de demissão, os períodos de tomador são buscados no mês da demissão.
			if (datDem != null) {
				datIniRef = TimeUtils.getMonthStart(datDem);
				datFimRef = TimeUtils.getMonthEnd(datDem);
			}

			sql = new NativeSql(jdbc);

			// Each period is clipped to the window, so days outside the reference month are not
			// counted. Periods for every CODPARC are returned, and only those matching codParc are
			// summed below.
			sql.appendSql("SELECT CODPARC, CASE WHEN DTINICIO < :DATINI THEN :DATINI ELSE DTINICIO END AS DTINICIO,");
			sql.appendSql(" CASE WHEN (DTFIM > :DATFIM) OR DTFIM IS NULL THEN :DATFIM ELSE DTFIM END AS DTFIM");
			sql.appendSql(" FROM TFPTOM WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICIO <= :DATFIM");
			sql.appendSql(" AND (DTFIM IS NULL OR DTFIM >= :DATINI) ORDER BY 1,2");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIniRef);
			sql.setNamedParameter("DATFIM", datFimRef);

			rs = sql.executeQuery();

			while (rs.next()) {
				final Timestamp dtIni = rs.getTimestamp("DTINICIO");
				final Timestamp dtFim = rs.getTimestamp("DTFIM");
				final BigDecimal dias = BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim)).add(BigDecimal.ONE);
				final BigDecimal parc = rs.getBigDecimal("CODPARC");
				if (codParc.compareTo(parc) == 0)
					diasTom = diasTom.add(dias);
			}

			result = new JsonObject();
			// A zero day count is replaced by 1 so callers can divide by TOTALDIAREF without an
			// ArithmeticException. A zero TOTALDIATOM also becomes 1, which means a worker with no
			// matching service-taker period still gets one day's share and not zero.
			result.addProperty("TOTALDIAREF", diasRef.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : diasRef);
			result.addProperty("TOTALDIATOM", diasTom.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : diasTom);

		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}

		return result;
	}

	private HashMap<String, BigDecimal> manipulaRetencao(JdbcWrapper jdbc, Timestamp datRef, final boolean booCompensa, final BigDecimal codEmp, HashMap<String, BigDecimal> vlrsGPS) throws Exception {

		BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
		BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
		BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");
		BigDecimal curCredito = vlrsGPS.get("CUR_CREDITO");



		// Complementary processing does not touch retention credits, and vlrsGPS is returned
		// unchanged.
		if (!booComplementar) {
			if(!rsCliRetencao.isBeforeFirst()) {
				rsCliRetencao.beforeFirst();
			}

			while(rsCliRetencao.next()) {

				// Only rows with ORDEM 2 are processed. A row with a null ORDEM makes compareTo
				// throw.
				if (BigDecimal.valueOf(-99).compareTo(rsCliRetencao.getBigDecimal("ORDEM")) == 0) {
					// Registros com ORDEM -99 são ignorados
				} else if (BigDecimal.valueOf(2).compareTo(rsCliRetencao.getBigDecimal("ORDEM")) != 0 )  {
					// Somente registros com ORDEM 2 são processados
				} else {

					final BigDecimal codParc = BigDecimalUtil.getValueOrZero(rsCliRetencao.getBigDecimal("CODPARC"));

					curCredito = rsCliRetencao.getBigDecimal("VLRCREDITO");

					// The gross credit is kept in vlrCredito and stored as CREDITO. curCredito is
					// reduced by any thirteenth-salary debit already recorded and is then used for
					// compensation.
					BigDecimal vlrCredito = curCredito;

					boolean booJaCompensado = false;

					final Map<String, Object> params = new HashMap<>();

					final String where = "CODPARC > 0 AND CODEMP=:CODEMP AND CODPARC=:CODPARC AND REFERENCIA=:REFERENCIA ORDER BY REFERENCIA, CODEMP";

					params.put("CODEMP",codEmp );
					params.put("CODPARC",codParc);
					params.put("REFERENCIA", datRef);

					final List<RetencaoGPS> lista = RetencaoGPS.findByCriteria(jdbc, where, params);
					RetencaoGPS rg = null;

					if (lista.size() > 0) {
						rg = lista.get(0);
						if (rg.getNUCOMPENSACAO() != null)
							booJaCompensado = rg.getNUCOMPENSACAO().compareTo(BigDecimal.ZERO) > 0;
						if (rg.getDEBITODECTERC() != null)
							curCredito = curCredito.subtract(rg.getDEBITODECTERC());
					} else {
						rg = new RetencaoGPS(datRef,codEmp,codParc,BigDecimal.ZERO);
						rg.setCREDITO(BigDecimal.ZERO);
						rg.setSALDO(BigDecimal.ZERO);
						rg.setDEBITO(BigDecimal.ZERO);
						rg.setDEBITODECTERC(BigDecimal.ZERO);
						rg.setVLRDIGITADO(BigDecimal.ZERO);
					}

					if (booCompensa) {
						// When the company balance covers the whole credit, the credit is fully
						// used and the balance goes down by it. Otherwise the balance is used up,
						// and the remaining credit is covered by VLR_OUTROS where it exceeds that
						// remainder. If it does not, the debit is the balance plus VLR_OUTROS and
						// VLR_OUTROS is reset to zero.
						if (curCompensaEmp.compareTo(curCredito) >= 0) {
							rg.setSALDO(BigDecimal.ZERO);

							if(booRetencaoDecTerc) {
								rg.setDEBITODECTERC(FolhaUtils.trunc2(curCredito, 2));
							} else {
								rg.setDEBITO(FolhaUtils.trunc2(curCredito, 2));
							}
							curCompensaEmp = curCompensaEmp.subtract(curCredito);
							curVlrCredUtilizado = curVlrCredUtilizado.add(curCredito);
						} else {
							curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);
							rg.setSALDO(curCredito.subtract(curCompensaEmp));
							if (vlrOutros.compareTo(curCredito.subtract(curCompensaEmp)) > 0) {
								rg.setSALDO(BigDecimal.ZERO);
								vlrOutros = vlrOutros.subtract(curCredito.subtract(curCompensaEmp));
								if(booRetencaoDecTerc) {
									rg.setDEBITODECTERC(FolhaUtils.trunc2(curCredito, 2));
								} else {
									rg.setDEBITO(FolhaUtils.trunc2(curCredito, 2));
								}
							} else {
								if(booRetencaoDecTerc) {
									rg.setDEBITODECTERC(FolhaUtils.trunc2(curCompensaEmp.add(vlrOutros), 2));
								} else {
									rg.setDEBITO(FolhaUtils.trunc2(curCompensaEmp.add(vlrOutros), 2));
								}
								vlrOutros = BigDecimal.ZERO;
							}
							curCompensaEmp = BigDecimal.ZERO;
						}
					} else {
						rg.setSALDO(BigDecimal.ZERO);
						if(booRetencaoDecTerc) {
							rg.setDEBITODECTERC(FolhaUtils.trunc2(curCredito, 2));
						} else {
							rg.setDEBITO(FolhaUtils.trunc2(curCredito, 2));
						}
					}

					rg.setCREDITO(FolhaUtils.trunc2(vlrCredito, 2));

					// Records already tied to a compensation number greater than zero are never
					// rewritten. The running totals are still updated.
					if (!booJaCompensado)
						rg.saveOrUpdate(jdbc);
				}
			}

			vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
			vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
			vlrsGPS.put("VLR_OUTROS", vlrOutros);
			vlrsGPS.put("CUR_CREDITO", curCredito);
		}

		return vlrsGPS;
	}

}
