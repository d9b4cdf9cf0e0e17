package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.AniversariantesHelper;
import br.com.meldaria.pes.model.helpers.ComprovanteRendimentosHelper;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.GestaoPresencaHelper;
import br.com.meldaria.pes.model.helpers.IntegracaoServiceHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

	public void getMesesComPontosPorFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00613", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal qtdMeses = JsonUtils.getBigDecimal(requestBody, "qtdMeses");
			if (qtdMeses == null) {
				qtdMeses = BigDecimal.valueOf(6);
			}

			JsonArray meses = GestaoPresencaHelper.getMesesComPontosPorFuncionario(codEmp, codFunc, qtdMeses, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();

			result.add("meses", meses);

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
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de afastamento.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {

			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void getExtratoPontoPorFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00614", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			String mes = JsonUtils.getString(requestBody, "month");

			Timestamp strRef = mes != null ? new Timestamp(TimeUtils.toDate(mes)) : TimeUtils.getNow();

			JsonObject extrato = ExtratoPontoHelper.getExtratoPorFuncionario(codEmp, codFunc, strRef, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject("extrato", extrato);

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
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de afastamento.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {

			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void getAniversariantes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00615", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");

			boolean imagem = false;

			if (requestBody.has("IMAGEM") && !requestBody.get("IMAGEM").isJsonNull()) {
				imagem = JsonUtils.getBoolean(requestBody, "IMAGEM");
			}

			result = AniversariantesHelper.getAniversariantes(jdbc, codEmp, imagem);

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
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar os aniversariantes.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void createReqHorasExtras(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
			BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, codFunc, codEmp);
			RequestHelper helper = new RequestHelper(jdbc);

			Boolean permiteHorasExtras = PontoUtils.getParameterByKeyAndJsonKey("PERMHORASEXTRAS", "habilitar") == Boolean.TRUE;
			if (helper.canRequest(codUsu, ProcessoManager.RequestType.HorasExtras, EmployeeType.Employee) && permiteHorasExtras) {
				JsonObject info = null;
				JsonObject horasExtras = JsonUtils.getJsonObject(requestBody, "HORASEXTRAS");

				boolean ehEdicaoReq = false;
				if (horasExtras.has("INFO") && !horasExtras.isJsonNull()) {
					info = JsonUtils.getJsonObject(horasExtras, "INFO");
					ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");

					if (ehEdicaoReq) {
						PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfFacade);
						helperPortal.cancelarRequisicao(horasExtras, usuario);
					}
				}

				RequestHelper.RequestData data = iniciaReqHorasExtras(jdbc, requestBody, helper);
				data.obs = JsonUtils.getString(requestBody, "obs");
				data.impacto = JsonUtils.getBigDecimal(requestBody, "impacto");

				helper.createRequest(data, null, codUsu, false, 0, true);
				helper.sendNotification(data, codUsu);

				json = FolhaReturnObject.createSuccessReturnObject();

			} else if (!permiteHorasExtras) {
				json = FolhaReturnObject.createExceptionReturnObject(
						"O parâmetro da empresa PERMHORASEXTRAS está desligado. Não é possível solicitar Requisição de Horas Extras. Para ligá-lo acesse a tela Gerenciador de Ponto");
			} else {
				json = FolhaReturnObject.createExceptionReturnObject(
						"Você não tem autorização para fazer essa Requisição de Horas Extras!");
			}

		} catch (PortalRHSessaoExpiradaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHSessaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# criar requisição de horas extras.",
					e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	private RequestHelper.RequestData iniciaReqHorasExtras(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper)
			throws Exception {
		JsonObject horasExtras = requestBody.getAsJsonObject("HORASEXTRAS");

		BigDecimal codEmp = JsonUtils.getBigDecimal(horasExtras, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(horasExtras, "codFunc");
		Timestamp dtHorasExtras = JsonUtils.getTimestamp(horasExtras, "dataHoraExtra");
		String qtdHoraExtra = JsonUtils.getString(horasExtras, "qtdMaxima");
		String motivo = JsonUtils.getString(horasExtras, "motivo");
		BigDecimal minutos = converteHorasMinutosEmMinutos(qtdHoraExtra);

		BigDecimal codOrig = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {

			if (helper.temReqHorasExtrasPendenteOuAprovada(codFunc, codEmp, dtHorasExtras)) {
				List<JsonObject> errors = new ArrayList<>();

				JsonObject json = new JsonObject();
				json.addProperty("codEmp", codEmp);
				json.addProperty("codFunc", codFunc);

				errors.add(json);

				throw SKError.registry(TSLevel.ERROR, "PES_E00616",
						new IllegalStateException("O funcionário de código (" + codFunc
								+ ") já possui solicitação de Horas Extras em pendente ou aprovada."));
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQHORAEXTRA");

			res = sql.executeQuery();

			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");

				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			codOrig = codOrig.add(BigDecimal.ONE);

			NativeSql.releaseResources(sql);
			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql(
					"INSERT INTO TFPREQHORAEXTRA (ID, CODEMP, CODFUNC, DTHORAEXTRA, QTDMINUTOS, MOTIVO, STATUS ) ");
			sql.appendSql("VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :DTHORAEXTRA, :QTDMINUTOS, :MOTIVO, :STATUS)");
			sql.setReuseStatements(true);

			sql.setNamedParameter("ID", codOrig);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTHORAEXTRA", dtHorasExtras);
			sql.setNamedParameter("QTDMINUTOS", minutos);
			sql.setNamedParameter("MOTIVO", motivo);
			sql.setNamedParameter("STATUS", "P");
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return new RequestHelper.RequestData(codEmp, codFunc, codOrig, ProcessoManager.RequestType.HorasExtras);
	}

	private BigDecimal converteHorasMinutosEmMinutos(String qtdHoraExtra) {
		BigDecimal conversao = BigDecimal.ZERO;
		String[] horaMinutos = qtdHoraExtra.split(":");
		BigDecimal hora = new BigDecimal(horaMinutos[0]);
		String minutos = horaMinutos[1];
		BigDecimal horasFlag = hora.multiply(BigDecimal.valueOf(60));
		conversao = horasFlag.add(new BigDecimal(minutos));
		return conversao;
	}

	public void obterListaDeVagasIntegracao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00617", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			IntegracaoServiceHelper integracaoServiceHelper = new IntegracaoServiceHelper(jdbc);
			result = integracaoServiceHelper.obterListaDeVagasMobile(new JsonObject());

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
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar as vagas.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {
			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}

	public void getAnosComInfoRendimentos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;
			if (requestBody.get("sessao").isJsonNull()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00618", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			boolean ehApp = "S".equals(JsonUtils.getString(requestBody, "ehApp"));

			ComprovanteRendimentosHelper infoHelper = new ComprovanteRendimentosHelper();
			JsonArray anos = infoHelper.getAnosComInforme(codEmp, codFunc, ehApp, jdbc);

			result.add("anosComInfoRendimentos", anos);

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
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar os anos com informe de rendimentos.", e);

			if (context != null) {
				context.setRollbackOnly();
			}

			return;
		} finally {

			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}

	}
}
