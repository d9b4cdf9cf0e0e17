package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {
	private JsonObject result;	

	/**
	 * Builds the employee header block for one employee and month. For REFERENCIA, the salary of
	 * the monthly history row in TFPHFU overrides the base salary stored in TFPFUN.
	 */
	private JsonObject extraInfo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception {
		JsonObject info = new JsonObject();

		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql(" SELECT");
		sql.appendSql(" FUN.NOMEFUNC,");
		sql.appendSql(" FUN.MATRICULA,");
		sql.appendSql(" CASE WHEN HFU.SALBASE IS NOT NULL THEN HFU.SALBASE ELSE FUN.SALBASE END AS SALBASE,");
		sql.appendSql(" FUN.DTADM,");
		sql.appendSql(" (SELECT COUNT(*) TOT FROM TFPDPD WHERE CODFUNC=FUN.CODFUNC AND CODEMP=FUN.CODEMP AND SALFAM = 'S') AS DEPSALFAM,");
		sql.appendSql(" (SELECT COUNT(*) TOT FROM TFPDPD WHERE CODFUNC=FUN.CODFUNC AND CODEMP=FUN.CODEMP AND DEPENDIRF = 'S') AS DEPIRRF,");
		sql.appendSql(" (SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS NOMEFANTASIA,");
		sql.appendSql(" (SELECT LOGOMARCA FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS LOGOMARCA,");
		sql.appendSql(" (SELECT CGC FROM TSIEMP WHERE CODEMP=FUN.CODEMP) AS CGC,");
		sql.appendSql(" (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,");
		sql.appendSql(" (SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,");
		sql.appendSql(" (SELECT DESCRCBO FROM TFPCBO WHERE CODCBO=(SELECT CODCBO FROM TFPCAR WHERE CODCARGO=FUN.CODCARGO)) AS CBO, ");
		sql.appendSql(" DEP.CODDEP, ");
		sql.appendSql(" DEP.DESCRDEP, ");
		sql.appendSql(" FUN.CODFUNC ");
		sql.appendSql(" FROM TFPFUN FUN, TFPDEP DEP ");
		// The history join is filtered only by the bound parameters, so it adds at most the rows
		// of that employee and month. With no history row, SALBASE falls back to FUN.SALBASE.
		sql.appendSql(" LEFT JOIN TFPHFU HFU ON HFU.CODEMP = :CODEMP AND HFU.CODFUNC = :CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
		sql.appendSql(" WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");
		// The inner join to TFPDEP means an employee without a department yields no row.
		sql.appendSql(" AND DEP.CODDEP = FUN.CODDEP");

		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("REFERENCIA", ref);

		ResultSet res = sql.executeQuery();

		// The result of next() is not checked. With no matching employee, the reads below fail
		// instead of returning an empty object.
		res.next();
		info.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
		info.addProperty("MATRICULA", res.getString("MATRICULA"));
		info.addProperty("DTADM", TimeUtils.formataDDMMYYYY(res.getDate("DTADM")));
		info.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
		info.addProperty("LOGOMARCA", FileUtils.GetImage(res.getBlob("LOGOMARCA")));
		info.addProperty("CGC", res.getString("CGC"));
		info.addProperty("DEPARTAMENTO", res.getString("DEPARTAMENTO"));
		info.addProperty("CARGO", res.getString("CARGO"));
		info.addProperty("CBO", res.getString("CBO"));
		// SALBASE is sent as a string, while the dependant counts and codes are sent as numbers.
		info.addProperty("SALBASE", res.getString("SALBASE"));
		info.addProperty("DEPSALFAM", res.getBigDecimal("DEPSALFAM"));
		info.addProperty("DEPIRRF", res.getBigDecimal("DEPIRRF"));
		info.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
		info.addProperty("DESCRDEP", res.getString("DESCRDEP"));
		info.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
		return info;
	}

	private JsonObject getDepositoFGTS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia)
			throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			String cods = null;
			
			// A missing or unreadable FPDEPFGTS parameter means no FGTS block: null is returned
			// instead of failing the caller.
			try {
				cods = (String) getValueFromParameter(jdbc, "FPDEPFGTS", "TEXTO");
			} catch (Exception e) {
				return null;	
			}

			if (cods == null || cods.equals("")) {
				return null;
			}

			String[] evts = cods.split(",");

			sql = new NativeSql(jdbc);
			// Statement reuse lets the second event code rerun the same prepared query with only
			// CODEVENTO rebound. The other parameters stay as they were set.
			sql.setReuseStatements(true);
			sql.appendSql("SELECT SUM(VLREVENTO) AS TOTAL FROM TFPFOL WHERE CODEVENTO=:CODEVENTO ");
			sql.appendSql("AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEVENTO", evts[0].trim());

			res = sql.executeQuery();

			// SUM with no WHERE-matching rows still returns one row whose TOTAL is null, so this
			// error is raised only if the driver returns no row at all. A missing event therefore
			// comes back as a null "normal" value, not as an exception.
			if (!res.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00585",
						new Exception("Evento do depósito do FGTS não encontrado"));
			}

			JsonObject depositos = new JsonObject();

			BigDecimal value = res.getBigDecimal("TOTAL");
			depositos.addProperty("normal", value);

			// With exactly two codes, the second one is read as the 13th-salary deposit. With one
			// code, or with three or more, "dec" repeats the normal total, and any codes after the
			// first are ignored.
			if (evts.length == 2) {
				// The first result set is closed before the rerun because the reused statement
				// produces a new one.
				res.close();
				sql.setNamedParameter("CODEVENTO", evts[1].trim());
				res = sql.executeQuery();

				if (!res.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00586",
							new Exception("Evento do depósito do FGTS de 13º não encontrado"));
				}

				depositos.addProperty("dec", res.getBigDecimal("TOTAL"));
			} else {
				depositos.addProperty("dec", value);
			}

			return depositos;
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
	 * Builds the column-chart data for the monthly hour-bank balance of one year. Every failure is
	 * turned into an error return object and the transaction is marked rollback-only. The response
	 * is set in finally, so the caller always gets a body.
	 */
	public void carregaExtratoPontoColumnChart(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject grafico = null;

		JsonObject chartData = null;
		JsonArray extratos = new JsonArray();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			// get() returns null when "sessao" is absent, so this check covers only an explicit
			// JSON null.
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00587",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			// Session and access checks run before any database session is opened. Their
			// exceptions reach the catch blocks with jdbc and hnd still null, so finally skips
			// closing them.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			String ano = JsonUtils.getString(requestBody, "ano");
			boolean exibirRelatorio = true;

			// Defaults to true when the flag is not sent.
			if (requestBody.has("exibirRelatorio")) {
				exibirRelatorio = JsonUtils.getBoolean(requestBody, "exibirRelatorio");
			}

			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			extratos = helper.getListaReferenciasComPonto(codEmp, codFunc, ano, exibirRelatorio);

			chartData = new JsonObject();
			JsonArray axis = new JsonArray();
			JsonObject axisItem = new JsonObject();
			axisItem.addProperty("label", "Mês");
			axis.add(axisItem);

			axisItem = new JsonObject();
			axisItem.addProperty("label", "");
			axis.add(axisItem);

			chartData.add("axis", axis);

			JsonArray series = new JsonArray();
			JsonObject seriesItem = new JsonObject();
			seriesItem.addProperty("label", "Horas");
			series.add(seriesItem);

			chartData.add("series", series);

			JsonArray unidades = new JsonArray();
			JsonObject unidadeItem = new JsonObject();
			unidadeItem.addProperty("unidade", "hora(s)");
			unidades.add(unidadeItem);

			chartData.add("unidades", unidades);
			chartData.addProperty("chartType", "C");

			JsonArray data = new JsonArray();

			JsonObject dataObj = null;
			JsonArray valuesArray = null;
			JsonObject valueObj = null;

			JsonObject object = null;

			// The position in the list (1-based) is the month number
			for (int i = 1; i <= extratos.size(); i++) {
				object = extratos.get(i - 1).getAsJsonObject();

				// Months without content are skipped, so "data" may have fewer than 12 entries.
				// The label still uses the month position i, not the index in "data".
				if (!JsonUtils.getBoolean(object, "temConteudo")) {
					continue;
				}

				dataObj = new JsonObject();
				valuesArray = new JsonArray();
				valueObj = new JsonObject();

				dataObj.addProperty("label", FolhaDateUtils.getMesCompletoString(i));
				// Quantity is always zero here; only "values" carries the balance.
				dataObj.addProperty("quantity", BigDecimal.ZERO);
				dataObj.addProperty("unity", "Horas");

				// The hour string balance is converted to a decimal and rounded to 2 places with
				// banker's rounding. For example, 1.125 becomes 1.12 and 1.135 becomes 1.14.
				valueObj.addProperty("value", FolhaTimeUtils.converterHorasStringBigDecimal(JsonUtils.getString(object, "saldo"))
						.setScale(2, RoundingMode.HALF_EVEN));

				valuesArray.add(valueObj);
				dataObj.add("values", valuesArray);
				data.add(dataObj);
			}

			chartData.add("data", data);

			JsonObject result = new JsonObject();
			result.add("chartData", chartData);
			result.addProperty("title", "Saldo Mensal do Banco de Horas");

			grafico = FolhaReturnObject.createSuccessReturnObject("grafico", result);
		} catch (PortalRHAcessoProibidoException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de donut", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the sessions are closed, so it does not depend on the
			// cleanup succeeding.
			ctx.setJsonResponse(grafico);

			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			if (hnd != null) {
				JapeSession.close(hnd);
			}

			jdbc = null;
			hnd = null;
		}
	}

	/**
	 * Reports whether the employee has any row in TFPAFDT. The answer is true as soon as one row
	 * exists.
	 */
	public void visibilidadeExtratoPonto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		boolean visibilidade = false;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00588",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet rs = null;
			NativeSql sql = new NativeSql(jdbc);

			// DISTINCT 1 returns at most one row; only the existence of a row matters.
			sql.appendSql("SELECT DISTINCT 1 FROM TFPAFDT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if (rs.next()) {
				visibilidade = true;
			}

			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("visibilidade", visibilidade);

			// Cleanup of the result set and statement happens only on the success path.
			if (rs != null) {
				rs.close();
			}
			rs = null;
			NativeSql.releaseResources(sql);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar eventos", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Here the Jape session is closed before the JDBC session, the reverse of the order in
			// carregaExtratoPontoColumnChart.
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Returns the monthly hour-bank summary for the given month and year. It is wrapped under
	 * "infoGeraisPonto", with the same error handling as the other endpoints.
	 */
	public void getInformacoesGeraisPonto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
			
			if (requestBody.get("sessao").isJsonNull()) {
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00589",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}

			sessao = requestBody.getAsJsonObject("sessao");

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisHelper.temAcessoPonto(codEmp);

			// The Jape session is opened before the request's month and year are read. An error
			// while reading them still closes the session in finally.
			hnd = JapeSession.open();

			String mes = JsonUtils.getString(requestBody, "mes");
			String ano = JsonUtils.getString(requestBody, "ano");

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			result = helper.getResumoBancoHorasMensal(codEmp, codFunc, mes, ano);

			result = FolhaReturnObject.createSuccessReturnObject("infoGeraisPonto", result);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações gerais deste ponto.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (hnd != null) {
				JapeSession.close(hnd);
			}

			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}

			ctx.setJsonResponse(result);
		}
	}
}
