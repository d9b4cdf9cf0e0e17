package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ChatHelper;
import br.com.meldaria.pes.model.helpers.GestaoPresencaHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

	String resourceIdPortal = "unknown.resource.id";
	private JsonObject result;

	public void createReqAdicionaDependente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			// Saida de variaveis:
			// - JsonObject requestBody - Parametros vindo da mobile

			// Iniciando Sessoes
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			/*
			 * Variaveis:
			 * JsonObject sessao - Sessao
			 * String usuario - Usuario
			 * String token - Token
			 * BigDecimal codfunc - Codigo do funcionario solicitando
			 * BigDecimal codemp - Codigo Empresa do Funcionario
			 * BigDecimal codUsu - Codigo usuario solicitando
			 * JsonObject req - Requisicao Json vindo do Mobile
			 * JsonObject req.list - Objeto JSon da lista
			 * JsonObject req.list.add - Array JSon de add
			 * JsonObject req.list.updates - Array JSon de updates
			 * JsonObject req.list.delete - Array JSon de delete
			 * JsonArray anexos - Array JSon de anexos
			 * String obs - Observação
			 * JsonObject info - Indicador que eh uma edicao de requisicao
			 * RequestHelper helper - Helper para requisicoes
			 */

			// Variaveis
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00610",
						new PortalRHSessaoInvalidaException("Sessão Inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			JsonObject req = requestBody.getAsJsonObject("DEPENDENTES");
			JsonObject info = null;
			boolean ehEdicaoReq = false;
			if (req.has("INFO") && !req.isJsonNull()) {
				info = JsonUtils.getJsonObject(req, "INFO");
				ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				// Se for uma edicao de requisicao, deleta ela antes de criar uma nova.
				if (ehEdicaoReq) {
					PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfFacade);
					helperPortal.cancelarRequisicao(req, usuario);
				}
			}
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			// Pegando o codigo do usuario
			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, codFunc, codEmp);

			// Obtencao da lista de anexo e Observacao
			JsonArray anexos = requestBody.getAsJsonArray("FILE");
			String obs = JsonUtils.getString(requestBody, "OBS");

			// Verifica se esta habilitado
			RequestHelper helper = new RequestHelper(jdbc);
			if (helper.canRequest(codUsu, ProcessoManager.RequestType.Dependente, EmployeeType.Employee)) {
				// Inicializa a criacao do dependente
				RequestHelper.RequestData data = iniciaAddDependente(jdbc, requestBody);
				if (obs != null && !"".equals(obs) && !" ".equals(obs)) {
					data.obs = obs;
				}
				// Gera a requisicao
				helper.createRequest(data, anexos, codUsu, false, 0, true);
				helper.sendNotification(data, codUsu);
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("Você não tem autorização para fazer essa solicitação!");
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar requisição.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	public void checkAnexoDpd(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = new JsonObject();
		boolean needValidation = false;
		try {

			// Iniciando Sessoes
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPANXREQBEN'");
			rs = sql.executeQuery();
			if (rs.next() && rs.getString(1) != null) {
				if ("".equals(rs.getString(1))) {
					needValidation = true;
				}
			}
			result.addProperty("anxNecessario", needValidation);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# não foi possível buscar informações sobre requisições de dependentes", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				if (rs != null)
					rs.close();
				rs = null;
			} catch (Exception e) {
				rs = null;
			}
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	private RequestHelper.RequestData iniciaAddDependente(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		// Grava os dependentes (inclusoes, alteracoes e exclusoes) na tabela de requisicao
		BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
		BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		JsonObject requisicao = requestBody.getAsJsonObject("DEPENDENTES");
		JsonObject deps = requisicao.getAsJsonObject("list");
		JsonArray add = deps.getAsJsonArray("add");
		JsonArray updates = deps.getAsJsonArray("updates");
		JsonArray delete = deps.getAsJsonArray("delete");
		List<JsonObject> dpds = new ArrayList<JsonObject>();
		if (add != null && !add.isJsonNull() && add.size() > 0) {
			// Preenche o Array dos dependentes como add
			for (JsonElement jsonE : add) {
				JsonObject json = jsonE.getAsJsonObject();
				json.addProperty("action", "C");
				dpds.add(json);
			}
		}
		if (updates != null && !updates.isJsonNull() && updates.size() > 0) {
			// Preenche o Array dos dependentes como updates
			for (JsonElement jsonE : updates) {
				JsonObject json = jsonE.getAsJsonObject();
				json.addProperty("action", "U");
				dpds.add(json);
			}
		}
		if (delete != null && !delete.isJsonNull() && delete.size() > 0) {
			// Preenche o Array dos dependentes como delete
			for (JsonElement jsonE : delete) {
				JsonObject json = jsonE.getAsJsonObject();
				json.addProperty("action", "D");
				dpds.add(json);
			}
		}

		BigDecimal id = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(ID) AS MAXID FROM TFPREQDPD");
			res = sql.executeQuery();
			if (res.next()) {
				id = res.getBigDecimal("MAXID");
			}
			if (id == null) {
				id = BigDecimal.ZERO;
			}
			id = id.add(BigDecimal.ONE);
			res.close();
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQDPD (ID, CODEMP, CODFUNC, NOME, GRAUPARENT, DTNASC, SEXO, CPF, DEPENDIRF, NOMEMAE, CONVENIO, SALFAM, PENSIONISTA, PERCPENSAO, VLRPENSAO, DNV, ADOTIVO, NACIONALIDADE, INCTRAB, REPSALPENSIONISTA, PERCHOMOLOGNET, PERCHNETFGTS, PERCREPASSEPENSIONISTA, ACTION, SEQUENCIA, DTLIMIRF, DTLIMSALFAM, IDADEESCOLAR, SEMATESTADO, AUXCRE, SEMATESTCRECHE) ");
			sql.appendSql(" VALUES ");
			sql.appendSql("(:ID, :CODEMP, :CODFUNC, :NOME, :GRAUPARENT, :DTNASC, :SEXO, :CPF, :DEPENDIRF, :NOMEMAE, :CONVENIO, :SALFAM, :PENSIONISTA, :PERCPENSAO, :VLRPENSAO, :DNV, :ADOTIVO, :NACIONALIDADE, :INCTRAB, :REPSALPENSIONISTA, :PERCHOMOLOGNET, :PERCHNETFGTS, :PERCREPASSEPENSIONISTA, :ACTION, :SEQUENCIA, :DTLIMIRF, :DTLIMSALFAM, :IDADEESCOLAR, :SEMATESTADO,  :AUXCRE, :SEMATESTCRECHE)");
			sql.setReuseStatements(true);
			RequestHelper.verificaCPFDependente(jdbc, dpds, codEmp);

			for (JsonObject json : dpds) {

				String dtNascString, dtLimSalFamString, dtLimIrfString;
				dtNascString = JsonUtils.getString(json, "dtNasc");
				dtLimSalFamString = JsonUtils.getString(json, "dtLimitSalFam");
				dtLimIrfString = JsonUtils.getString(json, "dtLimitIRF");
				Timestamp dtNasc = dtNascString != null && !"".equals(dtNascString) ? FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtNascString)) : null;
				Timestamp dtLimSalFam = dtLimSalFamString != null && !"".equals(dtLimSalFamString) ? FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtLimSalFamString)) : null;
				Timestamp dtLimIrf = dtLimIrfString != null && !"".equals(dtLimIrfString) ? FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtLimIrfString)) : null;
				sql.cleanParameters();
				sql.setNamedParameter("ID", id);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("NOME", JsonUtils.getString(json, "name"));
				sql.setNamedParameter("GRAUPARENT", JsonUtils.getInt(json, "grauParent"));
				sql.setNamedParameter("DTNASC", dtNasc);
				sql.setNamedParameter("SEXO", JsonUtils.getString(json, "sexo"));
				// CPF
				String cpf = JsonUtils.getString(json, "cpf").replace(".", "");
				cpf = cpf.replace("-", "");
				sql.setNamedParameter("CPF", cpf);
				sql.setNamedParameter("DEPENDIRF", JsonUtils.getString(json, "dependIRF"));
				sql.setNamedParameter("NOMEMAE", JsonUtils.getString(json, "nomeMae"));
				sql.setNamedParameter("CONVENIO", JsonUtils.getString(json, "convenio"));
				sql.setNamedParameter("SALFAM", JsonUtils.getString(json, "salFam"));
				sql.setNamedParameter("PENSIONISTA", JsonUtils.getString(json, "pensionista"));
				sql.setNamedParameter("PERCPENSAO", getFloat(json, "percPensao"));
				sql.setNamedParameter("VLRPENSAO", getFloat(json, "vlrPensao"));
				sql.setNamedParameter("PERCHOMOLOGNET", getFloat(json, "percentHomologNet"));
				sql.setNamedParameter("PERCHNETFGTS", getFloat(json, "percentHomologNetFGTS"));
				sql.setNamedParameter("PERCREPASSEPENSIONISTA", getFloat(json, "percentRepasse"));
				sql.setNamedParameter("DNV", JsonUtils.getString(json, "decnascvivo"));
				sql.setNamedParameter("IDADEESCOLAR", JsonUtils.getString(json, "idadeEscolar"));
				sql.setNamedParameter("DTLIMSALFAM", dtLimSalFam);
				sql.setNamedParameter("DTLIMIRF", dtLimIrf);
				sql.setNamedParameter("AUXCRE", StringUtils.getValueOrDefault(JsonUtils.getString(json, "auxCreche"), "N"));
				sql.setNamedParameter("SEMATESTCRECHE", StringUtils.getValueOrDefault(JsonUtils.getString(json, "semAtestCreche"), "N"));
				// Sem atestado
				String semAtestado = "N";
				if ("S".equals(JsonUtils.getString(json, "salFam"))) {
					semAtestado = JsonUtils.getString(json, "semAtestado");

				}
				sql.setNamedParameter("SEMATESTADO", (semAtestado == null ? "N" : semAtestado));

				// Nacionalidade
				if (JsonUtils.getInt(json, "depNacionalidade") >= 10) {
					sql.setNamedParameter("NACIONALIDADE", JsonUtils.getInt(json, "depNacionalidade"));
				} else {
					sql.setNamedParameter("NACIONALIDADE", 10);
				}

				// Incapaz para trabalhar
				if (JsonUtils.getBoolean(json, "incapazTrab")) {
					sql.setNamedParameter("INCTRAB", "S");
				} else {
					sql.setNamedParameter("INCTRAB", "N");
				}

				// Repasse salario familia

				if (JsonUtils.getBoolean(json, "repasseSalFam")) {
					sql.setNamedParameter("REPSALPENSIONISTA", "S");
				} else {
					sql.setNamedParameter("REPSALPENSIONISTA", "N");
				}

				// Adotivo
				if (JsonUtils.getBoolean(json, "adotivo")) {
					sql.setNamedParameter("ADOTIVO", "S");
				} else {
					sql.setNamedParameter("ADOTIVO", "N");
				}

				sql.setNamedParameter("ACTION", JsonUtils.getString(json, "action"));
				sql.setNamedParameter("SEQUENCIA", JsonUtils.getInt(json, "sequencia"));
				if (!sql.executeUpdate()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00167", new Exception());
				}
			}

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
		return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.Dependente);
	}

	private Float getFloat(JsonObject json, String key) {
		if (json.get(key) != null && !json.get(key).isJsonNull()) {
			return (json.get(key).getAsFloat());
		}
		return null;
	}

	public void getParameterByKey(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		String key = requestBody.getAsJsonPrimitive("key").getAsString();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		JsonObject retorno = new JsonObject();
		if (key != null && !key.isEmpty()) {
			if (resourceIdPortal.equals(ctx.getResourceId())) {

				/*
				 * Variaveis:
				 * 
				 * JsonObject sessao - Sessao
				 */

				// Variaveis
				JsonObject sessao = null;
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00611",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				} else {
					sessao = requestBody.getAsJsonObject("sessao");
				}
			}
			Object resultado = FolhaUtils.getParameterByKey(key);
			if (resultado instanceof Number) {
				retorno.addProperty("value", (Number) resultado);
			} else if (resultado instanceof java.util.Date || resultado instanceof Timestamp) {
				retorno.addProperty("value", sdf.format(resultado));
			} else if (resultado instanceof String) {
				retorno.addProperty("value", resultado.toString());
			} else if (resultado instanceof Boolean) {
				retorno.addProperty("value", (Boolean) resultado);
			} else {
				retorno.addProperty("value", "");
			}

		} else {
			retorno = FolhaReturnObject.createExceptionReturnObject("Chave nula ou vazia");
		}
		retorno = FolhaReturnObject.createSuccessReturnObject("resultado", retorno);
		ctx.setJsonResponse(retorno);
	}

	public void callFolinha(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			String text = JsonUtils.getString(requestBody, "text");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codfunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codemp");
			ChatHelper helper = new ChatHelper();
			JsonObject result = helper.chamaChat(ctx, text, codEmp, codFunc);
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Deu ruim", e));
		}
	}

	public void searchEntity(ServiceContext ctx) {
		ChatHelper helper = new ChatHelper();
		helper.searchEntity(ctx);
	}

	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00612",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			} else {
				sessao = requestBody.getAsJsonObject("sessao");
			}

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			// Iniciando Sessoes
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			result = GestaoPresencaHelper.getFuncsGestaoPresenca(jdbc, requestBody);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os tipos de afastamento.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}

			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

}
