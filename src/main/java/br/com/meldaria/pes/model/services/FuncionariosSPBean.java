package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.model.PendenciaRelatorioReqBody;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioESocialHelper;
import br.com.meldaria.pes.model.helpers.model.FuncionarioPendenciasESocial;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean with the employee (funcionário) services: e-Social pending-items
 * report and listing, and the employee listing, each reading the request body,
 * running the queries and writing the JSON response.
 */
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	public void gerarRelatorioPendenciasESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject pendencias = new JsonObject();
		FolhaSqlProvider sqlProvider = null;
		try {
			JsonObject result = new JsonObject();
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			FuncionarioESocialHelper funcionarioESocialHelper = new FuncionarioESocialHelper(jdbc);

			PendenciaRelatorioReqBody reqParams = new Gson().fromJson(requestBody, PendenciaRelatorioReqBody.class);
			sqlProvider = funcionarioESocialHelper.provider();
			// The report is returned as a base64 string under "base64", wrapped in the standard
			// success object with the provider's SQL information.
			result.addProperty("base64", funcionarioESocialHelper.gerarRelatorioDePendencias(reqParams));

			pendencias = FolhaReturnObject.createSuccessReturnObject("relatorio", result, sqlProvider);
		} catch (Exception e) {
			pendencias = FolhaReturnObject
					.createExceptionReturnObject("#No foi possvel# carregar as pendncias do esocial dos funcionrios.", e);
			// The context may be null when the bean is called outside a container transaction. In
			// that case the error is only reported in the JSON and nothing is marked for rollback.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(pendencias);
			// This method opens its own connection through DBUtils, so it closes both the
			// connection and the session. The other methods borrow the facade's wrapper and close
			// only the session.
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	public void getPendenciasFuncsEsocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject pendencias = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The facade wrapper must have its session opened before the helper runs queries on
			// it.
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			FuncionarioESocialHelper funcionarioESocialHelper = new FuncionarioESocialHelper(jdbc);
			Gson gson = new Gson();
			// FILTRO and jsonInfo are passed through unchecked. A missing jsonInfo yields null,
			// and how that is handled is left to the helper.
			String filtro = JsonUtils.getString(requestBody, "FILTRO");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// The helper's provider is read after the query, so it reflects the SQL that the
			// helper ran.
			List<FuncionarioPendenciasESocial> obterPendenciasESocial = funcionarioESocialHelper.obterPendenciasESocial(jsonInfo, filtro);
			sqlProvider = funcionarioESocialHelper.provider();

			pendencias = FolhaReturnObject.createSuccessReturnObject("pendencias", gson.toJsonTree(obterPendenciasESocial),
					sqlProvider);
		} catch (Exception e) {
			pendencias = FolhaReturnObject
					.createExceptionReturnObject("#Não foi possível# carregar as pendências do esocial dos funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(pendencias);
			JapeSession.close(hnd);
		}

	}

	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionarios = new JsonObject();
		boolean isDP = false;
		boolean isConsultor = false;
		boolean isSup = false;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			Boolean showCodempDescr = false;
			Boolean showCoddepDescr = false;
			Boolean showExcluirok = false;
			Boolean showBloqBatPonto = false;
			Boolean showDescAssist = false;

			JsonObject requestBody = ctx.getJsonRequestBody();

			// GrupoDecisores
			JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);
			// Direitos de DP

			isDP = ProcessoManager.isDP(jdbc);
			isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);
			isConsultor = ProcessoManager.isConsultor();

			// Access requires at least one of DP rights, supervisor (user ID zero) or consultor.
			// Otherwise the response is an error object and no query runs.
			if (!isDP && !isSup && !isConsultor) {
				funcionarios = FolhaReturnObject.createExceptionReturnObject("Você não pertence ao DP");
			} else {

				BigDecimal codEmp = null;
				BigDecimal codDep = null;

				String situacao = null;

				// Keys that are absent or explicitly JSON null leave the filter unset, so the
				// matching WHERE clause is not appended.
				if (requestBody.get("CODEMP") != null && !requestBody.get("CODEMP").isJsonNull()) {
					codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				}

				if (requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
					codDep = JsonUtils.getBigDecimal(requestBody, "CODDEP");
				}

				if (requestBody.get("SITUACAO") != null && !requestBody.get("SITUACAO").isJsonNull()) {
					situacao = JsonUtils.getString(requestBody, "SITUACAO");
				}

				JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
				// The provider is built before the SQL text exists. Named parameters are collected
				// on it as the clauses are appended, and the statement is set only at the end.
				sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
						.setOracle(jdbc.isOracle()).build();
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("SELECT ");
				stringBuilder.append("FUN.CODFUNC, ");
				stringBuilder.append("FUN.NOMEFUNC, ");
				stringBuilder.append("FUN.CODCATEGESOCIAL, ");
				stringBuilder.append("FUN.EMAIL, ");
				stringBuilder.append("FUN.CODEMP, ");
				stringBuilder.append("EMP.NOMEFANTASIA, ");
				stringBuilder.append("FUN.CODDEP, ");
				stringBuilder.append("DEP.DESCRDEP, ");
				stringBuilder.append("CAR.DESCRCARGO, ");
				stringBuilder.append("FUN.CODCARGO, ");
				stringBuilder.append("FUN.VINCULO, ");
				stringBuilder.append("FUN.CODSIND, ");
				stringBuilder.append("FUN.DTADM, ");
				stringBuilder.append("FUN.DTDEM, ");
				stringBuilder.append("FUN.SEXO, ");
				stringBuilder.append("FUN.SITUACAO, ");
				stringBuilder.append("FUN.ADERIMP927, ");
				stringBuilder.append("FUN.TEMDESCASSIST, ");
				stringBuilder.append("FUN.TIPSAL, ");
				stringBuilder.append("FUN.CODPARC, ");
				stringBuilder.append("FUN.CODFUNCAO, ");
				stringBuilder.append("FUN.BLOQUEIABATIDAONLINE, ");
				// Each CASE subquery reduces the existence of rows in the related table for the
				// same company and employee to 0 or 1. The loop below maps 1 to true and anything
				// else to false.
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPAFDT WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMBATPONTO, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPPONFECHAMENTO WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMBATPONTOFECHAMENTO, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPBAS WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMFOLHACALCTFPBAS, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPFOL WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMFOLHACALCTFPFOL, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPACU WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMACUMULADOSANO ");

				stringBuilder.append("FROM TFPFUN FUN ");
				stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
				stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
				stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
				// The inner join on TFPEMP together with ATIVO = 'S' drops employees of companies
				// that are not active in this table, whatever the other filters.
				stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
				stringBuilder.append("WHERE E.ATIVO = 'S' ");

				// Supervisor (user ID zero) and consultor see every active company. Other users
				// are limited to companies of their groups, and only when they belong to at least
				// one group of decisores; otherwise no company filter is added.
				if (!AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO) && !isConsultor) {
					// A empresa deve ser autorizada (caso não seja usuário supervisor ou
					// consultor)
					if (empresasGrupoDecisores.size() > 0) {
						stringBuilder.append(
								"AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
					}
				}

				// CODUSU is always bound, even when the company filter above was not appended and
				// the statement has no :CODUSU placeholder.
				sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

				if (codEmp != null) {
					stringBuilder.append(" AND FUN.CODEMP = :CODEMP ");
					sqlProvider.setNamedParameter("CODEMP", codEmp);
				}
				if (codDep != null) {
					stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
					sqlProvider.setNamedParameter("CODDEP", codDep);
				}
				// Null, empty and "ALL" apply no situation filter. "AFAST" expands to the fixed
				// set of codes 2 to 6, and any other value is compared literally as a bound
				// parameter.
				if ((situacao != null && !situacao.isEmpty()) && !situacao.equals("ALL")) {
					if (situacao.equals("AFAST")) {
						stringBuilder.append(" AND FUN.SITUACAO IN (2,3,4,5,6)");
					} else {
						stringBuilder.append(" AND FUN.SITUACAO = :SITUACAO");
						sqlProvider.setNamedParameter("SITUACAO", situacao);
					}
				}

				sqlProvider.setSqlStatement(stringBuilder.toString());
				sql = sqlProvider.getNativeSql(jdbc);
				res = sql.executeQuery();

				while (res.next()) {
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
					resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
					resultJson.addProperty("EMAIL", res.getString("EMAIL"));
					resultJson.addProperty("CODEMP", res.getString("CODEMP"));
					resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
					resultJson.addProperty("CODDEP", res.getString("CODDEP"));
					resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
					resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
					resultJson.addProperty("SEXO", res.getString("SEXO"));
					resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
					// A null ADERIMP927 is reported as "N", so the client always receives
					// "S"/"N"-style text instead of null.
					resultJson.addProperty("ADERIMP927", res.getString("ADERIMP927") == null ? "N" : res.getString("ADERIMP927"));

					// Every returned row is marked as deletable; nothing in this query restricts
					// it.
					resultJson.addProperty("EXCLUIROK", true);

					resultJson.addProperty("BLOQUEIABATIDAONLINE",
							res.getString("BLOQUEIABATIDAONLINE") == null ? "N" : res.getString("BLOQUEIABATIDAONLINE"));
					// The flag is inverted: a stored "N" is returned as "S", and any other stored
					// value, including null, is returned as "N".
					resultJson.addProperty("TEMDESCASSIST", "N".equals(res.getString("TEMDESCASSIST")) ? "S" : "N");

					resultJson.addProperty("TEMBATPONTO", res.getInt("TEMBATPONTO") == 1 ? true : false);
					resultJson.addProperty("TEMBATPONTOFECHAMENTO", res.getInt("TEMBATPONTOFECHAMENTO") == 1 ? true : false);
					resultJson.addProperty("TEMFOLHACALCTFPBAS", res.getInt("TEMFOLHACALCTFPBAS") == 1 ? true : false);
					resultJson.addProperty("TEMFOLHACALCTFPFOL", res.getInt("TEMFOLHACALCTFPFOL") == 1 ? true : false);
					resultJson.addProperty("TEMACUMULADOSANO", res.getInt("TEMACUMULADOSANO") == 1 ? true : false);

					result.add(resultJson);
				}

				funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
				// isDP is added to both success and error responses so the client can adapt. It
				// stays false if the failure happened before the DP check.
				funcionarios.addProperty("isDP", isDP);
			}
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			funcionarios.addProperty("isDP", isDP);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally so the caller always gets either the success or the
			// error object. The session is closed before the statement and result set are
			// released.
			ctx.setJsonResponse(funcionarios);
			JapeSession.close(hnd);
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

}
