package br.com.meldaria.pes.model.services;

import br.com.meldaria.f1.core.FormulaInterpreter;
import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	private String getFilterQuery(JdbcWrapper jdbc, FolhaSqlProvider sql, String nomeTabela, JsonObject request, boolean emp)
			throws Exception {
		String result = "";

		String tipoFol = null;
		Timestamp datIni = null;
		Timestamp datFim = null;
		Timestamp datRef = null;

		if (request.has("tipoFol")) {
			String s = JsonUtils.getString(request, "tipoFol");
			if (s != null && !"".equals(s))
				tipoFol = s;
		}

		if (request.has("datIni")) {
			Timestamp t = JsonUtils.getTimestamp(request, "datIni");
			if (t != null)
				datIni = t;
		}

		if (request.has("datFim")) {
			Timestamp t = JsonUtils.getTimestamp(request, "datFim");
			if (t != null)
				datFim = t;
		}

		if (request.has("datRef")) {
			Timestamp t = JsonUtils.getTimestamp(request, "datRef");
			if (t != null)
				datRef = t;
		}

		if (tipoFol != null) {
			if ("F".equals(tipoFol)) {
				String fpSemFerias = FolhaUtils.getParameterByKey("FPSEMFERIAS").toString();
				if (fpSemFerias != null && !"".equals(fpSemFerias))
					result += " AND " + nomeTabela + ".VINCULO NOT IN(" + fpSemFerias + ")";
				if (datIni != null && datFim != null) {
					result += " AND " + nomeTabela + ".CODFUNC NOT IN(SELECT CODFUNC"
							+ " FROM TFPFER" + (emp ? " WHERE CODEMP=:CODEMP" : " WHERE CODEMP=" + nomeTabela + ".CODEMP")
							+ " AND ((:DATINI BETWEEN DTSAIDA AND " + (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
									+ "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER)) "
							+ " OR (:DATFIM BETWEEN DTSAIDA AND " + (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
									+ "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER))))";
					sql.setNamedParameter("DATINI", datIni);
					sql.setNamedParameter("DATFIM", datFim);
				}
			}
			if ("I".equals(tipoFol))
				result += " AND " + nomeTabela + ".CODCATEGESOCIAL = 111";
		}
		return result;
	}

	public void getReferenciasEmAberto(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject referencias = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);

			NativeSql sqlParam = null;
			ResultSet rs = null;
			String[] stVals = null;
			StringBuilder sbParams = new StringBuilder();
			int vals = 0;

			try {
				sqlParam = new NativeSql(jdbc);
				sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPSEMFERIAS'");
				rs = sqlParam.executeQuery();

				if (rs.next() && !rs.getString("TEXTO").equals(""))
					stVals = rs.getString("TEXTO").split(",");
			} catch (Exception e) {
				throw e;
			} finally {
				if (sqlParam != null) {
					NativeSql.releaseResources(sqlParam);
					sqlParam = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			}

			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queReferenciaSugestaoCalculo.sql"));

			if (stVals != null && stVals.length > 0) {
				sbParams.append(" AND FUN.VINCULO NOT IN (");
				for (vals = 0; vals < stVals.length; vals++) {
					if (vals > 0)
						sbParams.append(", ");
					sbParams.append(":PARAMVINC" + vals);
					sql.setNamedParameter("PARAMVINC" + vals, new BigDecimal(stVals[vals]));
				}
				sbParams.append(") ");
				sql.replaceSQLComment("FERIASVINCULO", sbParams.toString());
			}

			if (jdbc.isOracle()) {
				sql.replaceSQLComment("RESCISAOBETWEEN",
						" AND AVI.DTAVISO >= ADD_MONTHS(EMP.REFERENCIA, -1) AND AVI.DTAVISO <= ADD_MONTHS(EMP.REFERENCIA, 1) ");
				sql.replaceSQLComment("FERIASBETWEEN",
						" AND FER.DTPREVISTA >= ADD_MONTHS(EMP.REFERENCIA, -1) AND FER.DTPREVISTA <= ADD_MONTHS(EMP.REFERENCIA, 1) ");
			} else {
				sql.replaceSQLComment("RESCISAOBETWEEN",
						" AND AVI.DTAVISO >= DATEADD(month, -1, EMP.REFERENCIA) AND AVI.DTAVISO <= DATEADD(month, 1, EMP.REFERENCIA) ");
				sql.replaceSQLComment("FERIASBETWEEN",
						"  AND FER.DTPREVISTA >= DATEADD(month, -1, EMP.REFERENCIA) AND FER.DTPREVISTA <= DATEADD(month, 1, EMP.REFERENCIA) ");
			}

			res = sql.executeQuery();

			String referenciaAux = null;
			while (res.next()) {
				String referencia = new SimpleDateFormat("MM/YYYY").format(res.getTimestamp("REFERENCIA"));
				if (referenciaAux == null) {
					referenciaAux = referencia;
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("value", referenciaAux);
					resultJson.addProperty("data",
							new SimpleDateFormat("dd/MM/YYYY").format(res.getTimestamp("REFERENCIA")));
					result.add(resultJson);
				} else {
					if (!referenciaAux.equals(referencia)) {
						referenciaAux = referencia;
						JsonObject resultJson = new JsonObject();
						resultJson.addProperty("value", referenciaAux);
						resultJson.addProperty("data",
								new SimpleDateFormat("dd/MM/YYYY").format(res.getTimestamp("REFERENCIA")));
						result.add(resultJson);
					}
				}
				referenciaAux = referencia;
			}

			referencias = FolhaReturnObject.createSuccessReturnObject("referenciasEmAberto", result);
		} catch (Exception e) {
			referencias = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as referências abertas das empresas.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(referencias);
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

	public void carregaFuncionariosAtivosPorEmpresaSemCalculo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcionarios = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT ");
			sql.appendSql("FUNC.CODEMP, ");
			sql.appendSql("FUNC.CODFUNC, ");
			sql.appendSql("FUNC.NOMEFUNC, ");
			sql.appendSql("FUNC.MATRICULA, ");
			sql.appendSql("FUNC.IMAGEM, ");
			sql.appendSql("CAR.DESCRCARGO, ");
			sql.appendSql("FUNC.SALBASE ");
			sql.appendSql("FROM TFPFUN FUNC ");
			sql.appendSql("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODEMP = :CODEMP ");
			sql.appendSql("AND FUNC.SITUACAO NOT IN (0, 8) ");
			sql.appendSql("AND FUNC.VINCULO <> 99 ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT BAS.CODFUNC ");
			sql.appendSql("FROM TFPBAS BAS ");
			sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TIPFOLHA = 'N' ");
			sql.appendSql("AND FUNC.CODFUNC = BAS.CODFUNC ");
			sql.appendSql("AND FUNC.CODEMP = BAS.CODEMP) ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT LOG.CODFUNC ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODFUNC = FUNC.CODFUNC ");
			sql.appendSql("AND LOG.CODEMP = FUNC.CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'N') ");
			sql.appendSql("AND FUNC.VINCULO NOT IN(90)");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", dataRef);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));

				result.add(resultJson);
			}

			res.close();

			// Conta o número de funcionário com aviso.

			sql.resetSqlBuf();
			sql.appendSql("SELECT COUNT(1) AS FUNCS ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODEMP = :CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'N'");

			res = sql.executeQuery();

			int funcsComAdvertencia = 0;

			if (res.next()) {
				funcsComAdvertencia = res.getInt("FUNCS");
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result);
			funcionarios.addProperty("funcsComAdvertencia", funcsComAdvertencia);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(funcionarios);
			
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

	public void carregaFuncionariosAtivosPorEmpresaSemCalculoAdiantamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcionarios = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT ");
			sql.appendSql("FUNC.CODEMP, ");
			sql.appendSql("FUNC.CODFUNC, ");
			sql.appendSql("FUNC.NOMEFUNC, ");
			sql.appendSql("FUNC.MATRICULA, ");
			sql.appendSql("FUNC.IMAGEM, ");
			sql.appendSql("CAR.DESCRCARGO, ");
			sql.appendSql("FUNC.SALBASE, ");
			sql.appendSql("FUNC.PERCADIANTAMENTO ");
			sql.appendSql("FROM TFPFUN FUNC ");
			sql.appendSql("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODEMP = :CODEMP ");
			sql.appendSql("AND FUNC.SITUACAO NOT IN (0, 8) ");
			sql.appendSql("AND FUNC.VINCULO <> 99 ");
			sql.appendSql("AND FUNC.PERCADIANTAMENTO IS NOT NULL ");
			sql.appendSql("AND FUNC.PERCADIANTAMENTO <> 0 ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT BAS.CODFUNC FROM TFPBAS BAS ");
			sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TIPFOLHA = 'A' ");
			sql.appendSql("AND FUNC.CODFUNC = BAS.CODFUNC ");
			sql.appendSql("AND FUNC.CODEMP = BAS.CODEMP) ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT LOG.CODFUNC ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODFUNC = FUNC.CODFUNC ");
			sql.appendSql("AND LOG.CODEMP = FUNC.CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'A') ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", dataRef);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("percAdiantamento", res.getString("PERCADIANTAMENTO"));

				result.add(resultJson);
			}

			res.close();

			// Conta o número de funcionário com aviso.

			sql.resetSqlBuf();
			sql.appendSql("SELECT COUNT(1) AS FUNCS ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODEMP = :CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'A'");

			res = sql.executeQuery();

			int funcsComAdvertencia = 0;

			if (res.next()) {
				funcsComAdvertencia = res.getInt("FUNCS");
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result);
			funcionarios.addProperty("funcsComAdvertencia", funcsComAdvertencia);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(funcionarios);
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

	public void validaFuncionarioDemitido(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcionarios = new JsonObject();

		boolean ehDemitido = false;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "CODEMP");
			String codFunc = JsonUtils.getString(requestBody, "CODFUNC");

			JsonObject result = new JsonObject();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("FUNC.CODEMP, ");
			sql.appendSql("FUNC.CODFUNC, ");
			sql.appendSql("FUNC.SITUACAO ");
			sql.appendSql("FROM TFPFUN FUNC ");
			sql.appendSql("WHERE FUNC.CODEMP = :CODEMP ");
			sql.appendSql("AND FUNC.CODFUNC = :CODFUNC ");
			sql.appendSql("AND FUNC.SITUACAO IN (0,8) ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next()) {
				ehDemitido = true;
			}

			result.addProperty("ehDemitido", ehDemitido);

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result);

		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# validar a situação do funcionário.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(funcionarios);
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

	public void validadeNewForm(ServiceContext ctx) throws Exception {
		CompilaFormulasJobBean cfjb = null;
		JsonObject result = new JsonObject();
		FormulaInterpreter interpreter = new FormulaInterpreter("TesteFormulas");

		try {
			cfjb = new CompilaFormulasJobBean();
			cfjb.getScheduleConfig();

			JsonArray resultCompilacao = new JsonArray();

			new CompilaFormulasJobBean().removeDummies();

			PayrollFormulaManager.refreshInstance();

			for (IFormulaProvider.Formula f : PayrollFormulaManager.getInstance().getFormulas()) {
				JsonObject resultado = new JsonObject();
				try {
					interpreter.compileScript(f);
				} catch (Exception e) {
					resultado.addProperty("id", f.getId());
					resultado.addProperty("msg", e.getMessage());
					resultCompilacao.add(resultado);
				}
			}

			result = FolhaReturnObject.createSuccessReturnObject("resultados", resultCompilacao);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao validar pacote de fórmulas", e);
			return;
		} finally {
			ctx.setJsonResponse(result);
		}
	}
}
