/*
 * Serves two portal requests for an admission pre-registration: one reads the logged-in user's
 * admission data and the other stores admission data with its attachments. Both run the same
 * steps. They open a JapeSession, take the JDBC wrapper from the DWF facade, open the payroll
 * session on it, check the user and token in the request's "sessao" object, then hand off to
 * AdmissaoHelper. Any exception becomes an error return object. The finally block closes both
 * sessions and sets the JSON response whether the call succeeded or failed.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.AdmissaoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import javax.ejb.SessionBean;

public class PortalRhMaisAdmissaoSPBean extends BaseSPBean implements
		SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns the helper's data under the key "ADMISSAO". The user passed to the helper is the one
	 * taken from the session object, not a separate request field.
	 */
	public void buscarPreCadastro(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll session is opened on the same wrapper the helper later uses, and it is
			// closed in finally through JdbcWrapper.closeSession.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			// A JSON-null "sessao" is rejected with code PES_E00721. If the key is absent, get
			// returns Java null, and the exception from calling isJsonNull on it is also turned
			// into an error response by the catch.
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR,
						"PES_E00721",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			// The return value is ignored, so only an exception thrown here stops the request
			// before any data is read or written.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario,
					token);

			JsonObject admissao = AdmissaoHelper.getDados(usuario, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("ADMISSAO", admissao);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# salvar as informações do cadastro.", e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Passes the "ADMISSAO" object and the "anexos" array to AdmissaoHelper.salvar; the success
	 * return object carries no payload.
	 */
	public void salvarAdmissao(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
			// Same session check as the read path, but with its own error code, PES_E00722.
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR,
						"PES_E00722",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario,
					token);

			JsonObject admissao = JsonUtils.getJsonObject(requestBody,
					"ADMISSAO");
			// Gson yields null here when "anexos" is absent, and throws when the value is not an
			// array; that exception reaches the catch.
			JsonArray anexos = requestBody.getAsJsonArray("anexos");

			AdmissaoHelper.salvar(admissao, anexos, jdbc);			

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# salvar as informações do cadastro.", e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

}
