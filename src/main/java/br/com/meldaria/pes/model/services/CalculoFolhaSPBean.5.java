package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.SessionBean;
import javax.swing.text.MaskFormatter;

/**
 * Session bean com os serviços do cálculo da folha de pagamento; os resultados
 * são devolvidos como JSON.
 */
@SuppressWarnings({ "serial", "unused" })
public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	// Lists the active payroll companies the current user may access. The list can be narrowed by
	// union (codSind) or, for SEFIP guides, by payrolls existing at the reference date.
	public void getEmpresas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			StringBuffer buff = new StringBuffer();

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
					.useAsSubSelect().setOracle(jdbc.isOracle()).build();

			boolean hasCodSind = false;
			boolean hasGeracaoGuiaSEFIP = false;
			BigDecimal codSind = null;
			Timestamp referencia = null;

			if (requestBody.has("codSind")) {
				// An unparseable codSind is ignored, and the query then runs without the union
				// filter instead of failing.
				try {
					codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
				} catch (Exception e) {
					// not a valid codSind
				}

				if (codSind != null)
					hasCodSind = true;
			}

			if (requestBody.has("tipoGuia")) {
				// The SEFIP filter and its reference date are read only when tipoGuia is present.
				// Any other guide type leaves the company list unfiltered by TFPBAS.
				hasGeracaoGuiaSEFIP = "SEFIP".equals(JsonUtils.getString(requestBody, "tipoGuia"));
				referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			}


			buff.append("SELECT TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
			buff.append("FROM TSIEMP TSI INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
			buff.append("WHERE TFP.ATIVO = 'S' AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

			// filtra pelas empresas com funcionários do sindicato informado
			if (hasCodSind) {
				buff.append("AND TSI.CODEMP IN (SELECT CODEMP FROM TFPFUN WHERE TFPFUN.CODSIND = :CODSIND)");
				sqlProvider.setNamedParameter("CODSIND", codSind);
			}

			// Only companies that have at least one payroll of the listed types at the given
			// reference are eligible for SEFIP generation.
			if (hasGeracaoGuiaSEFIP) {
				buff.append(
						"AND EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.REFERENCIA = :REFERENCIA AND BAS.TIPFOLHA IN ('N','R','F','1','2','D','C','O') AND BAS.CODEMP = TSI.CODEMP)");
				sqlProvider.setNamedParameter("REFERENCIA", referencia);
			}

			sqlProvider.setSqlStatement(buff.toString());

			// CODUSU is always bound, because the base WHERE clause limits the result to companies
			// reachable through the current user's groups.
			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codemp", res.getString("CODEMP"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));

				String cgc = res.getString("CGC");
				String cnpj = cgc == null ? "" : cgc.trim();

				// Only a 14-character CNPJ gets the mask; for example "12345678000195" becomes
				// "12.345.678/0001-95". Any other length, such as an 11-digit CPF, is returned
				// untrimmed, and a null CGC stays null.
				if (cnpj.length() == 14) {
					MaskFormatter mask = new MaskFormatter("##.###.###/####-##");
					// The input holds only the digits, so the formatter inserts the dots, slash
					// and dash itself.
					mask.setValueContainsLiteralCharacters(false);
					resultJson.addProperty("cnpj", mask.valueToString(cnpj));
				} else
					resultJson.addProperty("cnpj", cgc);

				result.add(resultJson);
			}

			// The provider is passed along with the result so the response is built from the same
			// query context.
			resultJson = FolhaReturnObject.createSuccessReturnObject("empresas", result , sqlProvider);

		} catch (Exception e) {
			// Failures are answered as a JSON error object rather than thrown, and the transaction
			// is marked for rollback when a bean context exists.
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar Empresas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally so that the success or error object is always sent
			// before the resources are released.
			ctx.setJsonResponse(resultJson);
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo utilizado para encontrar as empresas sugeridas para o cálculo de
	 * adiantamento, ordenadas pela quantidade de funcionários pendentes.
	 *
	 * @param ctx
	 *            Contexto do serviço (Service Context) com informações da requisição
	 * @throws Exception
	 */
	public void getEmpresasSugeridasCalcAdiantamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			final Timestamp dataRef = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("TSI.CODEMP, ");
			sql.appendSql("TSI.NOMEFANTASIA, ");
			sql.appendSql("COUNT (FUN.CODFUNC) AS QTDFUNC ");
			sql.appendSql("FROM TSIEMP TSI ");
			sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
			sql.appendSql("WHERE ");
			// Employees who already have an advance payroll (TIPFOLHA 'A') at the reference date
			// are not counted again.
			sql.appendSql("FUN.CODFUNC NOT IN (SELECT BAS.CODFUNC ");
			sql.appendSql("FROM TFPBAS BAS ");
			sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TIPFOLHA = 'A' ");
			sql.appendSql("AND FUN.CODFUNC = BAS.CODFUNC ");
			sql.appendSql("AND FUN.CODEMP = BAS.CODEMP) ");

			// Não inclui funcionários que possuem erro não resolvido:
			sql.appendSql(" AND FUN.CODFUNC NOT IN (SELECT LOG.CODFUNC ");
			sql.appendSql(" FROM LOGFOLHA LOG ");
			sql.appendSql(" WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql(" AND LOG.CODFUNC = FUN.CODFUNC ");
			sql.appendSql(" AND LOG.CODEMP = FUN.CODEMP ");
			// TFP.REFERENCIA equals :REFERENCIA because of the filter below, so errors are checked
			// against the same reference. Error types 0 and 1 that have not been dismissed block
			// the employee.
			sql.appendSql(" AND LOG.REFERENCIA = TFP.REFERENCIA ");
			sql.appendSql(" AND LOG.TIPFOLHA = 'A') ");

			// Only active companies are included, and employees in situations 0 or 8 or with link
			// type 99 are excluded. Employees without an advance percentage are also excluded,
			// since they have nothing to advance.
			sql.appendSql("AND TFP.ATIVO = 'S' AND FUN.SITUACAO NOT IN (0, 8) AND FUN.VINCULO <> 99 ");
			sql.appendSql("AND FUN.PERCADIANTAMENTO IS NOT NULL AND FUN.PERCADIANTAMENTO <> 0 ");
			sql.appendSql("AND TFP.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))");
			sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA ");
			// Companies with the most pending employees come first. Companies with no pending
			// employees do not appear at all, because of the inner join and the grouping.
			sql.appendSql("ORDER BY QTDFUNC DESC");

			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codemp", res.getString("CODEMP"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				// The count is sent as a string, like the other fields.
				resultJson.addProperty("qtdFunc", res.getString("QTDFUNC"));

				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("sugestoes", result);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar empresas sugeridas para Adiantamento", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Metodo utilizado para encontrar empresas sugeridas para cálculo da folha de pagamento no sistema.
	 *
	 * @param ctx
	 *            Contexto do serviço (Service Context) com informações da requisição
	 * @throws Exception
	 */
	public void getSugestoesCalculoMensal(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			final Timestamp dataRef = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);

			// The SQL resource must return CODEMP, NOMEFANTASIA, QTDFUNC and ADIANTAMENTO and use
			// the named parameters REFERENCIA and CODUSU.
			sql.appendSql(
					NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queSugestoesCalculoMensal.sql"));

			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codemp", res.getString("CODEMP"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("qtdFunc", res.getString("QTDFUNC"));
				resultJson.addProperty("qtdAdiantamento", res.getString("ADIANTAMENTO"));
				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("sugestoes", result);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Encontrar Sugestões de Cálculo Mensal", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	// Returns the salary type of one employee, but only if the employee's company is accessible to
	// the current user.
	public void getTipSalFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal CODEMP, CODFUNC;

			CODEMP = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODEMP");
			CODFUNC = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODFUNC");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT TIPSAL FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();
			// Only the first row is read. If the employee is not found or is not accessible, the
			// response is still a success, but tipSal is missing from the object.
			if (res.next()) {
				result.addProperty("tipSal", res.getString("TIPSAL"));
			}


			resultJson = FolhaReturnObject.createSuccessReturnObject("tipSal", result);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar tipo de salário do funcionário.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
