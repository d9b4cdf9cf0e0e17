/*
 * Serves JSON service calls that search, group, read and update the TSIPAR rows whose MODULO is
 * 'F', register a webhook through GupyHelper, and list or compare the history rows of TFPEVEHIST
 * with the current TFPEVE rows. Each public method takes a ServiceContext, opens a JapeSession and
 * a JdbcWrapper, reads its input from the JSON request body, runs native SQL and writes one
 * FolhaReturnObject as the JSON response in its finally block. Failures are not thrown to the
 * caller: they become an exception return object, and the transaction is marked for rollback when
 * a context exists. The event audit path runs public getEvento, then private getEvento, which
 * combines field labels, current values, historical values and the editing user through the
 * private helpers below it, all sharing one JdbcWrapper.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.GupyHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Session bean whose public methods are the service entry points. The private methods after
 * getEvento serve only the event history endpoints, and they use the caller's JdbcWrapper instead
 * of opening their own session.
 */
public class CentralAjudaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Searches the parameters whose CHAVE or DESCRICAO contains the request's pesquisa text and
	 * returns them under parametros as chave/label pairs, ordered by CHAVE.
	 */
	public void getParametrosDaPesquisa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonArray result = new JsonArray();
		JsonObject finalResult = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			// Each public method calls JdbcWrapperFolha.openSession on the wrapper before any
			// NativeSql is built on it.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String pesquisa = JsonUtils.getString(requestBody, "pesquisa");

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT CHAVE, DESCRICAO FROM TSIPAR WHERE (DESCRICAO LIKE :DESCRICAO OR CHAVE LIKE :CHAVE) AND MODULO = 'F' ORDER BY CHAVE");
			// The same text is wrapped in % on both sides for both columns, so a search for SAL
			// matches ASAL, SALX and SAL. A missing pesquisa is concatenated as the text null, and
			// an empty one matches every row of the module.
			sql.setNamedParameter("DESCRICAO", "%" + pesquisa + "%");
			sql.setNamedParameter("CHAVE", "%" + pesquisa + "%");

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("chave", res.getString("CHAVE"));
				resultJson.addProperty("label", res.getString("DESCRICAO"));

				result.add(resultJson);
			}

			finalResult = FolhaReturnObject.createSuccessReturnObject("parametros", result);
		} catch (Exception e) {
			// The error becomes the response instead of being rethrown, and the return still runs
			// the finally block, which sends this object.
			finalResult = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de parâmetros da folha.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			// Runs on both the success and the failure path, so the response is set before the
			// session and the SQL resources are released.
			ctx.setJsonResponse(finalResult);

			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Lists the distinct ABA values of module F in ascending order as menu objects, each with
	 * isOpened false and a list property.
	 */
	public void getMenusParametros(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonArray result = new JsonArray();
		JsonObject finalResult = new JsonObject();

		JsonArray parametros = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT DISTINCT(ABA) FROM TSIPAR WHERE MODULO = 'F' ORDER BY ABA ");

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("name", res.getString("ABA"));
				resultJson.addProperty("isOpened", false);
				// Every menu object receives the same JsonArray instance, which stays empty here.
				// Adding to one menu's list inside this object tree would show in all of them.
				resultJson.add("list", parametros);

				result.add(resultJson);
			}

			finalResult = FolhaReturnObject.createSuccessReturnObject("menus", result);
		} catch (Exception e) {
			finalResult = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de menus dos parâmetros da folha.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(finalResult);

			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
	
	/**
	 * Returns the chave/label pairs of one menu. The request's menu value is bound to ABA LIKE
	 * without wildcards, so it matches exactly unless it carries its own % or _ characters.
	 */
	public void getParametrosPorMenu(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonArray result = new JsonArray();
		JsonObject finalResult = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String menu = JsonUtils.getString(requestBody, "menu");

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT CHAVE, DESCRICAO FROM TSIPAR WHERE ABA LIKE :ABA AND MODULO = 'F' ORDER BY CHAVE");
			sql.setNamedParameter("ABA", menu);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("chave", res.getString("CHAVE"));
				resultJson.addProperty("label", res.getString("DESCRICAO"));

				result.add(resultJson);
			}

			finalResult = FolhaReturnObject.createSuccessReturnObject("parametros", result);
		} catch (Exception e) {
			finalResult = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de parâmetros da folha.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(finalResult);

			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Loads one parameter's full record. The parameter text goes to CHAVE LIKE without wildcards
	 * and without a MODULO filter, and only the first returned row is read.
	 */
	public void getInfoFromParameter(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject resultJson = new JsonObject();
		JsonObject finalResult = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String parametro = JsonUtils.getString(requestBody, "parametro");


			sql = new NativeSql(jdbc);

			sql.appendSql(
					" SELECT CHAVE, DESCRICAO, TIPO, ABA, LOGICO, INTEIRO, NUMDEC, DATA, TEXTO FROM TSIPAR WHERE CHAVE LIKE :CHAVE");
			sql.setNamedParameter("CHAVE", parametro);

			res = sql.executeQuery();

			// When no row matches, resultJson stays the empty object created above and is still
			// returned as a success under info.
			if (res.next()) {
				resultJson = new JsonObject();

				resultJson.addProperty("chave", res.getString("CHAVE"));
				resultJson.addProperty("descricao", res.getString("DESCRICAO"));

				resultJson.addProperty("tipo", res.getString("TIPO"));
				resultJson.addProperty("aba", res.getString("ABA"));

				// Only the exact text S gives true; N, null or any other value gives false.
				if (res.getString("LOGICO") != null && "S".equals(res.getString("LOGICO"))) {
					resultJson.addProperty("logico", true);
				} else {
					resultJson.addProperty("logico", false);
				}

				// The null test uses getBigDecimal because getInt returns 0 for SQL NULL. Absent
				// numbers are sent as an empty string rather than as 0.
				if (res.getBigDecimal("INTEIRO") != null) {
					resultJson.addProperty("inteiro", res.getInt("INTEIRO"));
				} else {
					resultJson.addProperty("inteiro", "");
				}
				
				if (res.getBigDecimal("NUMDEC") != null) {
					resultJson.addProperty("numDec", res.getBigDecimal("NUMDEC"));
				} else {
					resultJson.addProperty("numDec", "");
				}
				
				if (res.getDate("DATA") != null) {
					// Formats the date as a two-digit day, a two-digit month and a four-digit
					// year, separated by slashes. The time of day is dropped.
					resultJson.addProperty("data", (new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DATA"))));
				} else {
					resultJson.addProperty("data", "");
				}
				


				if (res.getString("TEXTO") != null) {
					resultJson.addProperty("texto", res.getString("TEXTO"));
				} else {
					resultJson.addProperty("texto", "");
				}

			}

			finalResult = FolhaReturnObject.createSuccessReturnObject("info", resultJson);
		} catch (Exception e) {
			finalResult = FolhaReturnObject
					.createExceptionReturnObject("#Não foi possível# carregar a informação do parâmetro selecionado.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(finalResult);

			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
	
	/**
	 * Writes a new value for one parameter. The tipo sent in infoParametro chooses which column is
	 * updated, and the row is matched by chave within module F.
	 */
	public void saveInfoParameter(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject finalResult = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject infoParametro = JsonUtils.getJsonObject(requestBody, "infoParametro");
			
			String chave = JsonUtils.getString(infoParametro, "chave");
			String tipo = JsonUtils.getString(infoParametro, "tipo");
			
			Boolean logico = null;
			Integer inteiro = null;
			BigDecimal numDec = null;
			Date data = null;
			String texto = null;
			
			if (infoParametro.has("logico")) {
				logico = JsonUtils.getBoolean(infoParametro, "logico");
			}
			
			// An empty string counts as absent and leaves the variable null, so the selected
			// column is then written as NULL.
			if (infoParametro.has("inteiro") && !JsonUtils.getString(infoParametro, "inteiro").isEmpty()) {
				inteiro = JsonUtils.getInt(infoParametro, "inteiro");
			}
			
			if (infoParametro.has("numDec") && !JsonUtils.getString(infoParametro, "numDec").isEmpty()) {
				numDec = JsonUtils.getBigDecimal(infoParametro, "numDec");
			}
			
			if (infoParametro.has("data") && !JsonUtils.getString(infoParametro, "data").isEmpty()) {
				data = JsonUtils.getTimestamp(infoParametro, "data");
			}
			
			if (infoParametro.has("texto") && !JsonUtils.getString(infoParametro, "texto").isEmpty()) {
				texto = JsonUtils.getString(infoParametro, "texto");
			}
			
			boolean realizaUpdate = false;
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql(
					"UPDATE TSIPAR SET ");

			// Only one branch of this else-if chain runs, so realizaUpdate is still false at every
			// comma check below and exactly one column is set. Tipo C matches here, so the TEXTO
			// branch below writes only for tipo T.
			if ("I".equals(tipo) || "C".equals(tipo)) {
				sql.appendSql(" INTEIRO = :INTEIRO ");
				sql.setNamedParameter("INTEIRO", inteiro);
				realizaUpdate = true;
			} else if ("F".equals(tipo)) {
				if (realizaUpdate) {
					sql.appendSql(",");
				}
				sql.appendSql(" NUMDEC = :NUMDEC ");
				sql.setNamedParameter("NUMDEC", numDec);
				realizaUpdate = true;
			} else if ("L".equals(tipo)) {
				// logico is unboxed here, so tipo L needs a logico property in the request;
				// without it the unboxing throws and the catch returns the error response. True
				// stores S and false stores N.
				String logicoSouN = logico ? "S" : "N";
				if (realizaUpdate) {
					sql.appendSql(",");
				}
				sql.appendSql(" LOGICO = :LOGICO ");
				sql.setNamedParameter("LOGICO", logicoSouN);
				realizaUpdate = true;
			} else if ("C".equals(tipo) || "T".equals(tipo)) {
				if (realizaUpdate) {
					sql.appendSql(",");
				}
				sql.appendSql(" TEXTO = :TEXTO ");
				sql.setNamedParameter("TEXTO", texto);
				realizaUpdate = true;
			} else if ("D".equals(tipo)) {
				if (realizaUpdate) {
					sql.appendSql(",");
				}
				sql.appendSql(" DATA = :DATA ");
				sql.setNamedParameter("DATA", data);
				realizaUpdate = true;
			}
			
			// Each SET fragment ends with a space, which keeps this clause separated from the
			// column assignment.
			sql.appendSql("WHERE CHAVE = :CHAVE AND MODULO = 'F'");
			sql.setNamedParameter("CHAVE", chave);
			
			// An unrecognised or missing tipo leaves the statement with no SET column. It is then
			// never run, and the call still reports success.
			if (realizaUpdate)
				sql.executeUpdate();

			NativeSql.releaseResources(sql);

			finalResult = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			finalResult = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar as informações do parâmetro.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(finalResult);

			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * Builds the webhook address by appending /mgepes/gupy to the request's url and passes it to
	 * GupyHelper.configureWebhook. A url value X becomes X/mgepes/gupy with no slash handling, so
	 * an X with a trailing slash yields a double slash.
	 */
	public void updateGupyToken(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			String url = JsonUtils.getString(ctx.getJsonRequestBody(), "url");

			url += "/mgepes/gupy";

			GupyHelper gupy = new GupyHelper();

			gupy.configureWebhook(url);

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as informações do usuário.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			// Unlike the parameter endpoints, these methods close the session only when it was
			// opened, and they write the response after closing it.
			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Reads jsonInfo, which configures FolhaSqlProvider, and an optional filter from the request,
	 * then delegates the query to the private loadEventos.
	 */
	public void loadEventos(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			JsonObject filter = null;
			
			// An absent filter and an explicit JSON null are treated the same way, so both list
			// every history row with no WHERE clause.
			if (requestBody.get("filter") != null && !requestBody.get("filter").isJsonNull()) {
				filter = requestBody.getAsJsonObject("filter");
			}
			
			result = loadEventos(jdbc, jsonInfo, filter);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as informações do usuário.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Returns under info a field-by-field comparison of one history row (codHist) with the current
	 * event row (codEvento), plus the user recorded on that history row.
	 */
	public void getEvento(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "codEvento");
			BigDecimal codHist = JsonUtils.getBigDecimal(requestBody, "codHist");
			
			result = FolhaReturnObject.createSuccessReturnObject("info", getEvento(jdbc, codHist, codEvento));
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as informações do usuário.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Builds the history query and hands it to FolhaSqlProvider as a sub-select ordered by DTALTER
	 * descending. Each row is mapped to CODHIST, CODEVENTO, DESCRICAO and DTALTER, and the
	 * provider is passed into the success object together with the list.
	 */
	private JsonObject loadEventos(JdbcWrapper jdbc, JsonObject jsonInfo, JsonObject filter) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();
		sqlProvider.setOrderCondition("DTALTER DESC");
		
		try {
			StringBuilder query = new StringBuilder();
			
			query.append("SELECT ( ");
			// A history row without its own DESCREVENTO falls back to the description of the
			// TFPEVE event with the same CODEVENTO.
			query.append("    CASE WHEN DESCREVENTO IS NULL THEN (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO=HIST.CODEVENTO)");
			query.append("    ELSE DESCREVENTO END");
			query.append(") AS DESCRICAO, HIST.* FROM TFPEVEHIST HIST");
			
			if (filter != null) {
				BigDecimal codEvento = JsonUtils.getBigDecimal(filter, "CODEVENTO");
				String dtIni = JsonUtils.getString(filter, "dtIni");
				String dtFim = JsonUtils.getString(filter, "dtFim");
				
				// When a filter is present, CODEVENTO is always bound, even if the filter lacks
				// it. The date bounds are optional and inclusive, and each is added only when
				// non-empty.
				query.append(" WHERE CODEVENTO=:CODEVENTO ");
				sqlProvider.setNamedParameter("CODEVENTO", codEvento);
				
				if (dtIni != null && !"".equals(dtIni)) {
					query.append(" AND DTALTER >= :DTINI ");
					sqlProvider.setNamedParameter("DTINI", TimeUtils.toTimestamp(dtIni));
				}
				
				if (dtFim != null && !"".equals(dtFim)) {
					query.append(" AND DTALTER <= :DTFIM ");
					sqlProvider.setNamedParameter("DTFIM", TimeUtils.toTimestamp(dtFim));
				}
			}

			sqlProvider.setSqlStatement(query.toString());
			
			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();
			
			JsonArray list = new JsonArray();
			
			while (res.next()) {
				JsonObject json = new JsonObject();
				
				json.addProperty("CODHIST", res.getBigDecimal("CODHIST"));
				json.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
				json.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				json.addProperty("DTALTER", TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp("DTALTER")));
				
				list.add(json);
			}
			
			return FolhaReturnObject.createSuccessReturnObject("eventos", list, sqlProvider);
			
		} catch (Exception e) {
			// The exception is rethrown unchanged so the public caller turns it into the error
			// response, while finally still releases the statement and the result set.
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
	
	/**
	 * Joins four lookups: the TFPEVE column labels, the current event row, the history row, and
	 * the user named by the history row's CODUSU.
	 */
	private JsonObject getEvento(JdbcWrapper jdbc, BigDecimal codHist, BigDecimal codEvento) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try {

			
			HashMap<String, String> fields = getTFPEVEFields(jdbc);
			HashMap<String, Object> tfpeve = getEventoValue(jdbc, false, codEvento);
			HashMap<String, Object> tfpevehist = getEventoValue(jdbc, true, codHist);
			
			Object codUsu = tfpevehist.get("CODUSU");
			
			// CODUSU is taken out before the loop so it is not listed as a compared field;
			// getEventoValue already drops it from the current row.
			tfpevehist.remove("CODUSU");
			
			JsonArray result = new JsonArray();
			
			for (Map.Entry<String, Object> entry : tfpevehist.entrySet()) {
				
				// Columns whose historical value is SQL NULL are skipped, while a stored text NULL
				// is shown as Vazio.
				if (entry.getValue() == null)
					continue;
				
				JsonObject field = new JsonObject();
				
				String etValue = (String) entry.getValue();
				String key = entry.getKey();
				
				String value = etValue.equals("NULL") ? "Vazio" : etValue;
				
				// The current value is looked up by the same column name. When TFPEVE has no value
				// there, atual is sent as JSON null.
				boolean isNull = tfpeve.get(key) == null;
				
				String atValue = isNull ? null : tfpeve.get(key).toString();

				// Flag values S and N are shown as Sim and Não on both sides. For example, a
				// current N and an original S give atual Não and original Sim.
				if ("S".equals(atValue) || "N".equals(atValue)) {
					atValue = "S".equals(atValue) ? "Sim" : "Não";
				}
				
				if ("S".equals(value) || "N".equals(value)) {
					value = "S".equals(value) ? "Sim" : "Não";
				}
				
				// label is null for any column without a TDDCAM entry under TFPEVE.
				field.addProperty("label", fields.get(key));
				field.addProperty("original", value);
				field.addProperty("atual", atValue);
				field.addProperty("field", key);
				
				result.add(field);
			}
			
			JsonObject json = new JsonObject();
			
			json.add("audits", result);
			json.add("user", getUsuInfo(jdbc, codUsu));
			
			return json;
			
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
	
	/**
	 * Maps each TFPEVE column name to its DESCRCAMPO text from TDDCAM. A repeated NOMECAMPO keeps
	 * the last description read.
	 */
	private HashMap<String, String> getTFPEVEFields(JdbcWrapper jdbc) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		
		HashMap<String, String> result = new HashMap<>();
		
		try {
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT NOMECAMPO, DESCRCAMPO FROM TDDCAM WHERE NOMETAB='TFPEVE'");
			
			res = sql.executeQuery();
			
			while (res.next()) {
				result.put(res.getString("NOMECAMPO"), res.getString("DESCRCAMPO"));
			}
			
			return result;
			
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
	
	/**
	 * Reads one row of TFPEVE by CODEVENTO, or one row of TFPEVEHIST by CODHIST, into a map keyed
	 * by upper-case column name. No row gives an empty map, and several rows leave the last row's
	 * values.
	 */
	private HashMap<String, Object> getEventoValue(JdbcWrapper jdbc, boolean isHist, BigDecimal cod) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		
		HashMap<String, Object> result = new HashMap<>();
		
		try {
			
			sql = new NativeSql(jdbc);
			
			if (!isHist) {
				sql.appendSql("SELECT * FROM TFPEVE WHERE CODEVENTO=:COD");
			} else {
				sql.appendSql("SELECT * FROM TFPEVEHIST WHERE CODHIST=:COD");
			}
			
			sql.setNamedParameter("COD", cod);
			
			res = sql.executeQuery();
			
			// Key and timestamp columns are never compared. CODUSU is dropped only for the current
			// row, because the history caller needs it to find the user.
			List<String> notUsableFields = new ArrayList<>();
			
			notUsableFields.add("CODEVENTO");
			notUsableFields.add("CODHIST");
			notUsableFields.add("DTALTER");
			
			if (!isHist) {
				notUsableFields.add("CODUSU");
			}
			
			ResultSetMetaData meta = res.getMetaData();
			
			int columnCount = meta.getColumnCount();
			
			while (res.next()) {
				
				for (int i = 1; i <= columnCount; i++) {
					String column = meta.getColumnName(i).toUpperCase();
					String type = meta.getColumnTypeName(i).toUpperCase();
					
					if (notUsableFields.indexOf(column) == -1) {
						// The value's Java type follows the database type name. Numeric names give
						// BigDecimal; INT and SMALLINT give Integer, with 0 for NULL because
						// getInt returns 0; character names give String; date names give
						// day/month/year text. Columns of any other type name are left out of the
						// map.
						if ("NUMBER".equals(type)) {
							result.put(column, res.getBigDecimal(column));
						} else if ("FLOAT".equals(type)) {
							result.put(column, res.getBigDecimal(column));
						} else if ("MONEY".equals(type)) {
							result.put(column, res.getBigDecimal(column));
						} else if ("NUMERIC".equals(type)) {
							result.put(column, res.getBigDecimal(column));
						} else if ("INT".equals(type)) {
							result.put(column, res.getInt(column));
						} else if ("SMALLINT".equals(type)) {
							result.put(column, res.getInt(column));
						} else if ("VARCHAR".equals(type)) {
							result.put(column, res.getString(column));
						} else if ("VARCHAR2".equals(type)) {
							result.put(column, res.getString(column));
						} else if ("CHAR".equals(type)) {
							result.put(column, res.getString(column));
						} else if ("TEXT".equals(type)) {
							result.put(column, res.getString(column));
						} else if ("DATE".equals(type)) {
							result.put(column, (res.getDate(column) == null ? null :TimeUtils.formataDDMMYYYY(res.getDate(column))));
						} else if ("DATETIME".equals(type)) {
							result.put(column, (res.getDate(column) == null ? null :TimeUtils.formataDDMMYYYY(res.getDate(column))));
						} else if ("TIMESTAMP".equals(type)) {
							// TIMESTAMP values are also cut to the date part, so values on the
							// same day with different times produce the same text.
							result.put(column, (res.getTimestamp(column) == null ? null :TimeUtils.formataDDMMYYYY(res.getTimestamp(column))));
						}
					}
				}
				
			}
			
			return result;
			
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
	
	/**
	 * Loads the user whose CODUSU came from the history row, with the employee name, the company
	 * name and a picture. It fails with the registered PES_E00651 error when no user exists.
	 */
	private JsonObject getUsuInfo(JdbcWrapper jdbc, Object cod) throws Exception {
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try {

			// cod must be a String holding a number. For example, the text 12 parses to the double
			// 12.0, and BigDecimal.valueOf turns that into 12.0.
			BigDecimal codUsu = BigDecimal.valueOf(Double.parseDouble((String) cod));
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT USU.CODUSU, USU.NOMEUSU, USU.CODFUNC, USU.CODEMP, (");
			sql.appendSql("    CASE WHEN USU.CODFUNC IS NOT NULL THEN (");
			sql.appendSql("            SELECT NOMEFUNC FROM TFPFUN");
			sql.appendSql("            WHERE CODEMP=USU.CODEMP AND CODFUNC=USU.CODFUNC)");
			sql.appendSql("    END) AS NOMEFUNC, (");
			sql.appendSql("    CASE WHEN USU.CODEMP IS NOT NULL THEN (");
			sql.appendSql("            SELECT NOMEFANTASIA FROM TSIEMP");
			sql.appendSql("            WHERE CODEMP=USU.CODEMP)");
			sql.appendSql("    END) AS NOMEFANTASIA, (");
			// When CODEMP is set, this first branch wins even if CODFUNC is null, so FOTO is used
			// only when both CODEMP and CODFUNC are null.
			sql.appendSql("    CASE WHEN USU.CODEMP IS NOT NULL THEN (");
			sql.appendSql("            SELECT IMAGEM FROM TFPFUN");
			sql.appendSql("            WHERE CODEMP=USU.CODEMP AND CODFUNC=USU.CODFUNC)");
			sql.appendSql("         WHEN USU.CODFUNC IS NULL THEN USU.FOTO");
			sql.appendSql("    END) AS IMAGEM FROM TSIUSU USU WHERE CODUSU=:CODUSU");
			
			sql.setNamedParameter("CODUSU", codUsu);
			
			res = sql.executeQuery();
			
			if (res.next()) {
				JsonObject json = new JsonObject();

				json.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("NOMEUSU", res.getString("NOMEUSU"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				json.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));

				
				return json;
				
			} else {
				// Registers the error through SKError at ERROR level and throws the returned
				// object, so getEvento fails and the endpoint answers with its error response.
				throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00651", new Exception("Nenhum usuário encontrado!"));
			}
			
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
}
