/*
 * Serves JSON requests for process settings and for company lists, with each public handler
 * reading the request body from its ServiceContext and writing the JSON response back into that
 * context instead of returning a value. Every handler follows the same pattern: open a
 * JapeSession, take the JdbcWrapper from the DWF entity facade, open a folha session on it, do its
 * work, then in finally close the handle and wrapper and set the response. Process settings are
 * read and saved through the ProcessoManager singleton, and saving runs inside
 * execWithAutonomousTX. Company lists come from native SQL over TFPEMP joined to TSIEMP.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class ConfiguracaoProcessosSPBean extends BaseSPBean implements SessionBean {

	
	public ConfiguracaoProcessosSPBean() {
	}
	
	/**
	 * Needs both type and CODGRU in the body. A missing key makes get return null, and the
	 * dereference that follows throws, so the catch builds the failure object. The Processo that
	 * ProcessoManager gives for that group and type is sent back as JSON under the key proc.
	 */
	public void getProcesso(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = br.com.meldaria.jape.core.JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			ProcessoManager.RequestType type = ProcessoManager.RequestType.parse(requestBody.get("type").getAsString());
			BigDecimal codGru = requestBody.get("CODGRU").getAsBigDecimal();
			Processo proc = ProcessoManager.singleton().getOrCreateSettings(codGru, type);
			
			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject.createSuccessReturnObject("proc", proc.toJson());
		} catch (Exception e) {
			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject
					.createExceptionReturnObject("#Falha# ao carregar configurações", e);
			// context is the session context inherited from the base bean. The check avoids a
			// NullPointerException when no context was set, and in that case no rollback is
			// marked.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// This block runs on success and on failure, so the handle and wrapper are closed even
			// when the body threw. The client receives whichever object result holds at that
			// point.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Reads no request fields. It returns every process as serialized by
	 * ProcessoManager.toJsonArray, under the key processos.
	 */
	public void getAllProcessos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = br.com.meldaria.jape.core.JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha.openSession(jdbc);
			
			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject.createSuccessReturnObject("processos", ProcessoManager.singleton().toJsonArray());
		} catch (Exception e) {
			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject
					.createExceptionReturnObject("Falha ao carregar os processos.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Handles failures at two levels. An error while opening the sessions or reading the body
	 * produces the full exception return object and marks rollback. An error from saveChanges,
	 * including the PES_E00093 and PES_E00763 registrations, only sets success to false and prints
	 * the stack trace, with no rollback mark.
	 */
	public void setProcesso(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			hnd = br.com.meldaria.jape.core.JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			try {
				// The save runs in the transaction opened by execWithAutonomousTX inside
				// saveChanges, not directly in this method's session.
				saveChanges(jdbc, requestBody);
				result.addProperty("success", true);
			} catch(Exception exception) {
				result.addProperty("success", false);
				exception.printStackTrace();
			}
		} catch (Exception exception) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar o processo.", exception);
			if(context != null) 
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}

	/**
	 * Reads CODGRU through JsonUtils.getBigDecimal and returns the companies tied to that group
	 * under the key EMPS.
	 */
	public void getEmpresasFromGru(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = br.com.meldaria.jape.core.JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codGru = JsonUtils.getBigDecimal(requestBody, "CODGRU");

			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject.createSuccessReturnObject("EMPS",
					getEmpresas(jdbc, codGru));
		} catch (Exception e) {
			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject
					.createExceptionReturnObject("#Falha ao buscar# empresas do grupo.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Returns the companies that are not listed in the optional EMPS array. Each entry of that
	 * array is an object with a CODEMP. Example: EMPS [{CODEMP:1},{CODEMP:5}] builds empList
	 * "1,5", which gives NOT IN (1,5). When EMPS is absent or empty, empList stays null, no WHERE
	 * clause is added, and every company from the join is returned.
	 */
	public void getAllEmps(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = br.com.meldaria.jape.core.JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha.openSession(jdbc);
			
			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray emps = null;
			String empList = null;
			if(JsonUtils.getJsonElement(requestBody, "EMPS") != null) {
				emps = JsonUtils.getJsonElement(requestBody, "EMPS").getAsJsonArray(); 
				// An empty array must leave empList null, because NOT IN () is not valid SQL.
				if(emps.size() > 0) {
					empList = ""; 
					for(int i = 0; i < emps.size(); i++) {
						final JsonObject json = emps.get(i).getAsJsonObject();
						// Only numeric codes go into the SQL text
						empList += (json.get("CODEMP").getAsBigDecimal().toPlainString());
						// The comma goes only between items. A single entry therefore yields just
						// its code, for example "7".
						if(i < emps.size()-1)
							empList += ",";
					}
				}
			}
			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject.createSuccessReturnObject("EMPS", getAllEmps(jdbc, empList));
		} catch (Exception e) {
			result = br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject
					.createExceptionReturnObject("#Falha# ao buscar empresas", e);
			if(context != null) 
				context.setRollbackOnly();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Lists CODEMP and NOMEFANTASIA for each company in TFPEMP that has a TFPPGE row with the
	 * given CODGRU. The group is bound as a named parameter, not pasted into the text. A company
	 * with several matching TFPPGE rows appears once per row, because the inner joins do not
	 * remove duplicates.
	 */
	private JsonArray getEmpresas(JdbcWrapper jdbc, BigDecimal codGru) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql("   TSI.CODEMP ");
		sql.appendSql("   ,TSI.NOMEFANTASIA ");
		sql.appendSql(" FROM ");
		sql.appendSql("   TFPEMP EMP ");
		sql.appendSql(" INNER JOIN TSIEMP TSI ON TSI.CODEMP = EMP.CODEMP ");
		sql.appendSql(" INNER JOIN TFPPGE PGE ON EMP.CODEMP = PGE.CODEMP ");
		sql.appendSql(" WHERE ");
		sql.appendSql("   PGE.CODGRU =:CODGRU ");
		
		sql.setNamedParameter("CODGRU", codGru);
		
		ResultSet res = sql.executeQuery();
		
		final JsonArray result = new JsonArray();
		while(res.next()) {
			final JsonObject resultJson = new JsonObject();
			resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
			result.add(resultJson);
		}
		
		// Frees the statement and cursor only after every row has been copied into the JsonArray,
		// so the returned array no longer depends on them.
		if(sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		
		if(res != null) {
			res.close();
			res = null;
		}
		return result;
		
	}
	
	/**
	 * Uses the same columns and row mapping as getEmpresas but has no group join. When empList is
	 * given, it is concatenated into a NOT IN list, so it must be a comma-separated run of plain
	 * numbers like the one the public getAllEmps builds.
	 */
	private JsonArray getAllEmps(JdbcWrapper jdbc, String empList) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql("   TSI.CODEMP ");
		sql.appendSql("   ,TSI.NOMEFANTASIA ");
		sql.appendSql(" FROM ");
		sql.appendSql("   TFPEMP EMP ");
		sql.appendSql(" INNER JOIN TSIEMP TSI ON TSI.CODEMP = EMP.CODEMP ");
		// The previous fragment ends with a space, so this WHERE, which has no leading space,
		// still joins into valid SQL.
		if(empList != null) 
			sql.appendSql("WHERE EMP.CODEMP NOT IN (" + empList + ")");
		
		ResultSet res = sql.executeQuery();
		
		final JsonArray result = new JsonArray();
		while(res.next()) {
			final JsonObject resultJson = new JsonObject();
			resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
			result.add(resultJson);
		}
		
		if(sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		
		if(res != null) {
			res.close();
			res = null;
		}
		return result;
	}
	
	//*** Save Settings
	private void saveChanges(final JdbcWrapper jdbc, final JsonObject requestBody) throws Exception {
		// The anonymous NewTXBody captures requestBody, which is why the parameters are final. Its
		// null return value is not used.
		JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

			@Override
			public Object run() throws Exception {
				// CODGRU is checked first, so a group that is missing or JSON null fails with
				// PES_E00093 before anything is saved. The value returned by SKError.registry is
				// cast to Exception and thrown.
				if(!isJsonNotNull(requestBody, "CODGRU"))
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00093", new Exception("CODGRU Vazio!"));
				final BigDecimal codGru = requestBody.get("CODGRU").getAsBigDecimal();
				// Without a proc object the call fails with PES_E00763. With one, the object is
				// passed to ProcessoManager.saveProcesso together with the group.
				if(requestBody.has("proc")) {
					JsonObject processo = requestBody.get("proc").getAsJsonObject();
					ProcessoManager.singleton().saveProcesso(codGru, processo);
					return null;
				}else
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00763", new Exception("Erro ao tentar salvar processo"));
			}
		});
	}

	//Auxiliares
	
	/*
	* Verifica se objeto presente e não nulo
	*/
	private boolean isJsonNotNull(JsonObject json, String key) {
		// True only when the key exists and its value is not JSON null. Gson's get returns Java
		// null for an absent key, so both checks are needed.
		return (json.get(key) != null) && (!json.get(key).isJsonNull());
	}
}
