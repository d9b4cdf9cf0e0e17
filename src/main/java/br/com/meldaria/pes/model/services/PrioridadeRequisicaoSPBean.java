/*
 * Session bean that serves request priorities through PrioridadeHelper. Both methods follow the
 * same pattern: open a Jape session, take the JDBC wrapper from the DWF facade, open the Folha
 * session, and do the work. In finally they close both sessions and set the JSON response, which
 * is either a success object or an exception object carrying a message.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.PrioridadeHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.SQLException;

import javax.ejb.SessionBean;

public class PrioridadeRequisicaoSPBean extends BaseSPBean implements SessionBean 
{
	public PrioridadeRequisicaoSPBean() {
		super();
	}
	
	public void updatePriorityTable(ServiceContext ctx) 
			throws java.lang.Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			// Reads the requisicoes array from the request body and hands it to the helper
			// together with the open connection.
			JsonArray requisicoes = JsonUtils.getJsonArray(requestBody, "requisicoes");
			
			boolean atualizado = PrioridadeHelper.updatePrioritiesUrgency(requisicoes, jdbc);
			// A false return becomes a registered SQLException PES_E01308. The catch below turns
			// it into an error response rather than letting it escape.
			if(!atualizado) {
				throw (SQLException) SKError.registry(TSLevel.ERROR, "PES_E01308", new SQLException());
			}
			result = FolhaReturnObject.createSuccessReturnObject();
			// On success, the same array the client sent is echoed back under requisicoes.
			result.add("requisicoes", requisicoes);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao atualizar configurações de prioridades.", e);
		} finally {
			// Sessions are closed before the response is set, so the caller always receives a
			// result object.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
		
	}
	
	public void getListOfPriorities(ServiceContext ctx) 
			throws java.lang.Exception {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject();
			// The list arrives already ordered from PrioridadeHelper and is returned under the
			// same requisicoes key that updatePriorityTable accepts.
			result.add("requisicoes", PrioridadeHelper.getOrderedListOfPriorities(jdbc));
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar lista de prioridades.", e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
		
	}

}
