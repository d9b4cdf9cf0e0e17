/*
 * Handles JSON service calls to create, list, read, update and delete PJ link records. Each
 * operation opens a JapeSession, takes the DWF facade's JdbcWrapper, and opens the payroll session
 * on it. It then reads the request body and hands the work to VinculoPJHelper. The JSON result is
 * written in finally. Any exception becomes an error object and marks the inherited EJB context
 * rollback-only. Only the list and single-read calls are gated by temPermissao.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.VinculoPJHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.ejb.SessionBean;

/**
 * Each public method reports its outcome only through ctx.setJsonResponse, so success and failure
 * both reach the caller as a JSON body rather than as a thrown exception.
 */
public class VinculoPJSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 6031833064511320769L;

	public void addVinculoPJ(ServiceContext ctx) throws Exception {

		// Declared outside the try so that finally can release them whatever step failed.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll session must be opened on the wrapper before the helper uses it; finally
			// closes it with jdbc.closeSession().
			JdbcWrapperFolha.openSession(jdbc);

			// Recupera parametros de chamada
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
			String nome = JsonUtils.getString(requestBody, "nome");
			BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");
			String cpf = JsonUtils.getString(requestBody, "cpf");
			String cnpj = JsonUtils.getString(requestBody, "cnpj");
			String sexo = JsonUtils.getString(requestBody, "sexo");
			String email = JsonUtils.getString(requestBody, "email");
			String telefone = JsonUtils.getString(requestBody, "telefone");
			String imagem = JsonUtils.getString(requestBody, "imagem");
			String dtNasc = JsonUtils.getString(requestBody, "dtNasc");
			String dtInicio = JsonUtils.getString(requestBody, "dtInicio");
			String dtFim = JsonUtils.getString(requestBody, "dtFim");
			String observacao = JsonUtils.getString(requestBody, "observacao");
			// The JSON key is "pertenceDP", with upper-case DP, unlike the variable name.
			String pertenceDp = JsonUtils.getString(requestBody, "pertenceDP");

			VinculoPJHelper helper = new VinculoPJHelper(jdbc);
			// The helper's object is sent back unchanged, with no null check, unlike the read
			// operations.
			result = helper.create(codEmp, codDep, nome, codUsu, cpf, cnpj,
					sexo, email, telefone, imagem, dtNasc, dtInicio, dtFim,
					observacao, pertenceDp);

		} catch (Exception e) {
			// Any failure, including one from the helper, replaces result. Marking rollback-only
			// undoes writes made in this call when a container context is present.
			result = FolhaReturnObject.createExceptionReturnObject(
					"Erro ao cadastrar novo vínculo.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			jdbc.closeSession();
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			// Runs on both paths, so the client always receives either the helper's result or the
			// error object.
			ctx.setJsonResponse(result);
		}

	}

	public void getVinculosPJ(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Without permission the body is never read, and an error object is returned without
			// marking rollback.
			if (temPermissao(jdbc)) {
				// Recupera parametros de chamada
				JsonObject requestBody = ctx.getJsonRequestBody();
				JsonObject jsonInfo = JsonUtils.getJsonObject(requestBody,
						"jsonInfo");
				BigDecimal codEmp = null;
				BigDecimal codDep = null;
				// codEmp and codDep are optional: a missing key or JSON null leaves them null.
				if ((requestBody.get("codEmp") != null && !requestBody.get(
						"codEmp").isJsonNull()))
					codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
				if ((requestBody.get("codDep") != null && !requestBody.get(
						"codDep").isJsonNull()))
					codDep = JsonUtils.getBigDecimal(requestBody, "codDep");

				VinculoPJHelper helper = new VinculoPJHelper(jdbc);
				// The arguments go in the order codDep, codEmp, the reverse of how they were read.
				result = helper.readAll(jsonInfo, codDep, codEmp);
				// A null result becomes registered error PES_E00820. The catch then turns it into
				// the generic list error and marks rollback.
				if (result == null) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00820",
							new Exception());
				}

			} else {
				result = FolhaReturnObject
						.createExceptionReturnObject("Você não pertence ao DP");
			}
		} catch (Exception e) {
			result = FolhaReturnObject
					.createExceptionReturnObject(
							"Ocorreu um erro ao buscar lista de vínculos.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			jdbc.closeSession();
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}

	}

	public void getInfoVinculoPJ(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			if (temPermissao(jdbc)) {
				// Recupera parametros de chamada
				JsonObject requestBody = ctx.getJsonRequestBody();
				// codEmp and codVPJ together identify the single link to load.
				BigDecimal codEmp = JsonUtils
						.getBigDecimal(requestBody, "codEmp");
				BigDecimal codVPJ = JsonUtils
						.getBigDecimal(requestBody, "codVPJ");

				VinculoPJHelper helper = new VinculoPJHelper(jdbc);
				result = helper.readOne(codEmp, codVPJ);
				if (result == null) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00821",
							new Exception());
				}

			} else {
				result = FolhaReturnObject
						.createExceptionReturnObject("Você não pertence ao DP");
			}
		} catch (Exception e) {
			result = FolhaReturnObject
					.createExceptionReturnObject(
							"Ocorreu um erro ao buscar vínculo selecionado.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			jdbc.closeSession();
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}

	}

	public void updateVinculoPJ(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		// This empty object is always replaced, by either the success object or the error object.
		JsonObject result = new JsonObject();

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Recupera parametros de chamada
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject vinculoPJ = JsonUtils.getJsonObject(requestBody,
					"vinculoPJ");

			VinculoPJHelper helper = new VinculoPJHelper(jdbc);
			// A false return is turned into error PES_E00822 so that the catch rolls back the
			// transaction.
			boolean atualizado = helper.update(vinculoPJ);
			if (!atualizado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00822",
						new Exception());
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			// Echoes the submitted vinculoPJ object back inside the success response.
			result.add("vinculoPJ", vinculoPJ);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"Erro ao atualizar cadastro.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			jdbc.closeSession();
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}

	}

	public void deleteVinculoPJ(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Recupera parametros de chamada
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codVPJ = JsonUtils.getBigDecimal(requestBody, "codVPJ");

			VinculoPJHelper helper = new VinculoPJHelper(jdbc);
			// A false return becomes error PES_E00823 and goes through the same rollback path.
			boolean deletado = helper.delete(codEmp, codVPJ);
			if (!deletado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00823",
						new Exception());
			}

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"Erro ao deletar cadastro do vínculo.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			jdbc.closeSession();
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}

	}

	public void deleteVinculosPJ(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray vinculosSelecionados = null;
		JsonObject result = new JsonObject();

		try {

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Recupera parametros de chamada
			JsonObject requestBody = ctx.getJsonRequestBody();

			// A value that is not a JSON array makes this cast throw, which the catch turns into
			// the error response.
			vinculosSelecionados = (JsonArray) JsonUtils.getJsonElement(
					requestBody, "vinculosSelecionados");

			VinculoPJHelper helper = new VinculoPJHelper(jdbc);
			boolean deletado = helper.deleteMany(vinculosSelecionados);
			if (!deletado) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00824",
						new SQLException("Erro ao deletar registros."));
			}

			// result first holds {"resultado":"sucesso"} and is then wrapped as the "retorno"
			// property of the success object.
			result.addProperty("resultado", "sucesso");
			result = FolhaReturnObject.createSuccessReturnObject("retorno",
					result);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"Erro ao deletar cadastros dos vínculos.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Here the response is set before the session handle and the wrapper are closed, the
			// reverse of the other operations.
			ctx.setJsonResponse(result);
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			jdbc.closeSession();
		}

	}

	/**
	 * Grants access when the current user ID equals BigDecimal.ZERO or ProcessoManager reports the
	 * user as DP. BigDecimal.equals compares scale, so an ID of 0 matches but an ID of 0.0 would
	 * not.
	 */
	private boolean temPermissao(JdbcWrapper jdbc) throws Exception {

		boolean isSup = AuthenticationInfo.getCurrent().getUserID()
				.equals(BigDecimal.ZERO);
		// The DP check always runs against the database, even when the user already matched the
		// zero ID.
		boolean isDP = ProcessoManager.singleton().isDP(jdbc);

		return isDP || isSup;
	}

}
