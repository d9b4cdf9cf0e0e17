package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.FaleComORhHelper;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {
	String resourceIdPortal = "unknown.resource.id";

	/**
	 * Método responsável por buscar os anexos de um requerimento.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void getAttachments(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Inicio autenticação usuário.
			JsonObject sessao = null;
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00534",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String token = JsonUtils.getString(sessao, "token");
			String reqID = JsonUtils.getString(requestBody, "REQID");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			result = FolhaReturnObject.createSuccessReturnObject("anexos",
					this.getAttachments(jdbc, BigDecimal.valueOf(Long.parseLong(reqID))));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método responsável por buscar os anexos de um requerimento com o conteúdo em Base64.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void getAttachmentsWithBase64(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Inicio autenticação usuário.
			JsonObject sessao = null;
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String reqID = JsonUtils.getString(requestBody, "REQID");

			// A sessão só é validada quando a chamada vem do recurso do portal.
			if (resourceIdPortal.equals(ctx.getResourceId())){
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00534",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}

				sessao = requestBody.getAsJsonObject("sessao");
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			}
			

			result = FolhaReturnObject.createSuccessReturnObject("anexos",
					this.getAttachmentsWithBase64(jdbc, BigDecimal.valueOf(Long.parseLong(reqID))));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método responsável por executar a consulta dos anexos na base de dados.
	 * 
	 * @param jdbc
	 * @param reqID
	 * @return JsonArray com dados dos anexos.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private JsonArray getAttachments(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		JsonArray anexos = new JsonArray();
		ResultSet res;

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ID, FILETYPE, FILENAME FROM TFPANX WHERE REQID=:REQID");
		sql.setNamedParameter("REQID", reqID);
		res = sql.executeQuery();
		while (res.next()) {
			JsonObject json = new JsonObject();
			json.addProperty("ID", Integer.valueOf(res.getInt("ID")));
			json.addProperty("FILETYPE", res.getString("FILETYPE"));
			json.addProperty("type", res.getString("FILETYPE"));
			json.addProperty("name", res.getString("FILENAME"));
			anexos.add(json);
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return anexos;
	}

	
	/**
	 * Método responsável por executar a consulta dos anexos na base de dados convertendo para Base64.
	 * 
	 * @param jdbc
	 * @param reqID
	 * @return JsonArray com dados dos anexos.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private JsonArray getAttachmentsWithBase64(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		JsonArray anexos = new JsonArray();
		ResultSet res;

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ID, FILETYPE, FILENAME, ANEXO FROM TFPANX WHERE REQID=:REQID");
		sql.setNamedParameter("REQID", reqID);
		res = sql.executeQuery();
		while (res.next()) {
			JsonObject json = new JsonObject();
			json.addProperty("ID", Integer.valueOf(res.getInt("ID")));
			json.addProperty("FILETYPE", res.getString("FILETYPE"));
			json.addProperty("type", res.getString("FILETYPE"));
			json.addProperty("name", res.getString("FILENAME"));
			json.addProperty("data", FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE")));
			anexos.add(json);
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		
		return anexos;
	}
		/**
	 * Método responsável por buscar os dados de um anexo de um requerimento.
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public void getAttachment(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Inicio autenticação usuário.
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00535",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String token = JsonUtils.getString(sessao, "token");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			int anxID = JsonUtils.getInt(requestBody, "ID");

			result = FolhaReturnObject.createSuccessReturnObject("data", this.getAttachmentAsBase64(jdbc, anxID));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# baixar o anexo.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Método responsável por executar a consulta dos dados do anexo na base de
	 * dados.
	 * 
	 * @param jdbc
	 * @param anxID
	 * @return Base64 com dados do anexo.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private String getAttachmentAsBase64(JdbcWrapper jdbc, int anxID) throws Exception {
		String base64 = "";
		ResultSet res;

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ANEXO, FILETYPE FROM TFPANX WHERE ID=:ID");
		sql.setNamedParameter("ID", anxID);
		res = sql.executeQuery();
		if (!res.isBeforeFirst()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
		}

		res.next();
		base64 = FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE"));

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return base64;
	}

	/**
	 * Método responsável por buscar todas as mensagens de um usuário.
	 * 
	 * @param ctx
	 */
	public void getMensagensUsuario(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00536",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				JsonObject mensagensUsuario = helper.helperGetMensagensUsuario(usuario);
				result = FolhaReturnObject.createSuccessReturnObject("usuario", mensagensUsuario);
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as mensagens do usuário.",
					e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Método responsável por buscar todas as mensagens de um usuário.
	 * 
	 * @param ctx
	 */
	public void getMensagensUsuarioPortalRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00537",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			JsonObject filtro = JsonUtils.getJsonObject(requestBody, "filtro");
			

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				JsonObject mensagensUsuario = helper.helperGetMensagensUsuarioPortalRH(usuario,filtro);
				result = FolhaReturnObject.createSuccessReturnObject("usuario", mensagensUsuario);
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as mensagens do usuário.",
					e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Método responsável por salvar a mensagem em um registro próprio.
	 * 
	 * @param ctx
	 */
	public void salvarMensagemRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject mensagemObj = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00538",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			// Inicio coleta de dados mensagem.
			if (requestBody.get("mensagem").isJsonNull()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00539",
				new Exception("Corpo de mensagem do JSON vazio!"));
			}

			mensagemObj = requestBody.getAsJsonObject("mensagem");

			String usuario = JsonUtils.getString(sessao, "usuario");

			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String token = JsonUtils.getString(sessao, "token");

			// Inicio coleta mensagem.
			String mensagem = JsonUtils.getString(mensagemObj, "mensagem");
			Boolean anonimo = JsonUtils.getBoolean(mensagemObj, "anonimo");

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				helper.helperSaveMensagemUsuario(usuario, codFunc, codEmp, mensagem, anonimo);
				result = FolhaReturnObject.createSuccessReturnObject("return", "created");
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a mensagem.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Método responsável por salvar a mensagem em um registro próprio.
	 * 
	 * @param ctx
	 */
	public void salvarMensagemUsuarioPortalRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject mensagemObj = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody(); 
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00540",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			// Inicio coleta de dados mensagem.
			if (requestBody.get("mensagem").isJsonNull()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00541",
				new Exception("Corpo de mensagem do JSON vazio!"));
			}

			mensagemObj = requestBody.getAsJsonObject("mensagem");

			String usuario = JsonUtils.getString(sessao, "usuario");

			String token = JsonUtils.getString(sessao, "token");

			// Inicio coleta mensagem.
			String mensagem = JsonUtils.getString(mensagemObj, "mensagem");
			Boolean anonimo = JsonUtils.getBoolean(mensagemObj, "anonimo");

			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				helper.helperSaveMensagemUsuarioPortalRH(usuario, mensagem, anonimo);
				result = FolhaReturnObject.createSuccessReturnObject("return", "created");
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a mensagem.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Método responsável por deletar uma mensagem.
	 * 
	 * @param ctx
	 */
	public void deletaMensagemRH(ServiceContext ctx) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject deleteObj = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;
			
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00542",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");

			if (requestBody.get("deletar").isJsonNull()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00543",
						new Exception("Corpo de delete do JSON vazio!"));
			}

			deleteObj = requestBody.getAsJsonObject("deletar");

			// Inicio da etapa de verificação de permissão do usuário.
			String usuario = JsonUtils.getString(sessao, "usuario");

			String token = JsonUtils.getString(sessao, "token");

			BigDecimal id = JsonUtils.getBigDecimal(deleteObj, "id");
		
			if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);

				FaleComORhHelper helper = new FaleComORhHelper(jdbc, dwfFacade);
				helper.helperDeleteMensagem(id);
				result = FolhaReturnObject.createSuccessReturnObject("return", "deleted");
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# deletar a mensagem.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}

			return;
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			ctx.setJsonResponse(result);
		}
	}
}
