/*
 * Session bean for chat requests. Each method builds a fresh ChatHelper per call, so no helper
 * state is shared between requests. callFolinha reads text and context from the JSON body and
 * writes the helper's JsonObject result as the response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ChatHelper;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import javax.ejb.SessionBean;

public class BotSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Errors are not propagated: any exception becomes an exception return object in the JSON
	 * response, so callers must read the response to detect a failure.
	 */
	public void callFolinha(ServiceContext ctx) throws MGEModelException {
		try {
			ChatHelper helper = new ChatHelper();
			
			String text = JsonUtils.getString(ctx.getJsonRequestBody(), "text");  
			String context = JsonUtils.getString(ctx.getJsonRequestBody(), "context");  
			
			// Without a context value, the helper's user is set to EmployeeType.DP before
			// chamaChat; otherwise it stays at the helper's default.
			if(context==null) {
				helper.setCurrentUser(EmployeeType.DP);
			}
			
			JsonObject result = helper.chamaChat(ctx, text, context);
			
			ctx.setJsonResponse(result);		
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Deu ruim", e));
		}
	}

	/**
	 * Delegates to a new ChatHelper. This method sets no response itself.
	 */
	public void searchEntity(ServiceContext ctx) {
		new ChatHelper().searchEntity(ctx);
	}
	
	public void pythonSearch(ServiceContext ctx) {
		new ChatHelper().pythonSearch(ctx);
	}
}
