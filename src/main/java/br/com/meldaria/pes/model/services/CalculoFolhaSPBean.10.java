package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	@SuppressWarnings("unused")
	public void carregaInfoTipoRescisao(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal tipoRescisao = requestBody.getAsJsonPrimitive("tipoRescisao")
					.getAsBigDecimal();

			String codAfastRais = null;
			String descrAfastRais = null;
			String codAfastFgts = null;
			String descrAfastFgts = null;
			String codAfastCaged = null;
			String descrMotivAfast = null;
			BigDecimal codSaque = null;
			String codMotivESocial = null;
			String descrMotivEscoial = null;

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT CODAFASTRAIS AS RAIS, CODAFASTFGTS AS FGTS, CODAFASTCAGED AS MOTIVO, CODSAQUEFGTS AS SAQUE, CODMOTDESLIGESOCIAL AS ESOCIAL FROM TFPTPR WHERE CODTPR = :CODIGO");
			sql.setNamedParameter("CODIGO", tipoRescisao);

			rs = sql.executeQuery();

			// A missing CODTPR returns only error=true; the finally block still sends that object
			// as the response.
			if (rs.next()) {
				codAfastRais = rs.getString("RAIS");
				codAfastFgts = rs.getString("FGTS");
				codAfastCaged = rs.getString("MOTIVO");
				codSaque = rs.getBigDecimal("SAQUE");
				codMotivESocial = rs.getString("ESOCIAL");

			} else {
				resultJson.addProperty("error", true);
				return;
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.cleanParameters();
			sql.resetSqlBuf();

			sql.appendSql("SELECT DESCRAFAST FROM TFPAFA WHERE CODAFAST = :CODIGO AND TIPTAB = :TIPTAB");
			// Statement reuse lets the same DESCRAFAST query run three times below with only the
			// parameters changed; the SQL buffer is not reset between those runs.
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODIGO", codAfastRais);
			sql.setNamedParameter("TIPTAB", "R");

			rs = sql.executeQuery();

			// A code with no description leaves the description property null while the code is
			// still returned.
			if (rs.next()) {
				descrAfastRais = rs.getString("DESCRAFAST");
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.cleanParameters();

			sql.setNamedParameter("CODIGO", codAfastFgts);
			sql.setNamedParameter("TIPTAB", "F");

			rs = sql.executeQuery();

			if (rs.next()) {
				descrAfastFgts = rs.getString("DESCRAFAST");
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.cleanParameters();

			sql.setNamedParameter("CODIGO", codAfastCaged);
			sql.setNamedParameter("TIPTAB", "C");

			rs = sql.executeQuery();

			if (rs.next()) {
				descrMotivAfast = rs.getString("DESCRAFAST");
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql("SELECT DESCRMOTDESLIG FROM TFPMTD WHERE CODMOTDESLIG = :CODIGO");
			sql.setNamedParameter("CODIGO", codMotivESocial);
			rs = sql.executeQuery();

			if (rs.next()) {
				descrMotivEscoial = rs.getString("DESCRMOTDESLIG");
			}

			// The success object replaces the empty one, so the "error" flag is set again
			// explicitly.
			resultJson = FolhaReturnObject.createSuccessReturnObject();
			resultJson.addProperty("error", false);
			resultJson.addProperty("codSaque", codSaque);
			resultJson.addProperty("codAfastRais", codAfastRais);
			resultJson.addProperty("descrAfastRais", descrAfastRais);
			resultJson.addProperty("codAfastFgts", codAfastFgts);
			resultJson.addProperty("descrAfastFgts", descrAfastFgts);
			resultJson.addProperty("causaAfast", codAfastCaged);
			resultJson.addProperty("descrAfast", descrMotivAfast);
			resultJson.addProperty("codMotivDesligESocial", codMotivESocial);
			resultJson.addProperty("MotivESocial", descrMotivEscoial);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as informações.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			if (rs != null)
				rs.close();
			rs = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	@SuppressWarnings("unused")
	public void getDadosRescisao(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		NativeSql sql = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = requestBody.getAsJsonPrimitive("codEmp").getAsBigDecimal();
			BigDecimal codFunc = requestBody.getAsJsonPrimitive("codFunc").getAsBigDecimal();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT\n"
					+ "AVI.FGTSMESANTERIOR, AVI.FGTSSALDO, AVI.CODTPR, AVI.TIPAVISO,\n"
					+ "AVI.DIASAVISO, AVI.INDCUMPRPARC, AVI.DTAVISO, AVI.DTFIMAVISO,\n"
					+ "AVI.DTNOTIFICACAO, AVI.INICIATIVA, AVI.DTFIMAVISO, AVI.DTHOMOLOGA,\n"
					+ "AVI.DTQUITACAO, FUN.COMPENSASABADO, AVI.SEQUENCIA, AVI.DIASAVITRABIND\n"
					+ "FROM TFPAVI AVI\n" + "INNER JOIN TFPFUN FUN\n" + "ON FUN.CODEMP = AVI.CODEMP AND FUN.CODFUNC = AVI.CODFUNC\n"
					+ "WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			// Only the first active notice is read; a notice counts as active when it has no
			// cancel date and no cancel reason. If several exist, which one comes first is not
			// fixed because the query has no ORDER BY.
			if (rs.next()) {

				// The demission date and the end of activities both come from DTFIMAVISO, so
				// dtFimAviso and dataFimAtividades always carry the same value.
				Timestamp dtDem = rs.getTimestamp("DTFIMAVISO");
				Timestamp dtQuitacao = rs.getTimestamp("DTQUITACAO");
				Timestamp dtNotificacao = rs.getTimestamp("DTNOTIFICACAO");
				Timestamp dtAviso = rs.getTimestamp("DTAVISO");
				Timestamp dtFimAviso = rs.getTimestamp("DTFIMAVISO");
				Timestamp dtHomologa = rs.getTimestamp("DTHOMOLOGA");

				resultJson.addProperty("semAviso", false);
				resultJson.addProperty("fgtsMesAnt", rs.getString("FGTSMESANTERIOR"));
				resultJson.addProperty("saldoFgts", rs.getBigDecimal("FGTSSALDO"));
				resultJson.addProperty("tipoResc", rs.getInt("CODTPR"));
				// Assumes a TipoRescisao row exists for CODTPR; otherwise the cast result is null
				// and the call throws, ending in the exception response.
				resultJson.addProperty("descrTipoResc", AnalyticUtils
						.upperCaseFirsts(((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoRescisao", rs.getInt("CODTPR")))
								.asString("DESCRTIPRESC")));
				resultJson.addProperty("tipoAvisoPrev", rs.getInt("TIPAVISO"));
				resultJson.addProperty("nDiasAvisoP", rs.getInt("DIASAVISO"));
				resultJson.addProperty("IndicCumprAVP", rs.getInt("INDCUMPRPARC"));
				resultJson.addProperty("compensaSabado", rs.getString("COMPENSASABADO"));
				resultJson.addProperty("semanaIntResc", "N");
				resultJson.addProperty("iniciativa", rs.getString("INICIATIVA"));
				resultJson.addProperty("sequencia", rs.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("diasAviTrabInd", rs.getBigDecimal("DIASAVITRABIND"));
				resultJson.addProperty("dtFimAviso", dtDem != null ? sdf.format(dtDem) : "");
				resultJson.addProperty("dataAvisoPrev", dtAviso != null ? sdf.format(dtAviso) : "");
				resultJson.addProperty("dataRecebimentoAvisoDesligamento",
						dtNotificacao != null ? sdf.format(dtNotificacao) : "");
				resultJson.addProperty("dataFimAtividades", dtFimAviso != null ? sdf.format(dtFimAviso) : "");
				resultJson.addProperty("dataHomologacao", dtHomologa != null ? sdf.format(dtHomologa) : "");
				resultJson.addProperty("dataQuintacaoRescisao", dtQuitacao != null ? sdf.format(dtQuitacao) : "");
			} else {
				resultJson.addProperty("semAviso", true);
			}

			// The second query runs whether or not a notice was found, so dtAdm and the rule flags
			// are returned in both cases.
			rs.close();
			sql.resetSqlBuf();

			sql.appendSql("SELECT FUN.DTADM, PRE.USAAVISOANOTRAB, PRE.COMPLETAUMANO FROM TFPFUN FUN ");
			sql.appendSql("INNER JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND ");
			// The calculation rule comes from the union's CODPREF when set (nullvalue maps null to
			// -1); otherwise from the company's CODPREF, defaulting to 0.
			sql.appendSql(
					"INNER JOIN TFPREGCALC PRE ON PRE.CODREGCALC = CASE WHEN nullvalue(SIN.CODPREF, -1) <> -1 THEN SIN.CODPREF ELSE (SELECT nullvalue(CODPREF, 0) FROM TFPEMP WHERE CODEMP = :CODEMP) END ");
			sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");
			// Translates nullvalue into the database dialect's null function before execution.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

			rs = sql.executeQuery();

			if (rs.next()) {
				// DTADM is assumed to be non-null; a null admission date throws and produces the
				// exception response.
				resultJson.addProperty("dtAdm",
						sdf.format(new Date(rs.getTimestamp("DTADM").getTime())));
				resultJson.addProperty("USAAVISOANOTRAB", rs.getString("USAAVISOANOTRAB"));
				resultJson.addProperty("COMPLETAUMANO", rs.getInt("COMPLETAUMANO"));
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"Não foi possível carregar a popup (tela) de confirmação de cálculo de rescisão individual.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			if (rs != null)
				rs.close();
			rs = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unused")
	public void validaAdiantamento(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = requestBody.getAsJsonPrimitive("codEmp").getAsBigDecimal();
			BigDecimal codFunc = requestBody.getAsJsonPrimitive("codFunc").getAsBigDecimal();

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT 1 FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND PERCADIANTAMENTO IS NOT NULL AND PERCADIANTAMENTO <> 0");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			// A matching row means the employee has a non-zero advance percentage; then the
			// response stays an empty object. Only when no row is found is a success object
			// returned carrying errorMessage.
			if (!rs.next()) {
				resultJson = FolhaReturnObject.createSuccessReturnObject();
				resultJson.addProperty("errorMessage",
						"Funcionário selecionado não possui porcentagem de adiantamento configurado.");
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível validar os adiantamentos.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			if (rs != null)
				rs.close();
			rs = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Método que é resposável por carregar a lista com os funcionários
	 * da empresa informada na requisição
	 * 
	 * 
	 * @param ctx : Objeto com a conexão de contexto da chamada
	 * @throws Exception
	 */
	public void carregaFuncionariosPorEmpresa(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		JsonObject funcionarios = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			String tipFol = JsonUtils.getString(requestBody, "tipoFol");

			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "datRef");
			Timestamp datIni = TimeUtils.getMonthStart(datRef);
			Timestamp datFim = TimeUtils.getMonthEnd(datRef);

			String intermitenteFields = ", FCTI.CODCONV, FCTI.DTINICIO, FCTI.DTFIM";
			// RIGHT JOIN keeps every intermittent contract row; the later WHERE on FUNC columns
			// then drops contract rows with no matching employee.
			String intermitenteJoin = " RIGHT JOIN TFPFCTI FCTI ON FUNC.CODEMP = FCTI.CODEMP AND FUNC.CODFUNC = FCTI.CODFUNC";
			// A contract qualifies if its period overlaps the reference month or its expected
			// payment falls inside it, and it is not yet calculated. Example: datRef 15/03 gives
			// DATINIMES 01/03 and DATFIMMES 31/03.
			String intermitenteWhere = " AND ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES)) AND FCTI.CALCULADO<>'S'";

			// The provider is passed to getFilterQuery as its NativeSql target, so the DATINI and
			// DATFIM parameters set there land on this provider; the filter text must be built
			// before setSqlStatement replaces the statement.
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
					.useAsSubSelect().setOracle(jdbc.isOracle()).build();

			StringBuilder query = new StringBuilder();
			JsonArray result = new JsonArray();

			// SITUACAO 0 and 8 and VINCULO 99 are always excluded; the filter clauses from
			// getFilterQuery are appended last.
			query.append("SELECT FUNC.CODFUNC, FUNC.NOMEFUNC, FUNC.MATRICULA, CAR.DESCRCARGO, FUNC.SALBASE"
					+ (("I".equals(tipFol)) ? intermitenteFields : "")
					+ " FROM TFPFUN FUNC INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO"
					+ (("I".equals(tipFol)) ? intermitenteJoin : "")
					+ " WHERE FUNC.CODEMP = :CODEMP AND FUNC.SITUACAO NOT IN (0, 8) AND FUNC.VINCULO <> 99"
					+ ("I".equals(tipFol) ? intermitenteWhere : "") + getFilterQuery(jdbc, sqlProvider, "FUNC", requestBody, true));

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);

			// These parameters exist only in the intermittent clause, so they are bound only for
			// tipoFol "I".
			if ("I".equals(tipFol)) {
				sqlProvider.setNamedParameter("DATINIMES", datIni);
				sqlProvider.setNamedParameter("DATFIMMES", datFim);
			}

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", codEmp);
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				result.add(resultJson);
			}

			// The success object also receives sqlProvider.
			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);

		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.",
					e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {

			// The response is set before the resources are closed, so an exception while closing
			// does not stop the reply from being sent.
			ctx.setJsonResponse(funcionarios);
			if (res != null)
				res.close();
			res = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Builds extra WHERE clauses for the employee list from the request's tipoFol, datIni and
	 * datFim, and binds DATINI and DATFIM on the given statement when it adds the vacation filter.
	 * Returns an empty string when tipoFol is absent or empty.
	 */
	private String getFilterQuery(JdbcWrapper jdbc, NativeSql sql, String nomeTabela, JsonObject request, boolean emp)
			throws Exception {
		String result = "";

		String tipoFol = null;
		Timestamp datIni = null;
		Timestamp datFim = null;

		Timestamp t;
		String s;

		if (request.has("tipoFol")) {
			s = JsonUtils.getString(request, "tipoFol");
			if (s != null && !"".equals(s)) {
				tipoFol = s;
			}
		}

		if (request.has("datIni")) {
			t = JsonUtils.getTimestamp(request, "datIni");
			if (t != null) {
				datIni = t;
			}
		}

		if (request.has("datFim")) {
			t = JsonUtils.getTimestamp(request, "datFim");
			if (t != null) {
				datFim = t;
			}
		}

		if (tipoFol != null) {
			if ("F".equals(tipoFol)) {

				// The parameter value is spliced straight into the NOT IN list, so it has to be a
				// comma-separated list of VINCULO values valid in SQL.
				String fpSemFerias = FolhaUtils.getParameterByKey("FPSEMFERIAS").toString();

				if (fpSemFerias != null && !"".equals(fpSemFerias))
					result += " AND " + nomeTabela + ".VINCULO NOT IN(" + fpSemFerias + ")";

				// The vacation exclusion applies only when both dates are given; with one missing,
				// employees on vacation stay in the list.
				if (datIni != null && datFim != null) {
					result += " AND " + nomeTabela + ".CODFUNC NOT IN(SELECT CODFUNC" + " FROM TFPFER"
							+ (emp ? " WHERE CODEMP=:CODEMP" : " WHERE CODEMP=" + nomeTabela + ".CODEMP")
							+ " AND ((:DATINI BETWEEN DTSAIDA AND "
							+ (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
							+ "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER)) "
							+ " OR (:DATFIM BETWEEN DTSAIDA AND "
							+ (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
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
    
}
