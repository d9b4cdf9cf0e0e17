/*
 * Serves JSON endpoints for schedule changes. It lists, details, saves and deletes
 * AlteracaoCargaHoraria records (table TFPPONTCF) and swaps the schedules of two employees in
 * TFPFHO. It also feeds popups with eligible employees and with the dates that already have
 * changes. Each public method reads the request body from the ServiceContext, opens a JapeSession
 * and a JdbcWrapperFolha session, and does its work. In finally it writes the response and closes
 * the JDBC session and then the JapeSession. On an exception it builds an error return object and
 * marks the transaction rollback-only when a context exists. Most filters are WHERE fragments of
 * named parameters joined with AND, with their values kept in a map that is passed along.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.AlteracaoCargaHoraria;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Session bean with no per-call state apart from the two date formatters. Every endpoint opens and
 * closes its own sessions, so no connection outlives a call.
 */
public class AlteracaoCargaHorariaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Each bean instance has its own formatters, used by the calls it serves one at a time.
	 */
	private SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Produces the day-only strings sent in responses. insertTFPFHO also uses it to parse those
	 * strings back, which drops the time part from DHALTER.
	 */
	private SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Returns the change records, optionally filtered, as the "alteracaoCargaHoraria" array
	 * together with the SQL provider built by findByCriteriaPaginado. Filtering applies only when
	 * at least one of CODEMP, CODCARGAHOR, DTINI, DTFIM or TIPTROCA is present. In that case all
	 * five are read, and any that are absent come back null and add no condition.
	 */
	public void getAllAlteracaoCargaHoraria(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray arrayJson = new JsonArray();
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		boolean filtrar = false;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		BigDecimal codCargaHor = null;
		BigDecimal tipTroca = null;
		Timestamp dtIni = null;
		Timestamp dtFim = null;
		JsonObject requestBody = ctx.getJsonRequestBody();

		// CODFUNC is not in this list, so a body holding only CODFUNC gives an unfiltered query.
		if (requestBody.has("CODEMP") || requestBody.has("CODCARGAHOR") || requestBody.has("DTINI") || requestBody.has("DTFIM") || requestBody.has("TIPTROCA")) {
			codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			codCargaHor = JsonUtils.getBigDecimal(requestBody, "CODCARGAHOR");
			dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");
			dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");
			tipTroca = JsonUtils.getBigDecimal(requestBody, "TIPTROCA");

			// An employee filter is honoured only for type 3. For other types a CODFUNC in the
			// body is ignored.
			if (tipTroca.equals(BigDecimal.valueOf(3)) && requestBody.has("CODFUNC")) {
				codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			}

			filtrar = true;
		}

		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			Map<String, Object> params = new HashMap<>();
			boolean first = true;
			// first tracks whether an AND is needed before the next condition. For example,
			// CODEMP=1 with DTINI set builds "TCF.CODEMP=:CODEMP AND TCF.DTINI=:DTINI ", with both
			// values in params under the same names.
			String where = "";

			if (filtrar) {
				if (codEmp != null) {
					where += "TCF.CODEMP=:CODEMP ";
					params.put("CODEMP", codEmp);
					first = false;
				}
				if (codCargaHor != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.CODCARGAHOR=:CODCARGAHOR ";
					params.put("CODCARGAHOR", codCargaHor);
					first = false;
				}
				if (dtIni != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.DTINI=:DTINI ";
					params.put("DTINI", dtIni);
					first = false;
				}
				if (dtFim != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.DTFIM=:DTFIM ";
					params.put("DTFIM", dtFim);
					first = false;
				}
				if (tipTroca != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.TIPTROCA=:TIPTROCA ";
					params.put("TIPTROCA", tipTroca);
					first = false;
				}
				if (codFunc != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.CODFUNC=:CODFUNC ";
					params.put("CODFUNC", codFunc);
					first = false;
				}
			}

			// Receives the WHERE fragment, its parameters and the whole request body. It returns a
			// provider that yields the statement and is also passed to the success object.
			FolhaSqlProvider sqlProvider = AlteracaoCargaHoraria.findByCriteriaPaginado(jdbc, where, params, requestBody);

			sql = sqlProvider.getNativeSql(jdbc);
			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject itemJson = new JsonObject();
				itemJson.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				// DTINI is formatted without a null check, while DTFIM may be null and is then
				// sent as a JSON null.
				itemJson.addProperty("DTINI", sdfDate.format(rs.getTimestamp("DTINI")));
				itemJson.addProperty("DTFIM", rs.getTimestamp("DTFIM") != null ? sdfDate.format(rs.getTimestamp("DTFIM")) : null);
				itemJson.addProperty("TIPTROCA", rs.getBigDecimal("TIPTROCA"));
				itemJson.addProperty("OBSERVACAO", rs.getString("OBSERVACAO"));
				itemJson.addProperty("NOMEFANTASIA", rs.getString("NOMEFANTASIA"));
				itemJson.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				// The columns in each item depend on the requested type. Type 2 leaves out
				// CODCARGAHOR and DESCRCARGAHOR, and only type 3 adds CODFUNC and NOMEFUNC. For
				// example, TIPTROCA 1 gives the schedule fields but no employee fields.
				if (!tipTroca.equals(BigDecimal.valueOf(2))) {
					itemJson.addProperty("CODCARGAHOR", rs.getBigDecimal("CODCARGAHOR"));
					itemJson.addProperty("DESCRCARGAHOR", rs.getString("DESCRCARGAHOR"));
				}
				if (tipTroca.equals(BigDecimal.valueOf(3))) {
					itemJson.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
					itemJson.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));
				}
				arrayJson.add(itemJson);
			}
			result = FolhaReturnObject.createSuccessReturnObject("alteracaoCargaHoraria", arrayJson, sqlProvider);
			NativeSql.releaseResources(sql);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as trocas.", e);
			// context comes from BaseSPBean. Without it the error is still reported, but no
			// rollback is requested.
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			// The response is set before cleanup, so it holds either the success object or the
			// error object from the catch.
			ctx.setJsonResponse(result);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// The statement is released before the result set is closed. Both are nulled so that
			// nothing reuses them.
			if (rs != null) {
				rs.close();
				rs = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getDetailAlteracaoCargaHoraria(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray arrayJson = new JsonArray();
		JsonObject result = new JsonObject();
		JsonObject requestBody = ctx.getJsonRequestBody();

		try {
			// When several keys are missing, only the first in the order CODEMP, DTINI, TIPTROCA
			// is reported.
			if (!requestBody.has("CODEMP") || !requestBody.has("DTINI") || !requestBody.has("TIPTROCA")) {
				if (!requestBody.has("CODEMP")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01168", new Exception("CODEMP não informado."));
				} else if (!requestBody.has("DTINI")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01167", new Exception("DTINI não informado."));
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E01166", new Exception("TIPTROCA não informado."));
				}
			} else {
				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				Map<String, Object> params = new HashMap<>();
				boolean first = true;
				String where = "";

				BigDecimal codEmp = null;
				BigDecimal codFunc = null;
				Timestamp dtIni = null;
				Timestamp dtFim = null;
				BigDecimal tipTroca = null;
				BigDecimal sequencia = null;

				if (requestBody.has("CODEMP")) {
					codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				}
				if (requestBody.has("SEQUENCIA")) {
					sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
				}
				if (requestBody.has("CODFUNC")) {
					codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
				}
				if (requestBody.has("DTINI")) {
					dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");
				}
				if (requestBody.has("DTFIM")) {
					dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");
				}
				if (requestBody.has("TIPTROCA")) {
					tipTroca = JsonUtils.getBigDecimal(requestBody, "TIPTROCA");
				}

				// Conditions are appended in the order CODEMP, CODFUNC, DTINI, TIPTROCA, DTFIM,
				// SEQUENCIA. AND is inserted only after the first condition added.
				if (codEmp != null) {
					where += "TCF.CODEMP=:CODEMP ";
					params.put("CODEMP", codEmp);
					first = false;
				}

				if (codFunc != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.CODFUNC=:CODFUNC ";
					params.put("CODFUNC", codFunc);
					first = false;
				}

				if (dtIni != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.DTINI=:DTINI ";
					params.put("DTINI", dtIni);
					first = false;
				}
				if (tipTroca != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.TIPTROCA=:TIPTROCA ";
					params.put("TIPTROCA", tipTroca);
					// The params map keeps the original value, so the SQL still filters on
					// TIPTROCA=1. Only the local variable, passed as the last argument of
					// findByCriteria, becomes null for type 1. Types 2 and 3 are passed through
					// unchanged.
					if (tipTroca.equals(BigDecimal.ONE)) {
						tipTroca = null;
					}
					first = false;
				}
				if (dtFim != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.DTFIM=:DTFIM ";
					params.put("DTFIM", dtFim);
					first = false;
				}
				if (sequencia != null) {
					if (!first) {
						where += "AND ";
					}
					where += "TCF.SEQUENCIA=:SEQUENCIA ";
					params.put("SEQUENCIA", sequencia);
					first = false;
				}

				List<AlteracaoCargaHoraria> lista = new ArrayList<>();
				// The empty list is discarded and replaced by the list that findByCriteria
				// returns.
				lista = AlteracaoCargaHoraria.findByCriteria(jdbc, where, params, tipTroca);
				for (AlteracaoCargaHoraria item : lista) {
					JsonObject itemJson = new JsonObject();
					itemJson.addProperty("CODEMP", item.getCODEMP());
					itemJson.addProperty("CODFUNC", item.getCODFUNC());
					itemJson.addProperty("DTINI", sdfDate.format(item.getDTINI()));
					itemJson.addProperty("DTFIM", item.getDTFIM() != null ? sdfDate.format(item.getDTFIM()) : null);
					itemJson.addProperty("TIPTROCA", item.getTIPTROCA());
					itemJson.addProperty("CODCARGAHOR", item.getCODCARGAHOR());
					itemJson.addProperty("OBSERVACAO", item.getOBSERVACAO());
					itemJson.addProperty("CODUSU", item.getCODUSU());
					// DTALTER is the only field sent with a time part, using the dd/MM/yyyy
					// HH:mm:ss formatter.
					itemJson.addProperty("DTALTER", sdfDateTime.format(item.getDTALTER()));
					itemJson.addProperty("DESCRCARGAHOR", item.getDESCRCARGAHOR());
					itemJson.addProperty("NOMEFANTASIA", item.getNOMEFANTASIA());
					itemJson.addProperty("NOMEFUNC", item.getNOMEFUNC());
					itemJson.addProperty("SEQUENCIA", item.getSEQUENCIA());
					arrayJson.add(itemJson);
				}
				result = FolhaReturnObject.createSuccessReturnObject("alteracaoCargaHorariaDetail", arrayJson);
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as trocas.", e);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			ctx.setJsonResponse(result);

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves one record per employee in FUNCS, all with the same company, dates, type, schedule
	 * code, observation and sequence. It returns that sequence so the caller can send it back on
	 * later edits of the same group. CODEMP, TIPTROCA, DTINI, FUNCS, CODCARGAHOR and OBSERVACAO
	 * are required, and DTFIM is optional.
	 */
	public void insUpdAlteracaoCargaHorariaFuncsEscolhidos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (!requestBody.has("CODEMP") || !requestBody.has("TIPTROCA") || !requestBody.has("DTINI") || !requestBody.has("FUNCS") || !requestBody.has("CODCARGAHOR") || !requestBody.has("OBSERVACAO")) {
				if (!requestBody.has("CODEMP")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01174", new Exception("CODEMP não informado."));
				} else if (!requestBody.has("TIPTROCA")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01173", new Exception("TIPTROCA não informado."));
				} else if (!requestBody.has("DTINI")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01172", new Exception("DTINI não informado."));
				} else if (!requestBody.has("FUNCS")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01171", new Exception("Funcionários escolhidos não foram informados."));
				} else if (!requestBody.has("CODCARGAHOR")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01170", new Exception("Carga horária não informada."));
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E01169", new Exception("Observação não informada."));
				}
			} else {
				// Each FUNCS element is cast to a JsonObject and must carry CODFUNC. The iterator
				// is taken before the session opens but is only consumed inside the loop.
				JsonArray funcsArray = requestBody.getAsJsonArray("FUNCS");

				Iterator<JsonElement> funcs = funcsArray.iterator();
				BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");
				BigDecimal tipTroca = JsonUtils.getBigDecimal(requestBody, "TIPTROCA");
				BigDecimal codCargaHoraria = JsonUtils.getBigDecimal(requestBody, "CODCARGAHOR");
				String observacao = JsonUtils.getString(requestBody, "OBSERVACAO");
				Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");

				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				// The logged-in user id is read once and written as the author of every saved
				// record.
				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

				NativeSql sql = new NativeSql(jdbc);

				// A SEQUENCIA in the request reuses an existing group. Without it, getSeq assigns
				// the next number for this DTINI and TIPTROCA, once, before the loop, so all
				// employees share it.
				BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
				if (sequencia == null) {
					sequencia = getSeq(jdbc, dtIni, tipTroca);
				}
				while (funcs.hasNext()) {

					JsonObject funcsObj = (JsonObject) funcs.next();
					BigDecimal codFunc = JsonUtils.getBigDecimal(funcsObj, "CODFUNC");

					// Each record is stamped with the current time from TimeUtils.getNow.
					// saveOrUpdate decides between insert and update for each one.
					AlteracaoCargaHoraria ac = new AlteracaoCargaHoraria(codEmp, codFunc, dtIni, dtFim, tipTroca, codCargaHoraria, observacao, codUsu, TimeUtils.getNow(),
							sequencia);
					ac.saveOrUpdate(jdbc);
				}

				// The sequence is returned as a bare JSON primitive under the key "sequencia".
				result = FolhaReturnObject.createSuccessReturnObject("sequencia", new JsonPrimitive(sequencia));
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Incluir o registro.", e);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Handles a type 2 exchange between exactly two employees. Each employee gets the other's
	 * requested schedule on DTINI, and their previous schedule is written back on the following
	 * day, or on DTFIM when it is given. CODEMP, DTINI, FUNCS and TIPTROCA are required. Any type
	 * other than 2, or a FUNCS size other than two, is rejected before a session opens.
	 */
	public void insertORUpdateTipo2TFPHFO(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (!requestBody.has("CODEMP") || !requestBody.has("DTINI") || !requestBody.has("FUNCS") || !requestBody.has("TIPTROCA")) {
				if (!requestBody.has("CODEMP")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01180", new Exception("CODEMP não informado para TFPFHO."));
				} else if (!requestBody.has("DTINI")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01179", new Exception("DTINI não informado para TFPFHO."));
				} else if (!requestBody.has("FUNCS")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01178", new Exception("Funcionários escolhidos não foram informados para TFPFHO."));
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E01177", new Exception("TIPTROCA NAO INFORMADO."));
				}
			} else {
				JsonArray funcsArray = JsonUtils.getJsonArray(requestBody, "FUNCS");
				BigDecimal tipTroca = JsonUtils.getBigDecimal(requestBody, "TIPTROCA");
				if (!(tipTroca.equals(BigDecimal.valueOf(2)))) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01176", new Exception("Tipo esperado era 2 (Alteração de Dias entre funcionários)"));
				}

				// Exactly two employees are accepted.
				if (funcsArray.size() != 2) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01175", new Exception("Quantidade de funcionários diferente de 2. Espero apenas 2 funcionários."));
				}

				BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");
				// soma 1 na unidade 5 (dia)
				Timestamp dtIniMaisUmDia = new Timestamp(TimeUtils.add(dtIni.getTime(), 1, 5));
				Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");

				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				BigDecimal codFuncA = null;
				BigDecimal codFuncB = null;
				BigDecimal codCargaHorFuncA = null;
				BigDecimal codCargHorFuncB = null;
				BigDecimal codCargaHorAntigaFuncA = null;
				BigDecimal codCargHorAntigaFuncB = null;

				// FUNCS is iterated again from the body. The size check above guarantees that both
				// branches below run.
				Iterator<JsonElement> funcs = requestBody.getAsJsonArray("FUNCS").iterator();
				if (funcs.hasNext()) {
					JsonObject funcA = (JsonObject) funcs.next();
					codFuncA = JsonUtils.getBigDecimal(funcA, "CODFUNC");
					codCargaHorFuncA = JsonUtils.getBigDecimal(funcA, "CODCARGAHOR");
					// The previous schedule is read at DTINI before trocaCargaHorTFPFHO writes
					// anything. Reading it afterwards would return the swapped value, and the
					// restore row would repeat the swap.
					codCargaHorAntigaFuncA = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFuncA, dtIni);
				}

				if (funcs.hasNext()) {
					JsonObject funcB = (JsonObject) funcs.next();
					codFuncB = JsonUtils.getBigDecimal(funcB, "CODFUNC");
					codCargHorFuncB = JsonUtils.getBigDecimal(funcB, "CODCARGAHOR");
					codCargHorAntigaFuncB = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFuncB, dtIni);
				}

				NativeSql sql = new NativeSql(jdbc);
				// All writes run in the session opened above. A failure in any of them reaches the
				// catch, which marks rollback when a context exists.
				trocaCargaHorTFPFHO(jdbc, codEmp, dtIni, dtIniMaisUmDia, dtFim, codFuncA, codFuncB, codCargaHorFuncA, codCargHorFuncB, codCargaHorAntigaFuncA,
						codCargHorAntigaFuncB);

				result = FolhaReturnObject.createSuccessReturnObject();
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Incluir o registro na TFPHFO.", e);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Applies the swap as upserts in TFPFHO, first for employee A and then for B. At DTINI, A gets
	 * codCargHorFuncB and B gets codCargaHorFuncA. The restore day is dtIniMaisUmDia when dtFim is
	 * null, otherwise dtFim, and on it each employee gets back their own old code. Each write
	 * updates the day's row when existeRegistroNaTFPFHO finds one, otherwise it inserts. For
	 * example, with day D and no dtFim, A holds B's schedule only on D and its own again from D+1.
	 * The two outer branches differ only in using update or insert at DTINI.
	 */
	private void trocaCargaHorTFPFHO(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtIni, Timestamp dtIniMaisUmDia, Timestamp dtFim, BigDecimal codFuncA, BigDecimal codFuncB,
			BigDecimal codCargaHorFuncA, BigDecimal codCargHorFuncB, BigDecimal codCargaHorAntigaFuncA, BigDecimal codCargHorAntigaFuncB) throws Exception {

		if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncA, dtIni)) {
			updateTFPFHO(jdbc, codEmp, codFuncA, dtIni, codCargHorFuncB);

			if (dtFim == null) {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncA, dtIniMaisUmDia)) {
					updateTFPFHO(jdbc, codEmp, codFuncA, dtIniMaisUmDia, codCargaHorAntigaFuncA);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncA, dtIniMaisUmDia, codCargaHorAntigaFuncA);
				}
			} else {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncA, dtFim)) {
					updateTFPFHO(jdbc, codEmp, codFuncA, dtFim, codCargaHorAntigaFuncA);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncA, dtFim, codCargaHorAntigaFuncA);
				}
			}
		} else {
			insertTFPFHO(jdbc, codEmp, codFuncA, dtIni, codCargHorFuncB);

			if (dtFim == null) {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncA, dtIniMaisUmDia)) {
					updateTFPFHO(jdbc, codEmp, codFuncA, dtIniMaisUmDia, codCargaHorAntigaFuncA);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncA, dtIniMaisUmDia, codCargaHorAntigaFuncA);
				}
			} else {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncA, dtFim)) {
					updateTFPFHO(jdbc, codEmp, codFuncA, dtFim, codCargaHorAntigaFuncA);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncA, dtFim, codCargaHorAntigaFuncA);
				}
			}
		}

		// The same steps repeat for B, who receives A's requested schedule.
		if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncB, dtIni)) {
			updateTFPFHO(jdbc, codEmp, codFuncB, dtIni, codCargaHorFuncA);

			if (dtFim == null) {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncB, dtIniMaisUmDia)) {
					updateTFPFHO(jdbc, codEmp, codFuncB, dtIniMaisUmDia, codCargHorAntigaFuncB);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncB, dtIniMaisUmDia, codCargHorAntigaFuncB);
				}
			} else {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncB, dtFim)) {
					updateTFPFHO(jdbc, codEmp, codFuncB, dtFim, codCargHorAntigaFuncB);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncB, dtFim, codCargHorAntigaFuncB);
				}
			}
		} else {
			insertTFPFHO(jdbc, codEmp, codFuncB, dtIni, codCargaHorFuncA);

			if (dtFim == null) {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncB, dtIniMaisUmDia)) {
					updateTFPFHO(jdbc, codEmp, codFuncB, dtIniMaisUmDia, codCargHorAntigaFuncB);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncB, dtIniMaisUmDia, codCargHorAntigaFuncB);
				}
			} else {
				if (existeRegistroNaTFPFHO(jdbc, codEmp, codFuncB, dtFim)) {
					updateTFPFHO(jdbc, codEmp, codFuncB, dtFim, codCargHorAntigaFuncB);
				} else {
					insertTFPFHO(jdbc, codEmp, codFuncB, dtFim, codCargHorAntigaFuncB);
				}
			}
		}
	}

	/**
	 * Reports whether TFPFHO already holds a row for this company, employee and day. The swap
	 * relies on it to choose between update and insert.
	 */
	private boolean existeRegistroNaTFPFHO(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTVERIFICAR) throws Exception {
		boolean obj = false;
		// COUNT(*) always returns one row. Any positive count means a row exists for this employee
		// on the day of DHALTER.
		String query = "SELECT COUNT(*) AS QTD FROM TFPFHO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			// TimeUtils.clearTime is applied here, as in updateTFPFHO, so the lookup uses the same
			// day value that these methods write.
			sql.setNamedParameter("DHALTER", TimeUtils.clearTime(DTVERIFICAR));

			rs = sql.executeQuery();
			if (rs.next()) {
				if (rs.getInt("QTD") > 0) {
					obj = true;
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return obj;
	}

	/**
	 * Sets the schedule code on every row for this company, employee and day, and records the
	 * current user in CODUSU. The affected-row count is not checked, so callers first confirm with
	 * existeRegistroNaTFPFHO that a row exists.
	 */
	private void updateTFPFHO(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTVERIFICAR, BigDecimal codCargHor) throws Exception {

		String query = "UPDATE TFPFHO SET CODCARGAHOR=:CODCARGAHOR, CODUSU=:CODUSU  WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DHALTER=:DHALTER";

		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DHALTER", TimeUtils.clearTime(DTVERIFICAR));
			sql.setNamedParameter("CODCARGAHOR", codCargHor);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			sql.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Adds one TFPFHO row for the day. TIPCONTROLE is fixed to "C" and CODUSU is the current user.
	 * Calling it when a row for that day already exists leaves any duplicate handling to the
	 * database.
	 */
	private void insertTFPFHO(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DTVERIFICAR, BigDecimal codCargHor) throws Exception {
		String query = "INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR, TIPCONTROLE, CODUSU) VALUES(:CODEMP, :CODFUNC, :DHALTER, :CODCARGAHOR, :TIPCONTROLE, :CODUSU)";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			// DHALTER is reduced to midnight by formatting it as dd/MM/yyyy and parsing it back.
			// Inserted rows therefore carry no time part, and the existence check and updateTFPFHO
			// match on the same midnight value.
			sql.setNamedParameter("DHALTER", new Timestamp(sdfDate.parse(TimeUtils.formataDDMMYYYY(DTVERIFICAR)).getTime()));
			sql.setNamedParameter("CODCARGAHOR", codCargHor);
			sql.setNamedParameter("TIPCONTROLE", "C");
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Returns the next sequence number for a DTINI and TIPTROCA. The maximum is taken across all
	 * companies and employees, because the query does not filter on CODEMP.
	 */
	private BigDecimal getSeq(JdbcWrapper jdbc, Timestamp DTINI, BigDecimal tipTroca) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal seq = BigDecimal.ONE;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(SEQUENCIA) FROM TFPPONTCF WHERE DTINI =:DTINI AND TIPTROCA =:TIPTROCA");
			sql.setNamedParameter("DTINI", DTINI);
			sql.setNamedParameter("TIPTROCA", tipTroca);

			rs = sql.executeQuery();

			if (rs.next()) {
				// MAX over no rows still returns one row, holding null, so seq stays 1. For
				// example, an existing maximum of 3 gives 4, and no earlier record gives 1.
				if (rs.getBigDecimal(1) != null) {
					seq = rs.getBigDecimal(1).add(BigDecimal.ONE);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return seq;
	}

	/**
	 * Saves one record per employee in FUNCS like insUpdAlteracaoCargaHorariaFuncsEscolhidos, with
	 * two differences. Each FUNCS element supplies its own CODCARGAHOR, and the sequence is always
	 * computed fresh. The success object carries no sequence. CODEMP, TIPTROCA, DTINI, FUNCS and
	 * OBSERVACAO are required, checked in that order.
	 */
	public void insUpdAlteracaoCargaHorariaFuncEscolhido(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (!requestBody.has("CODEMP")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01185", new Exception("CODEMP não informado."));
			} else if (!requestBody.has("TIPTROCA")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01184", new Exception("TIPTROCA não informado."));
			} else if (!requestBody.has("DTINI")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01183", new Exception("DTINI não informado."));
			} else if (!requestBody.has("FUNCS")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01182", new Exception("Funcionários escolhidos não foram informados."));
			} else if (!requestBody.has("OBSERVACAO")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01181", new Exception("Observação não informada."));
			} else {
				Iterator<JsonElement> funcs = requestBody.getAsJsonArray("FUNCS").iterator();
				BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");
				BigDecimal tipTroca = JsonUtils.getBigDecimal(requestBody, "TIPTROCA");
				String observacao = JsonUtils.getString(requestBody, "OBSERVACAO");
				Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");

				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

				NativeSql sql = new NativeSql(jdbc);

				// getSeq runs once, before the loop, so every employee saved in this call shares
				// one new sequence number.
				BigDecimal sequencia = getSeq(jdbc, dtIni, tipTroca);

				while (funcs.hasNext()) {
					JsonObject funcsObj = (JsonObject) funcs.next();
					BigDecimal codFunc = JsonUtils.getBigDecimal(funcsObj, "CODFUNC");
					BigDecimal codCargaHoraria = JsonUtils.getBigDecimal(funcsObj, "CODCARGAHOR");

					AlteracaoCargaHoraria ac = new AlteracaoCargaHoraria(codEmp, codFunc, dtIni, dtFim, tipTroca, codCargaHoraria, observacao, codUsu, TimeUtils.getNow(),
							sequencia);
					ac.saveOrUpdate(jdbc);
				}

				result = FolhaReturnObject.createSuccessReturnObject();
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Incluir o registro.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes a single record found by its key of CODEMP, CODFUNC and DTINI. If findByPK returns
	 * null, an error containing those three values is raised, so nothing is deleted silently.
	 */
	public void delAlteracaoCargaHorariaFuncSelecionado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			// All three keys are checked before a session opens. The missing-key branch below
			// reports the first absent one in the order CODEMP, DTINI, CODFUNC.
			if (requestBody.has("CODEMP") && requestBody.has("DTINI") && requestBody.has("CODFUNC")) {

				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
				Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");
				AlteracaoCargaHoraria ac = AlteracaoCargaHoraria.findByPK(jdbc, codEmp, codFunc, dtIni);
				if (ac != null) {
					NativeSql sql = new NativeSql(jdbc);
					ac.deleteByPK(jdbc);
					result = FolhaReturnObject.createSuccessReturnObject();
					NativeSql.releaseResources(sql);
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E01186", new Exception("Registro [CODEMP: " + codEmp + " | CODFUNC: " + codFunc + " | DTINI: " + dtIni + "]" + " não encontrado."));
				}
			} else {
				if (!requestBody.has("CODEMP")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01189", new Exception("CODEMP não informado."));
				} else if (!requestBody.has("DTINI")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01188", new Exception("DTINI não informado."));
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E01187", new Exception("Funcionário não informado."));
				}
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes a whole group of records identified by CODEMP, DTINI, TIPTROCA and SEQUENCIA, all
	 * required. Two versions of the same conditions are built: whereList uses the TCF alias for
	 * findByCriteria, and whereDelete has no alias for deleteByCriteria. Both share one params
	 * map.
	 */
	public void delCargaHoraria(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			if (requestBody.has("CODEMP") && requestBody.has("DTINI") && requestBody.has("TIPTROCA") && requestBody.has("SEQUENCIA")) {

				hnd = JapeSession.open();
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				Map<String, Object> params = new HashMap<>();
				boolean first = true;
				String whereList = "";
				String whereDelete = "";
				BigDecimal codEmp = null;
				Timestamp dtIni = null;
				BigDecimal tipTroca = null;
				BigDecimal sequencia = null;

				codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");
				tipTroca = JsonUtils.getBigDecimal(requestBody, "TIPTROCA");
				sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

				// All four values were required above, so every condition is added. Each fragment
				// ends up as "CODEMP=:CODEMP AND DTINI=:DTINI AND TIPTROCA=:TIPTROCA AND
				// SEQUENCIA=:SEQUENCIA ", with the alias only in whereList.
				if (codEmp != null) {
					whereList += "TCF.CODEMP=:CODEMP ";
					whereDelete += "CODEMP=:CODEMP ";
					params.put("CODEMP", codEmp);
					first = false;
				}
				if (dtIni != null) {
					if (!first) {
						whereList += "AND ";
						whereDelete += "AND ";
					}
					whereList += "TCF.DTINI=:DTINI ";
					whereDelete += "DTINI=:DTINI ";
					params.put("DTINI", dtIni);
					first = false;
				}
				if (tipTroca != null) {
					if (!first) {
						whereList += "AND ";
						whereDelete += "AND ";
					}
					whereList += "TCF.TIPTROCA=:TIPTROCA ";
					whereDelete += "TIPTROCA=:TIPTROCA ";
					params.put("TIPTROCA", tipTroca);
					first = false;
				}
				if (sequencia != null) {
					if (!first) {
						whereList += "AND ";
						whereDelete += "AND ";
					}
					whereList += "TCF.SEQUENCIA=:SEQUENCIA ";
					whereDelete += "SEQUENCIA=:SEQUENCIA ";
					params.put("SEQUENCIA", sequencia);
					first = false;
				}

				List<AlteracaoCargaHoraria> lista = new ArrayList<>();
				// null is passed as the last argument, so findByCriteria gets no type value here,
				// whatever TIPTROCA is in the filter.
				lista = AlteracaoCargaHoraria.findByCriteria(jdbc, whereList, params, null);
				int size = lista.size();
				int count = 0;

				// Each call runs the delete with the group criteria, not with keys of the single
				// item. The first call therefore removes every row of the group, and the later
				// calls match what remains.
				for (AlteracaoCargaHoraria item : lista) {
					item.deleteByCriteria(jdbc, whereDelete, params);
					count++;
				}
				if (count == size) {
					result = FolhaReturnObject.createSuccessReturnObject();
				} else {
					result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o todos os registros.");
				}
			} else {
				if (!requestBody.has("CODEMP")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01193", new Exception("CODEMP não informado."));
				} else if (!requestBody.has("DTINI")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01192", new Exception("DTINI não informado."));
				} else if (!requestBody.has("TIPTROCA")) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01191", new Exception("Tipo da Carga Horária (1,2 ou 3) não informado."));
				} else {
					throw SKError.registry(TSLevel.ERROR, "PES_E01190", new Exception("Sequência do dia não foi informada."));
				}
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the employees offered in the selection popup. Query errors come back as an error
	 * object built by getFuncionariosEscolhidosParaPopup, so this catch handles only failures
	 * outside it, such as opening the session.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			json = getFuncionariosEscolhidosParaPopup(requestBody, jdbc);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionários para popup", e);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists employees of CODEMP with SITUACAO 1 and VINCULO other than 99, leaving out those
	 * already chosen in FUNCS. For each one it adds the schedule code in effect at DTINI and that
	 * schedule's description. The provider built from jsonInfo wraps the statement and is passed
	 * to the success object.
	 */
	private JsonObject getFuncionariosEscolhidosParaPopup(JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray list = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();

		try {
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp dtIni = JsonUtils.getTimestamp(requestBody, "DTINI");

			JsonArray funcs = null;
			String codFuncList = null;
			JsonObject json = null;
			// FUNCS becomes a comma-separated list of plain numbers for the NOT IN condition. For
			// example, [{CODFUNC:5},{CODFUNC:12}] gives "5,12". A missing or empty FUNCS leaves
			// the list null, and no exclusion is added.
			if (JsonUtils.getJsonElement(requestBody, "FUNCS") != null) {
				funcs = JsonUtils.getJsonElement(requestBody, "FUNCS").getAsJsonArray();
				if (funcs.size() > 0) {
					codFuncList = "";
					for (int i = 0; i < funcs.size(); i++) {
						json = funcs.get(i).getAsJsonObject();
						// somente valores numéricos entram na lista do NOT IN
						codFuncList += json.get("CODFUNC").getAsBigDecimal().toPlainString();
						if (i < funcs.size() - 1) {
							codFuncList += ",";
						}
					}
				}
			}

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

			stringBuilder.append("SELECT ");
			stringBuilder.append("   FUN.CODEMP  ");
			stringBuilder.append("   ,(SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = FUN.CODEMP) AS NOMEFANTASIA ");
			stringBuilder.append("   ,FUN.CODFUNC  ");
			stringBuilder.append("   ,FUN.NOMEFUNC  ");
			stringBuilder.append(" FROM  ");
			stringBuilder.append("   TFPFUN FUN ");
			stringBuilder.append(" WHERE  ");
			stringBuilder.append("   FUN.SITUACAO = 1 AND FUN.CODEMP =:CODEMP AND FUN.VINCULO <> 99");

			if (codFuncList != null) {
				stringBuilder.append("AND FUN.CODFUNC NOT IN (" + codFuncList + ")");
			}

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject jsonAux = new JsonObject();
				jsonAux.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				jsonAux.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				jsonAux.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				jsonAux.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));

				String DESCRCARGAHOR = null;
				// Every employee row triggers its own schedule lookup, plus a description lookup
				// when a code exists. When no code is found, both fields are sent as null.
				BigDecimal CODCARGAHOR = CargaHorariaUtils.getCodCargaHor(jdbc, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), dtIni);

				if (CODCARGAHOR != null) {
					DESCRCARGAHOR = CargaHorariaUtils.getDescricaoCargaHor(jdbc, CODCARGAHOR);
				}
				jsonAux.addProperty("CODCARGAHOR", CODCARGAHOR);
				jsonAux.addProperty("DESCRCARGAHOR", DESCRCARGAHOR);
				list.add(jsonAux);
			}

			result = FolhaReturnObject.createSuccessReturnObject("funcionarios", list, sqlProvider);
		} catch (Exception e) {
			// Failures are returned as an error object rather than thrown, so the caller does not
			// mark a rollback for them.
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionarios escolhidos.", e);
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Returns the change records that already exist. Only jsonInfo from the body is used, and it
	 * is handed to the private overload, which builds the query and the result.
	 */
	public void getDatasExistentes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			json = getDatasExistentes(jsonInfo, jdbc);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as datas já existentes", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the distinct combinations of DTINI, DTFIM, company, employee, employee name and type
	 * found in TFPPONTCF, ordered by DTINI through the provider. The statement has no WHERE clause
	 * of its own.
	 */
	private JsonObject getDatasExistentes(JsonObject jsonInfo, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray list = new JsonArray();
		FolhaSqlProvider sqlProvider = null;
		JsonObject result = new JsonObject();
		StringBuilder stringBuilder = new StringBuilder();

		try {

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

			stringBuilder.append(
					"SELECT DISTINCT TCF.DTINI, TCF.DTFIM, TCF.CODEMP, TCF.CODFUNC, (SELECT NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = TCF.CODEMP AND FUN.CODFUNC = TCF.CODFUNC) AS NOMEFUNC, TCF.TIPTROCA FROM TFPPONTCF TCF ");

			sqlProvider.setOrderCondition("DTINI ");
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				// Numeric columns are read with getString, so CODEMP, CODFUNC and TIPTROCA reach
				// the client as JSON strings, not as the numbers used by the other endpoints.
				json.addProperty("CODEMP", res.getString("CODEMP"));
				json.addProperty("CODFUNC", res.getString("CODFUNC"));
				json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				json.addProperty("TIPTROCA", res.getString("TIPTROCA"));
				json.addProperty("DTINI", sdfDate.format(res.getTimestamp("DTINI")));
				// A null DTFIM leaves the key out of the item entirely, where the list endpoints
				// send an explicit null.
				if (res.getTimestamp("DTFIM") != null) {
					json.addProperty("DTFIM", sdfDate.format(res.getTimestamp("DTFIM")));
				}
				list.add(json);
			}

			result = FolhaReturnObject.createSuccessReturnObject("datas", list, sqlProvider);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as datas existentes.", e);
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

}
