/*
 * Session bean that forwards AWS requests. sendCommandToAWS reads command, data and extra from the
 * JSON body and returns whatever PontoAWSHelper.sendCommand builds. configureServer gets a
 * location from LambdaHelper and passes it, with the JDBC session, to
 * PontoAWSHelper.setServerConfiguration. Both methods open a JapeSession and then a JDBC session
 * first. In finally they close the JDBC session, then the Jape session, and then set the response,
 * in that order.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.helpers.ponto.PontoAWSHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import javax.ejb.SessionBean;

public class PontoAWSSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	
	public void sendCommandToAWS(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd 	= null;
		JdbcWrapper jdbc 				= null;
		JsonObject result				= new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade 	= EntityFacadeFactory.getDWFFacade();
			jdbc 					= dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody 	= ctx.getJsonRequestBody();

			String command			= JsonUtils.getString(requestBody, "command");
			JsonObject data			= JsonUtils.getJsonObject(requestBody, "data");
			JsonObject extra		= JsonUtils.getJsonObject(requestBody, "extra");

			result = PontoAWSHelper.sendCommand(jdbc, command, data, extra);
		} catch(Exception e) {
			// The failure is not rethrown, so the caller sees it only as the error object in the
			// response.
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao enviar comando à AWS.", e);
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void configureServer(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd 	= null;
		JdbcWrapper jdbc 				= null;
		JsonObject result				= null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade 	= EntityFacadeFactory.getDWFFacade();
			jdbc 					= dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			String skw = LambdaHelper.getLocation(ctx);
			PontoAWSHelper.setServerConfiguration(jdbc, skw);
			result = FolhaReturnObject.createSuccessReturnObject();
		} catch(Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao configurar servidor. Tente novamente ou faça a configuração manualmente.", e);
			// Unlike sendCommandToAWS, this method rethrows after building the error object. The
			// caller therefore gets the exception, and finally still sets the error object as the
			// response.
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
}
