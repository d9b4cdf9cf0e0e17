/*
 * Session bean whose four operations share one pattern. Each opens a Jape session, gets the JDBC
 * wrapper from the DWF facade and opens the folha session. It then reads the request JSON and
 * delegates the work to a FaleComORhHelper built on that wrapper and facade, wrapping the outcome
 * with FolhaReturnObject. On an exception each builds an error return object and marks the
 * transaction for rollback when an EJB context exists. In finally each closes the session handle
 * and writes the result to the response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.FaleComORhHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

public class FaleComORHSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	
	public void getMensagensRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			// The "filtro" object is passed to the helper as read, and the helper's result is
			// returned under "mensagensResult".
			JsonObject filtro = JsonUtils.getJsonObject(requestBody, "filtro");
			
			FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				JsonObject mensagensRH = helper.helperGetMensagensRH(filtro);
			result = FolhaReturnObject.createSuccessReturnObject("mensagensResult", mensagensRH);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as mensagens dos usuários.", e);
			// Marks the container transaction for rollback, so work the helper did before the
			// failure is not committed.
			if (context != null)
				context.setRollbackOnly();
				// The return does not skip finally, so the error result is still written to the
				// response.
				return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	public void salvarRespostaRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();		
		JsonObject respostaObj = new JsonObject();
		JsonObject retornoResposta = new JsonObject();
		// The current user's ID is taken before the session opens and is passed to
		// helperSaveResposta together with the message id and the answer text.
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// An explicit JSON null for "mensagem" is rejected with the registered error
			// PES_E01109, which the catch block turns into an error response.
			if(requestBody.get("mensagem").isJsonNull())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01109", new Exception("Corpo de resposta do JSON vazio!"));
			respostaObj = requestBody.getAsJsonObject("mensagem");
			
			String resposta = JsonUtils.getString(respostaObj, "resposta");
			BigDecimal id = JsonUtils.getBigDecimal(respostaObj, "id");
			
			FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				retornoResposta = helper.helperSaveResposta(codUsu, id, resposta);
			result = FolhaReturnObject.createSuccessReturnObject("resposta", retornoResposta);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a resposta para a mensagem.", e);
			if (context != null)
				context.setRollbackOnly();
				return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	public void deletaMensagem(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject deleteObj = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// A JSON null "deletar" is rejected with PES_E01110. Otherwise only its "id" field is
			// used.
			if(requestBody.get("deletar").isJsonNull())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01110", new Exception("Corpo de delete do JSON vazio!"));
			deleteObj = requestBody.getAsJsonObject("deletar");
				BigDecimal id = JsonUtils.getBigDecimal(deleteObj, "id");
			
			FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				helper.helperDeleteMensagem(id);
			// On success the reply carries the fixed value "deleted" instead of data from the
			// helper.
			result = FolhaReturnObject.createSuccessReturnObject("return", "deleted");
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# deletar a mensagem.", e);
			if (context != null)
				context.setRollbackOnly();
				return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	public void lerMensagem(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();		
		JsonObject readObj = new JsonObject();
		JsonObject mensagem = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// A JSON null "mensagem" is rejected with PES_E01111 before the id and status are
			// read.
			if(requestBody.get("mensagem").isJsonNull())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01111", new Exception("Corpo da mensagem do JSON vazio!"));
			readObj = requestBody.getAsJsonObject("mensagem");
				BigDecimal id = JsonUtils.getBigDecimal(readObj, "id");
				String status = JsonUtils.getString(readObj, "status");
				
			mensagem = helper.helperLerMensagem(id, status);
			
			
			// When the helper returns null, a fixed text confirming the read is returned instead
			// of message data, so the call still reports success.
			if (mensagem != null)
				result = FolhaReturnObject.createSuccessReturnObject("mensagem", mensagem);	
			else
				result = FolhaReturnObject.createSuccessReturnObject("mensagem", "Leitura efetuada");
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# ler a mensagem.", e);
			if (context != null)
				context.setRollbackOnly();
				return;
		} finally {
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
}
