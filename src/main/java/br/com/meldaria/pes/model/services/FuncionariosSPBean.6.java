package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FuncionariosSPBean extends BaseSPBean implements SessionBean {
	
	protected SessionContext context;
	
	/**
	 * Deletes the selected digital-signature reports of one employee in one company. Company and
	 * employee come from the request root; only ID is read from each list element. An empty list
	 * deletes nothing and answers with an empty object.
	 */
	public void removeRelatoriosAssinaturaDigital(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject resultRel = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "codEmp");
			
			JsonArray LISTA = requestBody.getAsJsonArray("listaSelecionados");
			
			sql = new NativeSql(jdbc);
			
			// The statement text is built once; each pass only rebinds the three parameters and
			// runs it again.
			sql.appendSql("DELETE FROM TFPDOCSIGN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ID = :ID");
			for(int aux = 0; aux < LISTA.size(); aux++) {
				JsonObject listaEnv = LISTA.get(aux).getAsJsonObject();
				
				// CODEMP and CODFUNC are rebound on each pass although they are the same for the
				// whole list.
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				sql.setNamedParameter("ID", JsonUtils.getBigDecimal(listaEnv, "ID"));
				
				sql.executeUpdate();
			}
		} catch(Exception e) {
			resultRel = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# remover os relatórios do funcionário.", e);
		} finally {
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			// On success the response is the empty object; only a failure fills it, with the error
			// object.
			ctx.setJsonResponse(resultRel);
		}
	}
	
	/**
	 * Returns VALOR and TIPFOLHA rows for one reference of an employee's health plan. CODEMP and
	 * CODFUNC are bound as strings, while SEQUENCIA and CODCONVENIO are bound as numbers.
	 */
	public void getValoresPlanSaudeSelecionado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject valoresPlanSaude = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");
			BigDecimal CODCONVENIO = JsonUtils.getBigDecimal(requestBody, "CODCONVENIO");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ");
			sql.appendSql("VALOR, ");
			sql.appendSql("TIPFOLHA ");
			sql.appendSql("FROM TFPVPS ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND CODCONVENIO = :CODCONVENIO ");
			sql.appendSql("AND SEQUENCIA = :SEQUENCIA ");
			sql.appendSql("AND REFERENCIA = :REFERENCIA");
			
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODCONVENIO", CODCONVENIO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
					
			res = sql.executeQuery();
			
			while(res.next()) {
				JsonObject resultJson = new JsonObject();
				// Both columns are read as strings, so numeric values reach the JSON as text.
				resultJson.addProperty("VALOR", res.getString("VALOR"));
				resultJson.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
				result.add(resultJson);
			}
			
			// A key with no matching rows gives a success object holding an empty array.
			valoresPlanSaude = FolhaReturnObject.createSuccessReturnObject("valoresPlanSaude", result);
			
		} catch (Exception e) {
			valoresPlanSaude = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os valores da referência.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			// The response is set before the session is closed, so a failure while releasing
			// resources cannot replace it.
			ctx.setJsonResponse(valoresPlanSaude);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			if(res != null) {
				res.close();
			}

		}
		
	}
	
	/**
	 * Like the single-reference lookup but over all references of the plan. REFERENCIA is added to
	 * each row so the client can tell them apart.
	 */
	public void getValoresPlanoSaude(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject valoresPlanSelecionado = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			BigDecimal CODCONVENIO = JsonUtils.getBigDecimal(requestBody, "CODCONVENIO");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ");
			sql.appendSql("VALOR, ");
			sql.appendSql("TIPFOLHA, ");
			sql.appendSql("REFERENCIA ");
			sql.appendSql("FROM TFPVPS ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND CODCONVENIO = :CODCONVENIO ");
			sql.appendSql("AND SEQUENCIA = :SEQUENCIA ");
			
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODCONVENIO", CODCONVENIO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
					
			res = sql.executeQuery();
			
			while(res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("VALOR", res.getString("VALOR"));
				resultJson.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
				resultJson.addProperty("REFERENCIA", res.getString("REFERENCIA"));
				result.add(resultJson);
			}
			
			// The result key is "valoresPlanSaude", the same as in the single-reference lookup, so
			// both replies share one shape.
			valoresPlanSelecionado = FolhaReturnObject.createSuccessReturnObject("valoresPlanSaude", result);
			
		} catch (Exception e) {
			valoresPlanSelecionado = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os valores para o convênio selecionado", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(valoresPlanSelecionado);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			if(res != null) {
				res.close();
			}

		}
		
	}
	
	/**
	 * Applies one operation, chosen by "operacao", to every element of "planoSaude". CODEMP,
	 * CODFUNC, SEQUENCIA, REFERENCIA and CODCONVENIO come from the request root and are shared by
	 * all elements. Band, share, end reference, value and payroll type are read from each element.
	 */
	public void saveUpdateDeletePlanAndValues(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		String operacao = null;
		JsonArray planoSaude = null;
		JsonObject resultJson = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			planoSaude = (JsonArray) JsonUtils.getJsonElement(requestBody, "planoSaude");
			operacao = JsonUtils.getString(requestBody, "operacao");
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");
			BigDecimal CODCONVENIO = JsonUtils.getBigDecimal(requestBody, "CODCONVENIO");
			String VALOR = null;
			String TIPFOLHA = null;
			

			sql = new NativeSql(jdbc);
			
			Iterator<JsonElement> iterator = planoSaude.iterator();
			while(iterator.hasNext()) {
				
				JsonObject planoVinculado = iterator.next().getAsJsonObject();
				
				BigDecimal CODFAIXA = JsonUtils.getBigDecimal(planoVinculado, "CODFAIXA");
				String PARTICIPACAO = JsonUtils.getString(planoVinculado, "PARTICIPACAO");
				
				BigDecimal CODFAIXAPROVENTO = JsonUtils.getBigDecimal(planoVinculado, "CODFAIXAPROVENTO");
				String REFERENCIAFIM = JsonUtils.getString(planoVinculado, "REFERENCIAFIM");
				
				BigDecimal TIPSELECIONADO = JsonUtils.getBigDecimal(planoVinculado, "TIPSELECIONADO");
				// The timestamp is taken per element, so elements of one request can get slightly
				// different DHALTER values.
				Timestamp DHALTER = TimeUtils.getNow();
				
				VALOR = JsonUtils.getString(planoVinculado, "VALOR");
				TIPFOLHA = JsonUtils.getString(planoVinculado, "TIPFOLHA");
				
				// A missing key, a JSON null and an empty string all bind REFERENCIAFIM as null.
				// An empty field from the client is therefore stored as no end reference, not as
				// an empty string.
				if (planoVinculado.get("REFERENCIAFIM") == null || planoVinculado.get("REFERENCIAFIM").isJsonNull()) {
					REFERENCIAFIM = null;
				} else {
					REFERENCIAFIM = JsonUtils.getString(planoVinculado, "REFERENCIAFIM");
					if(REFERENCIAFIM.isEmpty()) {
						REFERENCIAFIM = null;
					}
				}
				
				// Every named parameter is bound on each pass whatever the operation. Each
				// statement text below can then use any subset of them.
				sql.setNamedParameter("CODFAIXA", CODFAIXA);
				sql.setNamedParameter("PARTICIPACAO", PARTICIPACAO);
				sql.setNamedParameter("CODFAIXAPROVENTO", CODFAIXAPROVENTO);
				sql.setNamedParameter("REFERENCIAFIM", REFERENCIAFIM);
				sql.setNamedParameter("TIPSELECIONADO", TIPSELECIONADO);
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("REFERENCIA", REFERENCIA);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				sql.setNamedParameter("CODCONVENIO", CODCONVENIO);
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				sql.setNamedParameter("DHALTER", DHALTER);
				sql.setNamedParameter("VALOR", VALOR);
				sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
				// Only the two INSERT statements store the logged-in user; the updates and deletes
				// leave CODUSU untouched.
				sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
							
				if("adicao".equals(operacao)) {
					sql.appendSql("INSERT INTO TFPPLS ");
					sql.appendSql("(CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO, REFERENCIA, ");
					sql.appendSql("REFERENCIAFIM, TABFAIXA, CODFAIXA, PARTICIPACAO, ");
					sql.appendSql("CODUSU, DHALTER, CODFAIXAPROVENTO) ");
					sql.appendSql("VALUES ");
					sql.appendSql("(:CODEMP, :CODFUNC, :SEQUENCIA, :CODCONVENIO, :REFERENCIA, ");
					// The TABFAIXA column is filled from the element's TIPSELECIONADO.
					sql.appendSql(":REFERENCIAFIM, :TIPSELECIONADO, :CODFAIXA, :PARTICIPACAO, ");
					sql.appendSql(":CODUSU, :DHALTER, :CODFAIXAPROVENTO)");
				} else if("edicao".equals(operacao)) {
					sql.appendSql("UPDATE TFPPLS ");
					// TABFAIXA is set from TIPSELECIONADO here as well, matching the insert.
					sql.appendSql("SET REFERENCIAFIM = :REFERENCIAFIM, TABFAIXA = :TIPSELECIONADO, PARTICIPACAO = :PARTICIPACAO, ");
					sql.appendSql("DHALTER = :DHALTER, CODFAIXAPROVENTO = :CODFAIXAPROVENTO, CODFAIXA = :CODFAIXA ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO");
				} else if("adicaoValores".equals(operacao)) {
					sql.appendSql("INSERT INTO TFPVPS (CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO, REFERENCIA, VALOR, CODUSU, DHALTER, TIPFOLHA) ");
					sql.appendSql("VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODCONVENIO, :REFERENCIA, :VALOR, :CODUSU, :DHALTER, :TIPFOLHA)");
				} else if("edicaoValores".equals(operacao)) {
					sql.appendSql("UPDATE TFPVPS SET VALOR = :VALOR, TIPFOLHA = :TIPFOLHA, DHALTER = :DHALTER ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO AND REFERENCIA = :REFERENCIA");
				} else if("deleta".equals(operacao)) {
					sql.appendSql("DELETE FROM TFPVPS  ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO AND REFERENCIA = :REFERENCIA");
				} else if("deletaConvenio".equals(operacao)){
					sql.appendSql("DELETE FROM TFPPLS ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO AND REFERENCIA = :REFERENCIA");
				}
				
				sql.executeUpdate();
			}
			// On success the response echoes the received "planoSaude" array unchanged.
			resultJson = FolhaReturnObject.createSuccessReturnObject("resultJson", planoSaude);
		} catch (Exception e) {
			// The error message depends on the operation. For an operation name not listed, the
			// response stays the empty object created above.
			if("adicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao vincular plano de saúde.", e);
			}
			if("edicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao editar plano de saúde.", e);
			}
			if("adicaoValores".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao adicionar valor para o plano de saúde.", e);
			}
			if("edicaoValores".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao editar valor para o plano de saúde.", e);
			}
			if("deleta".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao deletar valor para o plano de saúde.", e);
			}
			if("deletaConvenio".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao deletar o plano de saúde.", e);
			}
			// When a session context is present, the container transaction is marked for rollback.
			// Rows changed by earlier elements of the same request are then undone with the
			// failing one.
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally, so the client always gets either the success object,
			// an error object or the initial empty object.
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			if(res != null) {
				res.close();
			}

		}
	}

	/**
	 * Returns the logged configurations of group 2, the same group that saveConfiguration writes.
	 */
	public void getConfiguration(ServiceContext ctx) throws Exception {
		ctx.setJsonResponse(FolhaConfigUtils.getLoggedConfigurations(2));
	}

	public void saveConfiguration(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;		
		JsonObject error = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// The object starts as a success reply. The "success" property added next carries the
			// boolean returned by the save, so a false result still arrives inside a success
			// object.
			error = FolhaReturnObject.createSuccessReturnObject();
			error.addProperty("success", Boolean.valueOf(FolhaConfigUtils.saveConfiguration(ctx.getJsonRequestBody(), 2)));
		} catch (Exception e) {
			error = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar as configurações.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(error);
			JapeSession.close(hnd);
		}
	}
	
}
