/*
 * Exposes four service methods that read their input from the JSON request in the ServiceContext,
 * delegate the work to ImportadorFolhaHelper, and set a JSON response on the context in every
 * finally block. Three of them open a JapeSession and a DWF JdbcWrapper session before calling the
 * helper, then close the JDBC session before the Jape session. importarPlanilha opens only the
 * JapeSession and passes no connection to the helper. getTabelasFolha rethrows any exception after
 * setting its response. The other three turn the exception into an error return object, so the
 * client still receives JSON.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ImportadorFolhaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import javax.ejb.SessionBean;

public class ImportadorFolhaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 8902389118241369176L;

	public void getTabelasFolha(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		// Starts as an empty object so the finally block has something to send; if the helper
		// throws, the client gets an empty object while the exception still propagates.
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Runs on the same wrapper the helper later queries, so it must follow getJdbcWrapper
			// and precede the helper call.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// Gson returns null when the "jsonInfo" key is missing, and that null is handed to the
			// helper unchanged.
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			result = ImportadorFolhaHelper.getTabelasFolha(jdbc, jsonInfo);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Closes in reverse order of opening: the JDBC session first, then the Jape session.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			// Runs after cleanup even when the catch rethrows, so a response is always set before
			// the exception leaves the method.
			ctx.setJsonResponse(result);
		}
	}

	public void getCamposTabela(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String nomeTab = JsonUtils.getString(requestBody, "nomeTab");

			JsonArray campos = ImportadorFolhaHelper.getCamposDaTabela(nomeTab, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("campos", campos);

		} catch (Exception e) {
			// All three catch blocks use this same message whatever step failed; the exception
			// itself travels with it in the return object.
			result = FolhaReturnObject.createExceptionReturnObject(
					"Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!!!",
					e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}

	}

	public void getLabelsPlanilha(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		// Starts as null, unlike the other methods; both the success path and the catch assign it
		// before the finally sends it.
		JsonObject result = null;
		JsonArray labels = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String tabela = JsonUtils.getString(requestBody, "tabela");

			labels = ImportadorFolhaHelper.getListaLabelsPlanilha(tabela, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("labels", labels);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!!!",
					e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}

	}

	public void importarPlanilha(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JsonObject result = null;
		JsonArray errors = null;

		// No JdbcWrapper is opened here, and none is passed to the helper.
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String tabela = JsonUtils.getString(requestBody, "tabela");
			JsonArray ordemCamposTipos = JsonUtils.getJsonArray(requestBody, "ordemCampos");
			boolean pularPrimeiraLinha = JsonUtils.getBoolean(requestBody, "pularPrimeiraLinha");
			// Read as an Integer and handed to the helper as is; its meaning is decided there.
			Integer tipoConsultaCep = JsonUtils.getInt(requestBody, "tipoConsultaCep");

			errors = ImportadorFolhaHelper.importarPlanilha(tabela, ordemCamposTipos, pularPrimeiraLinha,
					tipoConsultaCep);

			result = FolhaReturnObject.createSuccessReturnObject();
			
			// The helper's returned array is attached to a success object, so problems it reports
			// do not become an exception response.
			result.add("errosImportacao", errors);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"Falha ao importar planilha. Verifique se a mesma está de acordo com o padrão e tente novamente!!!",
					e);
		} finally {
			// Unlike the other methods, the response is set before the session closes.
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
}
