package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.EmployeeTimelineHelper;
import br.com.meldaria.pes.model.helpers.EmployeeTimelineHelperNew;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

	String resourceIdPortal = "unknown.resource.id";

	public void alterarInfoBasicasUsuario(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00559",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);

			JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");
			String imagem = JsonUtils.getString(informacoes, "imagem");

			// Campos opcionais, cada uma delas poderá ou não ser passada em um determinado momento.
			String telefone = null;
			String celular = null;
			String nomesocial = null;
			if (informacoes.has("telefone"))
				telefone = JsonUtils.getString(informacoes, "telefone");
			if (informacoes.has("celular"))
				celular = JsonUtils.getString(informacoes, "celular");
			if (informacoes.has("nomeSocial"))
				nomesocial = JsonUtils.getString(informacoes, "nomeSocial");

			helper.setInformacoesBasicasUsuario(codEmp, codFunc, imagem, telefone, celular, nomesocial);

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	public void requisitarAlteracaoInfosUsuario(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			String cpf = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00560",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				cpf = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(cpf, token, codEmp, codFunc);
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			PortalRhMaisSegurancaHelper segurancaHelper = null;

			String obs = JsonUtils.getString(requestBody, "obs");
			JsonArray anexosEscolaridade = requestBody.getAsJsonArray("anexosEscolaridade");
			JsonArray anexosEstCivil = requestBody.getAsJsonArray("anexosEstadoCivil");
			JsonArray anexosNome = requestBody.getAsJsonArray("anexosNome");
			JsonArray anexosEndereco = requestBody.getAsJsonArray("anexosEndereco");

			JsonObject ajustes = JsonUtils.getJsonObject(requestBody, "ajustes");
			JsonObject endereco = JsonUtils.getJsonObject(requestBody, "endereco");
			BigDecimal impacto = JsonUtils.getBigDecimal(requestBody, "impacto");

			JsonObject info = null;
			boolean ehEdicaoReq = false;
			boolean editouEnderecoReq = false;

			if (cpf == null) {
				segurancaHelper = new PortalRhMaisSegurancaHelper(jdbc);
				cpf = segurancaHelper.getCpfByCodempCodfunc(codEmp, codFunc);
			}

			if (ajustes.has("infoEdicaoReq")) {
				info = JsonUtils.getJsonObject(ajustes, "infoEdicaoReq");
				ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				editouEnderecoReq = JsonUtils.getBoolean(info, "editouEnderecoReq");
			}

			if (ehEdicaoReq) {
		    	// Cancela a requisição que se pretende editar
				JsonObject infoAdapter = new JsonObject();
				infoAdapter.add("INFO", info);
				helper.cancelarRequisicao(infoAdapter, cpf);

				// Cria a requisição que substitui a que foi cancelada
				if (editouEnderecoReq)
					setaReqEndereco(cpf, codEmp, codFunc, helper, obs, anexosEndereco, endereco, impacto);
				else
					setaReqDadosCadastrais(cpf, codEmp, codFunc, helper, obs, anexosEscolaridade, anexosEstCivil, anexosNome, ajustes, impacto);

			} else {
				setaReqDadosCadastrais(cpf, codEmp, codFunc, helper, obs, anexosEscolaridade, anexosEstCivil, anexosNome, ajustes, impacto);

				// Verifica se houve alterações no endereço
		    	// Se houve, inclui requisição para endereço
				if (anexosEndereco != null && anexosEndereco.size() > 0)
					setaReqEndereco(cpf, codEmp, codFunc, helper, obs, anexosEndereco, endereco, impacto);
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("codEmp", codEmp);
			result.addProperty("codFunc", codFunc);
			result.add("ajustes", ajustes);
			result.add("endereco", endereco);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	private void setaReqEndereco(String usuario, BigDecimal codEmp, BigDecimal codFunc, PortalRhMaisHelper helper, String obs, JsonArray anexosEndereco, JsonObject endereco, BigDecimal impacto) {
		if (!endereco.isJsonNull() && !endereco.toString().equals("{}")) {
			Timestamp dhSolicit = TimeUtils.getNow();
			helper.setRequisicaoAlteracaoEndereco(codEmp, codFunc, endereco, anexosEndereco, obs, impacto, usuario, dhSolicit);
		}
	}

	private void setaReqDadosCadastrais(String usuario, BigDecimal codEmp, BigDecimal codFunc, PortalRhMaisHelper helper, String obs, JsonArray anexosEscolaridade, JsonArray anexosEstCivil, JsonArray anexosNome, JsonObject ajustes, BigDecimal impacto) throws Exception {
		if (!ajustes.isJsonNull() && !ajustes.toString().equals("{}")) {
			helper.setRequisicaoAlteracaoInfoUsuario(codEmp, codFunc, ajustes, obs, impacto, anexosEscolaridade, anexosEstCivil, anexosNome, usuario);
		}
	}

	public void getTimeline(final ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00561",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			sessao = requestBody.getAsJsonObject("sessao");
			final String usuario = JsonUtils.getString(sessao, "usuario");
			final String token = JsonUtils.getString(sessao, "token");
			final BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			final BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			final JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			String search = null;
			if (requestBody.has("SEARCH")) {
				search = requestBody.get("SEARCH").getAsString().toLowerCase();
			}

			JsonArray list = null;
			int totalTimeLineItens;
			if(MGECoreParameter.getParameterAsBoolean("mgepes.ativa.inmemorydataset.batida.ponto")) {
				EmployeeTimelineHelperNew timeline = new EmployeeTimelineHelperNew(codEmp, codFunc);
				list = timeline.getTimeline(search, jsonInfo);
				totalTimeLineItens = timeline.getTotalTimelineItens();
			} else {
				EmployeeTimelineHelper timeline = new EmployeeTimelineHelper(jdbc, codEmp, codFunc);
				list = timeline.getTimeline(search, jsonInfo);
				totalTimeLineItens = timeline.getTotalTimelineItens();
			}

			result = FolhaReturnObject.createSuccessReturnObject("timeline", list);
			result.addProperty("totalSize", totalTimeLineItens);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	public void carregarLogradouros(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String cpf = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00560",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				cpf = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(cpf, token);
			}

        	hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			result = helper.getListaLogradouros(jsonInfo);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os logradouros.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	public void carregarListaCargaHoraria(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			this.validaSessao(requestBody);
			String codEmp = JsonUtils.getString(requestBody, "codemp");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

        	hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			result = helper.getListaCargaHoraria(jsonInfo, new BigDecimal(codEmp));

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os logradouros.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	public void carregarBairros(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String cpf = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00560",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				cpf = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(cpf, token);
			}

        	hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			result = helper.getListaBairros(jsonInfo);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;

		} catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os bairros.", e);
			if (context != null) {
				context.setRollbackOnly();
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
