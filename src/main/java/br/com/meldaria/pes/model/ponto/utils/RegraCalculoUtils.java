/*
 * Reads calculation rules from TFPREGCALC, for one employee or for a list of codes, into JSON.
 * Also lists, adds, removes and inactivates the holidays ignored in vacation calculation for a
 * rule. The two rule readers use the caller's JdbcWrapper and leave its session open. Each holiday
 * method opens its own JapeSession and JDBC session and closes them in finally. Listing holidays
 * also marks each one with whether some vacation of the rule covers it, which
 * feriadoUsadoEmCalculo finds with one query per date step.
 */
package br.com.meldaria.pes.model.ponto.utils;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.FeriadosNaoComputados;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegraCalculoUtils {

	/**
	 * Busca regra de cálculo para determinado funcionário
	 */
	public static JsonObject getRegraCalculo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		JsonObject result = null;
		// The rule is reached through the employee's union: TFPFUN.CODSIND leads to TFPSIN, whose
		// CODPREF holds the rule code. An employee without a union matches no row, and the method
		// then returns null.
		final String query = "SELECT REG.CODREGCALC,REG.LIMMINHEXTRA,REG.LIMMINTOLATR,REG.HRURBANAINICIO,REG.HRURBANAFIM,REG.COMPENSACAO,REG.HREXTRAATE,REG.LIMMAXATRBAT,REG.LIMMAXHEXTBAT,REG.BATIDAEXCECAO FROM TFPREGCALC REG "
				+ "INNER JOIN TFPSIN SIND ON SIND.CODPREF = REG.CODREGCALC "
				+ "INNER JOIN TFPFUN FUN ON FUN.CODSIND = SIND.CODSIND WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);

				if (result != null) {
					// An empty per-punch maximum falls back to the general limit. For example,
					// LIMMAXATRBAT null with LIMMINTOLATR 10 gives LIMMAXATRBAT 10; LIMMAXHEXTBAT
					// takes LIMMINHEXTRA the same way.
					if (JsonUtils.getBigDecimal(result, "LIMMAXATRBAT") == null)
						result.addProperty("LIMMAXATRBAT", JsonUtils.getBigDecimal(result, "LIMMINTOLATR"));

					if (JsonUtils.getBigDecimal(result, "LIMMAXHEXTBAT") == null)
						result.addProperty("LIMMAXHEXTBAT", JsonUtils.getBigDecimal(result, "LIMMINHEXTRA"));
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// An error while closing the result set is only printed, so the NativeSql below is
				// still released.
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

	public static JsonArray getRegCalcs(JdbcWrapper jdbc, String regCalcList) throws Exception {
		JsonArray result = null;
		// Builds one named placeholder per comma-separated code, so "5, 7" gives :REGCALC0,
		// :REGCALC1. Each code is trimmed and parsed as BigDecimal, so a non-numeric entry, or an
		// empty string that splits into one empty code, throws NumberFormatException.
		final String[] codigos = regCalcList.split(",");
		final StringBuilder inClause = new StringBuilder();
		for (int i = 0; i < codigos.length; i++) {
			if (i > 0)
				inClause.append(", ");
			inClause.append(":REGCALC").append(i);
		}
		final String query = "SELECT CODREGCALC,LIMMINHEXTRA,LIMMINTOLATR,HRURBANAINICIO,HRURBANAFIM,COMPENSACAO,HREXTRAATE,LIMMAXATRBAT,LIMMAXHEXTBAT,BATIDAEXCECAO FROM TFPREGCALC WHERE CODREGCALC IN ( "
				+ inClause + " )";

		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			for (int i = 0; i < codigos.length; i++) {
				sql.setNamedParameter("REGCALC" + i, new BigDecimal(codigos[i].trim()));
			}

			rs = sql.executeQuery();
			// Created only after the query succeeds. Codes with no row are simply absent, and rows
			// come in database order, not in the order of the input list.
			result = new JsonArray();
			while (rs.next()) {
				JsonObject obj = JsonUtils.buildJsonObjectFromResultSet(rs);

				if (obj != null) {
					if (JsonUtils.getBigDecimal(obj, "LIMMAXATRBAT") == null)
						obj.addProperty("LIMMAXATRBAT", JsonUtils.getBigDecimal(obj, "LIMMINTOLATR"));

					if (JsonUtils.getBigDecimal(obj, "LIMMAXHEXTBAT") == null)
						obj.addProperty("LIMMAXHEXTBAT", JsonUtils.getBigDecimal(obj, "LIMMINHEXTRA"));
				}
				result.add(obj);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}

	/**
	 * Retorna o array com todos os feriados desconsiderados em férias dada a
	 * regra de cálculo
	 * 
	 * @param CODREGCALC
	 *            - codigo da regra de cálculo
	 */
	public static JsonArray getFeriadosNaoComputadosFerias(BigDecimal CODREGCALC) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray feriados = new JsonArray();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			String where = "CODREGCALC = :CODREGCALC ORDER BY DTDESCONSIDERA ";
			Map<String, Object> params = new HashMap<>();
			params.put("CODREGCALC", CODREGCALC);
			// The ORDER BY is passed along with the criteria, so the holidays come sorted by
			// DTDESCONSIDERA.
			List<FeriadosNaoComputados> listaFeriados = FeriadosNaoComputados.findByCriteria(jdbc, where, params);
			for (FeriadosNaoComputados feriado : listaFeriados) {
				JsonObject obj = feriado.toJson();
				// Each holiday calls feriadoUsadoEmCalculo, which opens a separate session and may
				// run many queries, so the cost grows with both the number of holidays and how far
				// back their dates lie.
				obj.addProperty("USADOCALC",
						feriadoUsadoEmCalculo(JsonUtils.getTimestamp(obj, "DTDESCONSIDERA"),
								JsonUtils.getBigDecimal(obj, "CODREGCALC")));
				feriados.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
		}

		return feriados;
	}

	/**
	 * Verifica se o feriado cai dentro de férias de algum funcionário da regra,
	 * da data informada em diante
	 * 
	 * @param data
	 *            - data sendo checada
	 * @param CODREGCALC
	 *            - codigo da regra sendo checada
	 */
	public static boolean feriadoUsadoEmCalculo(Timestamp data, BigDecimal CODREGCALC) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		// The loop's upper bound is the current time moved one step by dataAdd with the same
		// arguments the loop uses to advance the date.
		Timestamp dataAtual = TimeUtils.getNow();
		dataAtual = TimeUtils.dataAdd(dataAtual, 1, 1);

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPFER FER ");
			sql.appendSql("WHERE FER.DTSAIDA IS NOT NULL ");
			// A vacation covers the date when DTSAIDA <= date < DTSAIDA + NUMDIASFER. For example,
			// leaving on the 10th for 5 days covers the 10th through the 14th.
			sql.appendSql("AND :DATA >= FER.DTSAIDA ");
			sql.appendSql("AND :DATA < (FER.DTSAIDA + FER.NUMDIASFER) ");
			// The vacation's rule is the CODPREF of the employee's union. Without a union it falls
			// back to the company's CODPREF, where nullvalue turns a missing value into 0.
			sql.appendSql(
					"AND (CASE WHEN (SELECT CODSIND FROM TFPFUN FUN WHERE FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC) IS NOT NULL ");
			sql.appendSql(
					"THEN (SELECT S.CODPREF FROM TFPSIN S WHERE S.CODSIND = ");
			sql.appendSql(
					"(SELECT CODSIND FROM TFPFUN FUN WHERE FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC)) ");
			sql.appendSql(
					"ELSE (SELECT nullvalue(CODPREF, 0) FROM TFPEMP WHERE CODEMP = FER.CODEMP) ");
			sql.appendSql("END) = :CODREGCALC ");

			sql.setNamedParameter("DATA", data);
			sql.setNamedParameter("CODREGCALC", CODREGCALC);

			// Tries each date from the given one, moving by the dataAdd step, until it reaches the
			// bound; a date already at or past the bound returns false without running the query.
			while (data.compareTo(dataAtual) < 0) {

				// Parameters are cleared and bound again on each pass so the query uses the
				// current date.
				if (sql != null)
					sql.cleanParameters();

				sql.setNamedParameter("DATA", data);
				sql.setNamedParameter("CODREGCALC", CODREGCALC);

				res = sql.executeQuery();

				if (res.next()) {
					// Returning here still runs the finally block, which closes the session and
					// the open result set.
					return true;
				} else {
					data = TimeUtils.dataAdd(data, 1, 1);
				}

				res.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}

		return false;
	}

	/**
	 * Adiciona um feriado a ser desconsiderado do cálculo das férias
	 */
	public static void addFeriadoNaoComputadoFerias(BigDecimal CODREGCALC, JsonObject json) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// CODREGCALC is set after fromJson, so the argument wins over any value carried in the
			// JSON.
			FeriadosNaoComputados feriado = FeriadosNaoComputados.fromJson(json);
			feriado.setCODREGCALC(CODREGCALC);
			feriado.saveOrUpdate(jdbc);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Remove o feriado selecionado a ser desconsiderado
	 */
	public static void removeFeriadoNaoComputadoFerias(JsonObject feriado) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The row removed is the one whose key fields fromJson reads from the JSON.
			FeriadosNaoComputados.fromJson(feriado).deleteByPK(jdbc);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Método que coloca uma data de inativação em um Feriado Não Computado
	 */
	public static void addDataInativacaoFeriado(JsonObject json) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// Saves whatever fields fromJson reads, inactivation date included; this method sets
			// none of them itself.
			FeriadosNaoComputados.fromJson(json).saveOrUpdate(jdbc);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

}
