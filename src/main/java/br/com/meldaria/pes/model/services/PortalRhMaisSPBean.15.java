package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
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
import javax.ejb.SessionBean;

/**
 * Service bean for leave ("afastamento") requests from the HR portal. Every public method writes a
 * JSON response through ctx, errors included, and marks the container transaction rollback-only on
 * failure.
 */
public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

	public void createAfastamento(ServiceContext ctx) throws Exception {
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
			// The session and token must match this codEmp/codFunc pair before any data is read or
			// written. On failure a portal exception goes to the matching catch below.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfFacade).getCodUsu(usuario, codFunc, codEmp);

			JsonArray anexos = requestBody.getAsJsonArray("FILES");
			JsonObject info = requestBody.getAsJsonObject("info");

			String obs = JsonUtils.getString(info, "desc");

			// em caso de edição, cancela a requisição atual antes de criar a nova
			boolean ehEdicaoReq = false;
			if (info.has("ehEdicaoReq")) {
				ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
			}

			if (ehEdicaoReq) {
				PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
				JsonObject infoAdapter = new JsonObject();
				// cancelarRequisicao expects the request data under an "INFO" key, so the info
				// object is wrapped instead of being passed directly.
				infoAdapter.add("INFO", info);

				helper.cancelarRequisicao(infoAdapter, usuario);
			}

			RequestHelper helper = new RequestHelper(jdbc);
			// The request is only inserted when the user may open an Afastamento request as an
			// Employee. Otherwise a refusal message is returned and no row is written.
			if (helper.canRequest(codUsu, ProcessoManager.RequestType.Afastamento, EmployeeType.Employee)) {
				RequestHelper.RequestData data = this.iniciaAfastamento(jdbc, requestBody, helper);

				// A description that is empty or exactly one space is ignored, so data.obs keeps
				// whatever iniciaAfastamento set.
				if ((obs != null) && (!"".equals(obs)) && (!" ".equals(obs))) {
					data.obs = obs;
				}

				helper.createRequest(data, anexos, codUsu, false, 0, true);
				helper.sendNotification(data, codUsu);

				json = FolhaReturnObject.createSuccessReturnObject();

			} else {
				json = FolhaReturnObject
						.createExceptionReturnObject("Você não tem autorização para fazer essa solicitação!");
			}

		} catch (PortalRHSessaoExpiradaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception ex) {
			json = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# lançar atestado com ocorrência.",
					ex);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the sessions are closed, so the client still gets the
			// JSON if closing throws. If opening the session failed earlier, jdbc is still null
			// here.
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	public void getTiposAfastamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			boolean ehAfastamento = requestBody.get("ehAfastamento").getAsBoolean();
			// The session is checked before the database session is opened. On an invalid session
			// jdbc stays null, which is why the finally block tests it.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			json = FolhaReturnObject.createSuccessReturnObject("tipos", this.getTiposAfastamento(jdbc, ehAfastamento));
		} catch (PortalRHSessaoExpiradaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			// The return inside catch does not skip the finally block, so the error JSON is still
			// written to ctx.
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			json = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception ex) {
			json = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar os tipos de afastamento.", ex);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(json);
		}
	}

	/**
	 * Lists the TFPHIS occurrence types shown on the portal (APARECEPORTAL='S').
	 * ehAfastamento=true returns types whose AFASTAMENTO is anything except 'N', and false returns
	 * only 'N'. Description columns pass through AnalyticUtils.upperCaseFirsts.
	 */
	private JsonArray getTiposAfastamento(JdbcWrapper jdbc, boolean ehAfastamento) throws Exception {
		JsonArray result = new JsonArray();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST, CODAFACAUSA, ANEXOOBRIGATORIO, ");
			// The two correlated subqueries return null when no MTA/AFA row matches, so
			// DESCESOCIAL and DESCAFASMOT can be null in the output.
			sql.appendSql("(SELECT DESCRMOTAFAST FROM TFPMTA MTA WHERE MTA.CODMOTAFAST=HIS.CODMOTAFAST) AS DESCESOCIAL, ");
			sql.appendSql(
					"(SELECT DESCRAFAST FROM TFPAFA AFA WHERE TIPTAB = 'C' AND AFA.CODAFAST=HIS.CODAFACAUSA) AS DESCAFASMOT ");
			sql.appendSql("FROM TFPHIS HIS WHERE APARECEPORTAL='S' AND ");
			if (ehAfastamento) {
				sql.appendSql(" AFASTAMENTO <> 'N' ");
			} else {
				sql.appendSql(" AFASTAMENTO = 'N' ");
			}

			res = sql.executeQuery();

			while (res.next()) {

				JsonObject json = new JsonObject();
				json.addProperty("CODHISTOCOR", res.getBigDecimal("CODHISTOCOR"));
				json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
				json.addProperty("AFASTAMENTO", res.getString("AFASTAMENTO"));
				json.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
				json.addProperty("CODAFACAUSA", res.getBigDecimal("CODAFACAUSA"));
				json.addProperty("ANEXOOBRIGATORIO", res.getString("ANEXOOBRIGATORIO"));
				json.addProperty("DESCESOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("DESCESOCIAL")));
				json.addProperty("DESCAFASMOT", AnalyticUtils.upperCaseFirsts(res.getString("DESCAFASMOT")));

				result.add(json);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			// res is still null here if executeQuery threw.
			res.close();
		}

		return result;
	}

	/**
	 * Inserts one TFPREQAFAS row and, when info has a non-null "atestado", a linked TFPREQATT row.
	 * It returns the RequestData that createRequest and sendNotification use.
	 */
	private RequestHelper.RequestData iniciaAfastamento(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper)
			throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			JsonObject afastmento = requestBody.getAsJsonObject("AFASTAMENTO");
			JsonObject info = requestBody.getAsJsonObject("info");
			BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
			BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
			String ehAfastamento = requestBody.get("ehAfastamento").getAsBoolean() ? "S" : "N";
			BigDecimal codHist = afastmento.get("CODHISTOCOR").getAsBigDecimal();
			// Date and time are joined with one space, e.g. "2024-03-01" + "08:00" gives
			// "2024-03-01 08:00", the text passed to TimeUtils.buildTimestamp.
			String dtIni = info.get("dtIni").getAsString() + " " + info.get("horInicio").getAsString();
			String dtFim = info.get("dtFim").getAsString() + " " + info.get("horFim").getAsString();
			String desc = info.get("desc").getAsString();
			// impacto is not written to TFPREQAFAS. It only goes into the returned RequestData.
			BigDecimal impacto = info.get("impacto").getAsBigDecimal();

			BigDecimal codOrig = BigDecimal.ZERO;

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQAFAS");

			res = sql.executeQuery();

			if (res.next()) {
				codOrig = res.getBigDecimal("MAX");
				if (codOrig == null) {
					codOrig = BigDecimal.ZERO;
				}
			}

			// The new ID is MAX(ID)+1, so an empty TFPREQAFAS (MAX is null) gives 1. Two
			// concurrent requests can read the same MAX; nothing here locks the table.
			codOrig = codOrig.add(BigDecimal.ONE);

			res.close();
			NativeSql.releaseResources(sql);
			// The buffer is reset so the INSERT replaces the MAX query text and is not appended to
			// it.
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQAFAS (ID, CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALCOR, RECORRENTE, DESCRICAO, EHAFASTAMENTO) VALUES ");
			sql.appendSql(
					"(:ID, :CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALCOR, :RECORRENTE, :DESCRICAO, :EHAFASTAMENTO)");

			sql.setReuseStatements(true);

			// dtFim always holds at least the joining space, so this test for "" is never true.
			// The start/end order check below therefore always runs.
			if (dtFim.equals("")) {
				dtFim = null;
			}

			// The start must not be after the end. Equal instants are accepted.
			if ((null != dtFim) && (TimeUtils.buildTimestamp(dtIni).after(TimeUtils.buildTimestamp(dtFim)))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00606",
						new Exception("Data de Inicio posterior a Data Fim"));
			}

			sql.setNamedParameter("ID", codOrig);

			sql.setNamedParameter("CODHISTOCOR", codHist);
			sql.setNamedParameter("DTINICOCOR", TimeUtils.buildTimestamp(dtIni));
			sql.setNamedParameter("DTFINALCOR", TimeUtils.buildTimestamp(dtFim));
			sql.setNamedParameter("RECORRENTE", "N");
			sql.setNamedParameter("DESCRICAO", desc);
			sql.setNamedParameter("EHAFASTAMENTO", ehAfastamento);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			// A false result from executeUpdate becomes a registered PES_E00449 error, which the
			// caller turns into a rollback.
			if (!sql.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00449",
						new Exception("Erro ao criar requisição"));
			}

			if (info.has("atestado") && (!info.get("atestado").isJsonNull())) {
				JsonObject atestado = JsonUtils.getJsonObject(info, "atestado");
				this.saveReqAtestado(jdbc, codEmp, codFunc, atestado, codOrig);
			}

			return new RequestHelper.RequestData(codEmp, codFunc, codOrig, impacto,
					ProcessoManager.RequestType.Afastamento);
		} catch (Exception e) {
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
	}

	/**
	 * Each optional certificate field is written as NULL when it is missing or JSON null. IDEOC
	 * and DIASAFASTAMENTO are read as numbers, the other fields as strings.
	 */
	@SuppressWarnings("deprecation")
	private void saveReqAtestado(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject atestado,
			BigDecimal nuReqAfas) throws Exception {
		ResultSet res = null;
		ResultSet resOc = null;
		BigDecimal id = BigDecimal.ZERO;
		NativeSql sql = null;
		NativeSql sqlUF = null;
		try {
			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT MAX(ID) AS MAX FROM TFPREQATT");

			res = sql.executeQuery();

			if (res.next()) {
				id = res.getBigDecimal("MAX");
				if (id == null) {
					id = BigDecimal.ZERO;
				}
			}

			// Same MAX+1 rule as TFPREQAFAS: an empty TFPREQATT gives ID 1, and otherwise MAX 41
			// gives 42.
			id = id.add(BigDecimal.ONE);

			res.close();
			// The MAX query is replaced by the INSERT text in the same NativeSql, which reuses
			// statements.
			sql.resetSqlBuf();

			sql.appendSql(
					"INSERT INTO TFPREQATT (ID, CODEMP, CODFUNC, NUREQAFAS, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE)");
			sql.appendSql(
					" VALUES(:ID, :CODEMP, :CODFUNC, :NUREQAFAS, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE)");

			sqlUF = new NativeSql(jdbc);
			sqlUF.setReuseStatements(true);
			sqlUF.appendSql("SELECT UF FROM TSIUFS WHERE CODUF = :CODUF");

			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("NUREQAFAS", nuReqAfas);

			// * IDEOC (BigDecimal)
			// * CODCID
			// * DIASAFASTAMENTO (BigDecimal)
			// * EMITENTE
			// * NROC
			// * UFOC
			// * ESPECIALIDADE
			if (atestado.has("IDEOC") && (!atestado.get("IDEOC").isJsonNull())) {
				sql.setNamedParameter("IDEOC", JsonUtils.getBigDecimal(atestado, "IDEOC"));
			} else {
				sql.setNamedParameter("IDEOC", null);
			}
			if (atestado.has("CODCID") && (!atestado.get("CODCID").isJsonNull())) {
				sql.setNamedParameter("CODCID", JsonUtils.getString(atestado, "CODCID"));
			} else {
				sql.setNamedParameter("CODCID", null);
			}
			if (atestado.has("DIASAFASTAMENTO") && (!atestado.get("DIASAFASTAMENTO").isJsonNull())) {
				sql.setNamedParameter("DIASAFASTAMENTO", JsonUtils.getBigDecimal(atestado, "DIASAFASTAMENTO"));
			} else {
				sql.setNamedParameter("DIASAFASTAMENTO", null);
			}
			if (atestado.has("EMITENTE") && (!atestado.get("EMITENTE").isJsonNull())) {
				sql.setNamedParameter("EMITENTE", JsonUtils.getString(atestado, "EMITENTE"));
			} else {
				sql.setNamedParameter("EMITENTE", null);
			}
			if (atestado.has("NROC") && (!atestado.get("NROC").isJsonNull())) {
				sql.setNamedParameter("NROC", JsonUtils.getString(atestado, "NROC"));
			} else {
				sql.setNamedParameter("NROC", null);
			}
			// UFOC arrives as a numeric TSIUFS.CODUF and is stored as that row's UF text. An
			// unknown code or an empty UF stores NULL. This branch does not check for JSON null,
			// unlike the other fields.
			if (atestado.has("UFOC") && atestado.get("UFOC") != null) {
				sqlUF.cleanParameters();
				int uFOC = JsonUtils.getInt(atestado, "UFOC");
				sqlUF.setNamedParameter("CODUF", uFOC);
				String UF = null;
				resOc = sqlUF.executeQuery();
				if (resOc.next()) {
					UF = resOc.getString("UF");
				}
				if (UF != null && !UF.isEmpty()) {
					sql.setNamedParameter("UFOC", UF);
				} else {
					sql.setNamedParameter("UFOC", null);
				}
				resOc.close();
			} else {
				sql.setNamedParameter("UFOC", null);
			}

			if (atestado.has("ESPECIALIDADE") && (!atestado.get("ESPECIALIDADE").isJsonNull())) {
				sql.setNamedParameter("ESPECIALIDADE", JsonUtils.getString(atestado, "ESPECIALIDADE"));
			} else {
				sql.setNamedParameter("ESPECIALIDADE", null);
			}
			sql.executeUpdate();
		} catch (Exception e) {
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
			if (sqlUF != null) {
				NativeSql.releaseResources(sqlUF);
				sqlUF = null;
			}
			if (resOc != null) {
				resOc.close();
				resOc = null;
			}
		}
	}

	/**
	 * Returns the leave details from getDetalhesAfastamento for the employee, once the session has
	 * been checked against codEmp/codFunc.
	 */
	public void getReqAfastamentoPorFunc(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			JsonArray afastamentos = this.getDetalhesAfastamento(jdbc, requestBody);

			result = FolhaReturnObject.createSuccessReturnObject("afastamentos", afastamentos);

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
			// Unlike the other handlers, the generic case returns the raw exception message with
			// no fixed user-facing text.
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
}
