package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ProcessadorGuiaGPS {

	private String strBasIap = "(-1)";
	private NativeSql queVlrINSS = null;
	private CachedRowSetImpl rsVarsDinamicas = null;
	boolean booDepto = false;
	boolean booTomador = false;
	boolean booTruncaInss = false;
	boolean temProcesso = false;
	BigDecimal codRegFis = null;
	BigDecimal taxaGRPS = BigDecimal.ZERO;
	BigDecimal salMinVigente = BigDecimal.ZERO;

	private JsonObject dadosINSSEmpresa(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, BigDecimal idAjuste, String tipRegFis, String excecaoRegFis, Timestamp datRef) throws Exception {
		BigDecimal inssEmpresa = BigDecimal.ZERO;
		BigDecimal vlrTerceiros = BigDecimal.ZERO;
		BigDecimal vlrSeguro = BigDecimal.ZERO;
		BigDecimal inssEmpresaIsento = BigDecimal.ZERO;
		BigDecimal vlrIsento = BigDecimal.ZERO;
		BigDecimal vlrTerIsento = BigDecimal.ZERO;
		BigDecimal vlrBaseTerIsento = BigDecimal.ZERO;
		BigDecimal vlrSeguroIsento = BigDecimal.ZERO;
		JsonObject result = new JsonObject();
		ResultSet rs = null;
		try {
			// Eventos a serem considerados
			replaceQuery(queVlrINSS, "/* FILTRO EVENTO */", "AND ((FOL.CODEVENTO IN " + strBasIap + ") OR (EVE.IDENTIFICACAO = :IDAJUSTEBASE))");
			// Trata parâmetro do departamento
			if (booDepto) {
				queVlrINSS.setNamedParameter("CODDEP", codDep);
				queVlrINSS.setNamedParameter("DIVMULT", divGrau);
			} else if (booTomador) {
				queVlrINSS.setNamedParameter("CODPARC", codParc);
			}
			queVlrINSS.setNamedParameter("CODEMP", codEmp);
			queVlrINSS.setNamedParameter("REFERENCIA", datRef);
			queVlrINSS.setNamedParameter("IDAJUSTEBASE", idAjuste);
			queVlrINSS.setNamedParameter("TIPREGFIS", tipRegFis);
			queVlrINSS.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
			rs = queVlrINSS.executeQuery();
			// Without a taker, the query is expected to return a single aggregated row; with a
			// taker, it returns one row per worker (CODFUNC), and each row is prorated and summed.
			if (!booTomador) {
				// Garante que estamos em uma linha válida do ResultSet
				if (rs.next()) {
					// Obtém dados do processo
					JsonObject processo = getProcessoINSS(jdbc, codEmp, codDep, divGrau, codParc, tipRegFis, excecaoRegFis, datRef, idAjuste);
					vlrIsento = JsonUtils.getBigDecimalOrZero(processo, "VLRINSSISENTOEMP");
					vlrTerIsento = JsonUtils.getBigDecimalOrZero(processo, "VLRTERCEIROSISENTO");
					vlrBaseTerIsento = JsonUtils.getBigDecimalOrZero(processo, "BASEINSSTERCEIROSISENTO");
					vlrSeguroIsento = JsonUtils.getBigDecimalOrZero(processo, "VLRSEGUROISENTO");
					BigDecimal vlrINSSIsento = rs.getBigDecimal("ISENTOINSSEMPRESA");
					BigDecimal vlrINSSTerIsento = rs.getBigDecimal("ISENTOVLRTERCEIROS");
					BigDecimal vlrINSSBaseTerIsento = rs.getBigDecimal("ISENTOBASETERCEIROS");
					BigDecimal vlrINSSSeguroIsento = rs.getBigDecimal("ISENTOVLRSEGURO");
					if (vlrINSSIsento == null)
						vlrINSSIsento = BigDecimal.ZERO;
					if (vlrINSSTerIsento == null)
						vlrINSSTerIsento = BigDecimal.ZERO;
					if (vlrINSSBaseTerIsento == null)
						vlrINSSBaseTerIsento = BigDecimal.ZERO;
					if (vlrINSSSeguroIsento == null)
						vlrINSSSeguroIsento = BigDecimal.ZERO;
					inssEmpresa = rs.getBigDecimal("INSSEMPRESA");
					inssEmpresa = inssEmpresa != null ? inssEmpresa : BigDecimal.ZERO;
					inssEmpresa = inssEmpresa.subtract(vlrIsento);
					BigDecimal isentoInssEmpresa = rs.getBigDecimal("ISENTOINSSEMPRESA");
					if (isentoInssEmpresa == null)
						isentoInssEmpresa = BigDecimal.ZERO;
					inssEmpresa = inssEmpresa.subtract(isentoInssEmpresa);
					result.addProperty("ISENTOINSSEMPRESA", isentoInssEmpresa);
					BigDecimal vlrTerc = rs.getBigDecimal("VLRTERCEIROS");
					if (vlrTerc == null)
						vlrTerc = BigDecimal.ZERO;
					vlrTerc = vlrTerc.subtract(vlrTerIsento);
					BigDecimal isentoVlrTerc = rs.getBigDecimal("ISENTOVLRTERCEIROS");
					if (isentoVlrTerc == null)
						isentoVlrTerc = BigDecimal.ZERO;
					vlrTerc = vlrTerc.subtract(isentoVlrTerc);
					result.addProperty("ISENTOVLRTERCEIROS", isentoVlrTerc);
					BigDecimal baseInssTerceiros = rs.getBigDecimal("BASEINSSTERCEIROS");
					if (baseInssTerceiros == null)
						baseInssTerceiros = BigDecimal.ZERO;
					// The base is reduced by both the exempt base from the process and the exempt
					// base column of this row.
					baseInssTerceiros = baseInssTerceiros.subtract(vlrBaseTerIsento).subtract(vlrINSSBaseTerIsento);
					// The third-party amount is computed from the adjusted VLRTERCEIROS and base
					// before the raw columns are read again below; getValorTerceiros may replace
					// it with twenty minimum wages times the rate when the base exceeds that
					// limit.
					vlrTerceiros = getValorTerceiros(jdbc, codEmp, datRef, vlrTerc, baseInssTerceiros);
					vlrTerc = rs.getBigDecimal("VLRTERCEIROS");
					baseInssTerceiros = rs.getBigDecimal("BASEINSSTERCEIROS");
					vlrSeguro = rs.getBigDecimal("VLRSEGURO");
					if (vlrSeguro == null)
						vlrSeguro = BigDecimal.ZERO;
					vlrSeguro = vlrSeguro.subtract(vlrSeguroIsento);
					BigDecimal isentoVlrSeguro = rs.getBigDecimal("ISENTOVLRSEGURO");
					if (isentoVlrSeguro == null)
						isentoVlrSeguro = BigDecimal.ZERO;
					vlrSeguro = vlrSeguro.subtract(isentoVlrSeguro);
					result.addProperty("ISENTOVLRSEGURO", isentoVlrSeguro);
					inssEmpresaIsento = vlrIsento;
				}
			} else {
				while (rs.next()) {
					// Obtém o Processo
					BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
					JsonObject processo = getProcessoINSS(jdbc, codEmp, codDep, divGrau, codParc, tipRegFis, excecaoRegFis, datRef, codFunc);
					// Unlike the single-row branch, these use getBigDecimal rather than
					// getBigDecimalOrZero; getProcessoINSS always fills all four keys with at
					// least zero, so they are present here.
					vlrIsento = JsonUtils.getBigDecimal(processo, "VLRINSSISENTOEMP");
					vlrTerIsento = JsonUtils.getBigDecimal(processo, "VLRTERCEIROSISENTO");
					vlrSeguroIsento = JsonUtils.getBigDecimal(processo, "VLRSEGUROISENTO");
					JsonObject obj = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					BigDecimal totalDiaRef = JsonUtils.getBigDecimal(obj, "TOTALDIAREF");
					BigDecimal totalDiaTom = JsonUtils.getBigDecimal(obj, "TOTALDIATOM");
					// INSSEMPRESA, VLRTERCEIROS and VLRSEGURO are not null-guarded in this loop,
					// so a null column makes the subtract below throw NullPointerException.
					BigDecimal inssEmp = rs.getBigDecimal("INSSEMPRESA");
					BigDecimal isentoInssEmpresa = rs.getBigDecimal("ISENTOINSSEMPRESA");
					if (isentoInssEmpresa == null)
						isentoInssEmpresa = BigDecimal.ZERO;
					BigDecimal isentoVlrTerc = rs.getBigDecimal("ISENTOVLRTERCEIROS");
					if (isentoVlrTerc == null)
						isentoVlrTerc = BigDecimal.ZERO;
					BigDecimal isentoVlrSeguro = rs.getBigDecimal("ISENTOVLRSEGURO");
					if (isentoVlrSeguro == null)
						isentoVlrSeguro = BigDecimal.ZERO;
					// INSS de Empresa
					inssEmp = inssEmp.subtract(vlrIsento);
					inssEmp = inssEmp.subtract(isentoInssEmpresa);
					// Each worker's amount is prorated by days: e.g. 300.00 over 30 reference days
					// is 10.0000000000 per day, times 12 days with the taker gives 120.00.
					// Dividing first at scale 10 keeps the per-day rate before the final
					// two-decimal rounding. A zero TOTALDIAREF makes divide throw
					// ArithmeticException.
					inssEmp = inssEmp.divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					inssEmp = inssEmp.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					inssEmpresa = inssEmpresa.add(inssEmp);
					// INSS Terceiros
					BigDecimal vlrTerc = rs.getBigDecimal("VLRTERCEIROS");
					// Subtrai Processo de INSS de Terceiros Isento
					vlrTerc = vlrTerc.subtract(vlrTerIsento);
					vlrTerc = vlrTerc.subtract(isentoVlrTerc);
					vlrTerc = vlrTerc.divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					vlrTerc = vlrTerc.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					vlrTerceiros = vlrTerceiros.add(vlrTerc);
					BigDecimal vlrSeg = rs.getBigDecimal("VLRSEGURO");
					// Subtrai Processo de INSS de Seguro Isento
					vlrSeg = vlrSeg.subtract(vlrSeguroIsento);
					vlrSeg = vlrSeg.subtract(isentoVlrSeguro);
					vlrSeg = vlrSeg.divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					vlrSeg = vlrSeg.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					vlrSeguro = vlrSeguro.add(vlrSeg);
				}
			}
			// temProcesso is set as a side effect of getProcessoINSS and only reflects the last
			// call made in this method, so in taker mode the last worker's process decides it.
			// When set, the third-party value computed above is replaced entirely by
			// calculaProcessos.
			if (temProcesso) {
				vlrTerceiros = calculaProcessos(jdbc, codEmp, codDep, divGrau, vlrTerceiros, codParc, datRef);
			}
			// Results are written into the current row of rsVarsDinamicas; the caller must have
			// positioned that row. The returned JSON only carries the exempt amounts read in the
			// single-row branch.
			if (inssEmpresaIsento != null) {
				rsVarsDinamicas.updateBigDecimal("INSSEMPRESAISENTO", inssEmpresaIsento);
			}
			if (inssEmpresa != null) {
				rsVarsDinamicas.updateBigDecimal("INSSEMPRESA", inssEmpresa);
			}
			if (vlrTerceiros != null) {
				rsVarsDinamicas.updateBigDecimal("VLRTERCEIROS", FolhaUtils.trunc2(vlrTerceiros, 2));
			}
			// Seguro
			if (booTruncaInss) {
				if (vlrSeguro != null) {
					rsVarsDinamicas.updateBigDecimal("VLRSEGURO", FolhaUtils.trunc2(vlrSeguro, 2));
				}
			}
			else {
				if (vlrSeguro != null) {
					rsVarsDinamicas.updateBigDecimal("VLRSEGURO", vlrSeguro.setScale(2, RoundingMode.HALF_EVEN));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs);
		}
		return result;

	}

	private BigDecimal calculaProcessos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal vlrTerceiros, BigDecimal codParc, Timestamp datRef) throws Exception {
		String baseINSS = getListEventos(jdbc, 8);
		String baseINSS13 = getListEventos(jdbc, 9);
		String eventos = concatenaEventos(baseINSS, baseINSS13);
		BigDecimal somaEventos = getSoma(jdbc, eventos, "N", codDep, divGrau, codEmp, codParc, datRef);
		BigDecimal salMinx20 = salMinVigente.multiply(BigDecimal.valueOf(20));

		BigDecimal obterOutrasEnt = obterPercentualOutrasEntidadesPorTipoContribuicao(jdbc, codRegFis);

		// The split calculation applies only when both the other-entities percentage and the GRPS
		// rate are strictly positive; otherwise the whole GRPS rate is applied to the capped base.
		if (obterOutrasEnt.compareTo(BigDecimal.ZERO) == 1 && taxaGRPS.compareTo(BigDecimal.ZERO) == 1) {
			vlrTerceiros = calculaPorTerceiros(somaEventos, salMinx20, obterOutrasEnt);
		} else {
			vlrTerceiros = calculaPorBaseOuVinteVezesSalMin(somaEventos, salMinx20);
		}
		return vlrTerceiros;
	}

	private BigDecimal calculaPorBaseOuVinteVezesSalMin(BigDecimal somaEventos, BigDecimal salMinx20) {
		BigDecimal vlrTerceiros;
		// The rate is applied to whichever is smaller, the event base or twenty minimum wages. For
		// example, a base of 10000 at 5.8 gives 580.00, while a base of 50000 with a cap of 26400
		// gives 1531.20.
		if (somaEventos.compareTo(salMinx20) < 0) {
			vlrTerceiros = somaEventos.multiply(taxaGRPS).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
		} else {
			vlrTerceiros = salMinx20.multiply(taxaGRPS).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
		}
		return vlrTerceiros.setScale(2, RoundingMode.HALF_EVEN);
	}

	private BigDecimal calculaPorTerceiros(BigDecimal somaEventos, BigDecimal salMinx20, final BigDecimal obterOutrasEnt) {

		// The GRPS rate minus the other-entities share is applied to the full event base, and only
		// the other-entities share is limited to twenty minimum wages. For example, with a rate of
		// 5.8, a share of 2.5, a base of 30000 and a cap of 26400, the result is 30000 × 0.033 +
		// 26400 × 0.025 = 990 + 660 = 1650.00.
		BigDecimal diferencaTerETaxaGRPS = taxaGRPS.subtract(obterOutrasEnt).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
		BigDecimal sobBaseEvtINSS = somaEventos.multiply(diferencaTerETaxaGRPS);

		BigDecimal sobreSalarioMinVig = salMinx20.multiply(obterOutrasEnt.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));

		BigDecimal vlrTerceiros = sobBaseEvtINSS.add(sobreSalarioMinVig);

		return vlrTerceiros.setScale(2, RoundingMode.HALF_EVEN);

	}

	private BigDecimal getValorTerceiros(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, BigDecimal vlrTerceiros, BigDecimal baseInssTerceiros) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal result = vlrTerceiros;
		String query = "SELECT PS.USALIMITESALMIN, nullvalue(PS.VLRSALMINIMO, 0) AS VLRSALMINIMO, nullvalue(nullvalue(HFI.TAXAGRPS, FIS.TAXAGRPS), 0) AS TAXAGRPS FROM TFPEMP EMP, TFPPRTC PR, TFPPSS PS, TFPFIS FIS LEFT JOIN TFPHFI HFI ON HFI.CODREGFIS = FIS.CODREGFIS AND HFI.REFERENCIA = :REFERENCIA WHERE EMP.CODEMP = :CODEMP " + "AND FIS.CODREGFIS = EMP.CODREGFIS AND PR.NUPROCESSO = PS.NUPROCESSO AND PR.CODREGFIS = FIS.CODREGFIS AND PS.USALIMITESALMIN = 'S' AND " + "PS.VLRSALMINIMO > 0 AND PS.ATIVO = 'S'";
		try {
			sql = new NativeSql(jdbc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.appendSql(query);
			rs = sql.executeQuery();
			if (rs.next()) {
				// Only the first matching active process that uses the minimum-wage limit is read.
				// The limit is truncated to two decimals before it is compared with the base.
				BigDecimal curVlrLimite = FolhaUtils.trunc2(rs.getBigDecimal("VLRSALMINIMO").multiply(BigDecimal.valueOf(20)), 2);
				// When the base is at or below the limit, the value passed in is returned
				// unchanged, only rescaled to two decimals.
				if (baseInssTerceiros.compareTo(curVlrLimite) > 0) {
					result = curVlrLimite.multiply(rs.getBigDecimal("TAXAGRPS")).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result.setScale(2, RoundingMode.HALF_EVEN);
	}

	private JsonObject getProcessoINSS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, String tipRegFis, String excecaoRegFis, Timestamp datRef, BigDecimal idAjuste) throws Exception {
		return getProcessoINSS(jdbc, codEmp, codDep, divGrau, codParc, tipRegFis, excecaoRegFis, datRef, idAjuste, null);
	}

	private JsonObject getProcessoINSS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, String tipRegFis, String excecaoRegFis, Timestamp datRef, BigDecimal idAjuste, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = new JsonObject();
		try {
			sql = getNativeSql(jdbc, "queProcessoINSS");
			// Trata parâmetro do departamento
			if (booDepto) {
				sql.setNamedParameter("CODDEP", codDep);
				sql.setNamedParameter("DIVMULT", divGrau);
			} else if (booTomador) {
				sql.setNamedParameter("CODPARC", codParc);
			}
			if (codFunc != null) {
				sql.setNamedParameter("CODFUNC", codFunc);
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPREGFIS", tipRegFis);
			sql.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
			sql.setNamedParameter("IDAJUSTEBASE", idAjuste);
			rs = sql.executeQuery();
			BigDecimal vlrIsento = BigDecimal.ZERO;
			BigDecimal vlrTerIsento = BigDecimal.ZERO;
			BigDecimal vlrBaseTerIsento = BigDecimal.ZERO;
			BigDecimal vlrSeguroIsento = BigDecimal.ZERO;
			if (rs.next()) {
				// This is the flag dadosINSSEmpresa reads afterwards to decide whether
				// calculaProcessos overrides the third-party value; it stays unchanged when the
				// query returns no row.
				temProcesso = (rs.getBigDecimal("VLRINSSISENTOEMP") != null) ? true : false;
				if (rs.getBigDecimal("VLRINSSISENTOEMP") != null)
					vlrIsento = rs.getBigDecimal("VLRINSSISENTOEMP");
				if (rs.getBigDecimal("VLRTERCEIROSISENTO") != null)
					vlrTerIsento = rs.getBigDecimal("VLRTERCEIROSISENTO");
				if (rs.getBigDecimal("BASEINSSTERCEIROSISENTO") != null)
					vlrBaseTerIsento = rs.getBigDecimal("BASEINSSTERCEIROSISENTO");
				if (rs.getBigDecimal("VLRSEGUROISENTO") != null)
					vlrSeguroIsento = rs.getBigDecimal("VLRSEGUROISENTO");
			}
			result.addProperty("VLRINSSISENTOEMP", vlrIsento);
			result.addProperty("VLRTERCEIROSISENTO", vlrTerIsento);
			result.addProperty("BASEINSSTERCEIROSISENTO", vlrBaseTerIsento);
			result.addProperty("VLRSEGUROISENTO", vlrSeguroIsento);
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

}
