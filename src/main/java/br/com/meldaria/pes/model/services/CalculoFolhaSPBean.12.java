package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.SemEventosParaRelatorioException;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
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
import java.text.SimpleDateFormat;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

	public void carregaFuncionariosPorEmpresaEDepartamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject funcionarios = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codDep = JsonUtils.getString(requestBody, "codDep");

			// Montagem do JsonArray de resposta.
			JsonArray result = new JsonArray();

			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			StringBuilder query = new StringBuilder();

			// Verifica o campo que está vindo no requestBody
			String tipFol = JsonUtils.getString(requestBody, "tipoFol");
			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "datRef");
			// For a datRef anywhere in a month, datIni and datFim are the start and end of that
			// month; they are only used when tipFol is "I".
			Timestamp datIni = TimeUtils.getMonthStart(datRef);
			Timestamp datFim = TimeUtils.getMonthEnd(datRef);

			//caso o tipo de folha seja intermitente, sera inserido campos no select, right join na tabela TFPFCTI e os parametros no where
			String intermitenteFields = ", FCTI.CODCONV, FCTI.DTINICIO, FCTI.DTFIM";
			// The RIGHT JOIN keeps every TFPFCTI row even with no matching employee, but the WHERE
			// conditions on FUNC columns then drop those unmatched rows.
			String intermitenteJoin = " RIGHT JOIN TFPFCTI FCTI ON FUNC.CODEMP = FCTI.CODEMP AND FUNC.CODFUNC = FCTI.CODFUNC";
			// Named parameters DATINIMES and DATFIMMES exist only when tipFol is "I"; they are
			// bound further down under the same condition, so the text and the bindings have to
			// change together. A contract matches when its period overlaps the month of datRef or
			// its planned payment falls inside that month, and contracts with CALCULADO equal to
			// 'S' are left out.
			String intermitenteWhere = " AND ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES)) AND FCTI.CALCULADO<>'S'";

			// The "I".equals(tipFol) test is done three times (fields, join, where) and again when
			// binding; a null or any other tipFol gives the plain employee query. The filter from
			// getFilterQuery is appended last, so it follows the intermitente conditions.
			query.append(new StringBuilder().append("SELECT FUNC.CODFUNC, FUNC.NOMEFUNC, FUNC.MATRICULA, CAR.DESCRCARGO, FUNC.SALBASE, DEP.DESCRDEP").append(("I".equals(tipFol)) ? intermitenteFields : "")
					.append(" FROM TFPFUN FUNC INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO")
					.append(" INNER JOIN TFPDEP DEP ON FUNC.CODDEP=DEP.CODDEP")
					.append(("I".equals(tipFol)) ? intermitenteJoin : "")
					.append(" WHERE FUNC.CODEMP=:CODEMP AND FUNC.SITUACAO NOT IN (0, 8) AND FUNC.VINCULO <> 99 AND FUNC.CODDEP=:CODDEP").append(("I".equals(tipFol)) ? intermitenteWhere : "")
					.append(getFilterQuery(jdbc, sqlProvider, "FUNC", requestBody, true)).toString());

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODDEP", codDep);

			//Caso seja um tipo de folha intermitente, coloca os parametros do periodo usados no filtro dos contratos de trabalho intermitente
			if ("I".equals(tipFol)) {
				sqlProvider.setNamedParameter("DATINIMES", datIni);
				sqlProvider.setNamedParameter("DATFIMMES", datFim);
			}

			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", codEmp);
				// SALBASE, DESCRDEP and the intermitente columns are selected but not put in the
				// response; codEmp is the request value, not a column.
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				result.add(resultJson);
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the cursors are closed, so a failure while closing cannot
			// replace it; on error it holds the object from the catch block.
			ctx.setJsonResponse(funcionarios);
			// Fecha resultset, nativeSQL e jdbcWrapper.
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
	 * Builds the list of active employees (SITUACAO 1, VINCULO not 80 or 99), optionally limited
	 * to the given companies and departments. It uses the caller's open JdbcWrapper and does not
	 * close it; only the cursor and the statement are released here. Exceptions are passed on to
	 * the caller.
	 */
	private JsonObject getTodosFuncionariosAtivosPorEmpresasEDepartamentos(JdbcWrapper jdbc, String[] empresas, String[] departamentos, JsonObject requestBody) throws Exception {
        JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
        JsonObject resultJson = null;

        // Montagem do JsonArray de resposta.
        JsonArray result = new JsonArray();
        ResultSet res = null;
        NativeSql sql = null;
        try {
            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle())
                    .build();
            StringBuilder query = new StringBuilder();
            query.append("SELECT FUNC.CODFUNC, FUNC.CODEMP, (SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = FUNC.CODEMP) "
                    + "AS NOMEFANTASIA, DEP.DESCRDEP, FUNC.NOMEFUNC, FUNC.MATRICULA, CAR.DESCRCARGO FROM TFPFUN FUNC "
                    + "INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO INNER JOIN TFPDEP DEP ON FUNC.CODDEP = DEP.CODDEP "
                    + "WHERE FUNC.SITUACAO = 1 AND FUNC.VINCULO NOT IN (80, 99)"
                    + getFilterQuery(jdbc, sqlProvider, "FUNC", requestBody, false));

            // A null or empty array adds no IN clause, so there is no filter on that column. For
            // three companies the text becomes " AND FUNC.CODEMP IN
            // (:EMPRESA0,:EMPRESA1,:EMPRESA2)", and each name is bound below by the same index.
            if (empresas != null && empresas.length != 0) {
                query.append(" AND FUNC.CODEMP IN (");
                for (int i = 0; i < empresas.length; i++) {
                    query.append(":EMPRESA" + i);
                    if (i != empresas.length - 1) {
                        query.append(",");
                    }
                }
                query.append(")");
            }
            if (departamentos != null && departamentos.length != 0) {
                query.append(" AND FUNC.CODDEP IN (");
                for (int i = 0; i < departamentos.length; i++) {
                    query.append(":DEPARTAMENTO" + i);
                    if (i != departamentos.length - 1) {
                        query.append(",");
                    }
                }
                query.append(")");
            }

            sqlProvider.setSqlStatement(query.toString());

            // Valores das empresas e departamentos passados como parametros da consulta
            if (empresas != null) {
                for (int i = 0; i < empresas.length; i++) {
                    sqlProvider.setNamedParameter("EMPRESA" + i, empresas[i]);
                }
            }
            if (departamentos != null) {
                for (int i = 0; i < departamentos.length; i++) {
                    sqlProvider.setNamedParameter("DEPARTAMENTO" + i, departamentos[i]);
                }
            }

            sql = sqlProvider.getNativeSql(jdbc);

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                result.add(resultJson);
            }

            resultJson = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
        } catch (Exception e) {
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return resultJson;
    }
	public void getPopUpPdfAvisoPrevio(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject avisoPrevio = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Montagem do JsonArray de resposta.
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codfunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			sql = new NativeSql(jdbc);
			// The UNION merges rows from TFPBASTESTE and TFPBAS for the same rescission (TIPFOLHA
			// 'R') and drops rows that are exact duplicates. Both parts reuse the :CODEMP and
			// :CODFUNC names.
			sql.appendSql("SELECT FUN.CODFUNC, FUN.CODEMP, AVI.TIPAVISO, AVI.INICIATIVA, BAS.REFERENCIA FROM TFPBASTESTE BAS "
						+ "INNER JOIN TFPFUN FUN ON FUN.CODFUNC = BAS.CODFUNC AND FUN.CODEMP = BAS.CODEMP  "
						+ "INNER JOIN TFPAVI AVI ON AVI.CODFUNC =  BAS.CODFUNC AND AVI.CODEMP = BAS.CODEMP "
						+ "WHERE BAS.TIPFOLHA= 'R' AND BAS.CODEMP =:CODEMP AND BAS.CODFUNC =:CODFUNC ");
			sql.appendSql(" UNION SELECT FUN.CODFUNC, FUN.CODEMP, AVI.TIPAVISO, AVI.INICIATIVA, BAS.REFERENCIA FROM TFPBAS BAS "
						+ "INNER JOIN TFPFUN FUN ON FUN.CODFUNC = BAS.CODFUNC AND FUN.CODEMP = BAS.CODEMP  "
						+ "INNER JOIN TFPAVI AVI ON AVI.CODFUNC =  BAS.CODFUNC AND AVI.CODEMP = BAS.CODEMP "
						+ "WHERE BAS.TIPFOLHA= 'R' AND BAS.CODEMP =:CODEMP AND BAS.CODFUNC =:CODFUNC ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codfunc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("codFunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("dataRef", 
						new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				resultJson.addProperty("tipoAvisoPrev", res.getInt("TIPAVISO"));
				resultJson.addProperty("iniciativa", res.getString("INICIATIVA"));
				result.add(resultJson);
			}

			// When no row is found the request is treated as an error; the registered exception is
			// caught below and turned into the failure response.
			if (result.size() == 0) {
				throw (SemEventosParaRelatorioException) SKError.registry(TSLevel.ERROR, "PES_E00741", new SemEventosParaRelatorioException("Funcionário não possui aviso prévio cadastrado."));
			}

			avisoPrevio = FolhaReturnObject.createSuccessReturnObject("avisoPrevio", result);
		} catch (Exception e) {
			avisoPrevio = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o aviso prévio.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(avisoPrevio);
			// Fecha resultset, nativeSQL e jdbcWrapper.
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

	public void infoRescisaoComplementar(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = 'R'");
			sql.setNamedParameter("CODEMP", JsonUtils.getString(ctx.getJsonRequestBody(), "CODEMP"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getString(ctx.getJsonRequestBody(), "CODFUNC"));
			rs = sql.executeQuery();
			// Only the first rescission row is read. If there are none, the success response
			// carries an empty REFRESC rather than an error.
			if (rs.next()) {
				resultJson = FolhaReturnObject.createSuccessReturnObject("REFRESC",
						sdf.format(rs.getTimestamp("REFERENCIA")));
			} else {
				resultJson = FolhaReturnObject.createSuccessReturnObject("REFRESC", "");
			}
		} catch (Exception e) {
			// Any failure gives the same "no rescission calculated" message, and the exception is
			// not attached.
			resultJson = FolhaReturnObject
					.createExceptionReturnObject("Funcionário #não possui# folha de rescisão calculada!");
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			// Here the response is set after the connections are closed, unlike the other
			// services, so an exception while closing skips it.
			ctx.setJsonResponse(resultJson);
		}
	}

	public void buscaRescisao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The statement text comes from sql/queRescisaoFunc.sql, loaded relative to
			// BibliotecaFolha; it must return every column read in the loop below.
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queRescisaoFunc.sql");
			sql.setNamedParameter("CODEMP", JsonUtils.getString(ctx.getJsonRequestBody(), "CODEMP"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getString(ctx.getJsonRequestBody(), "CODFUNC"));
			rs = sql.executeQuery();
			JsonArray evts = new JsonArray();
			boolean hasNext = false;
			while (rs.next()) {
				hasNext = true;
				JsonObject evt = new JsonObject();
				evt.addProperty("CODEVENTO", rs.getString("CODEVENTO"));
				evt.addProperty("SEQUENCIA", rs.getInt("SEQUENCIA"));
				evt.addProperty("VLREVENTO", rs.getDouble("VLREVENTO"));
				evt.addProperty("INDICE", rs.getDouble("INDICE"));
				evt.addProperty("UNIDADE", rs.getString("UNIDADE"));
				evt.addProperty("TIPEVENTO", rs.getInt("TIPEVENTO"));
				// getDate on a null REFERENCIA would make sdf.format fail, and the whole request
				// would then drop into the catch block.
				evt.addProperty("REFERENCIA", sdf.format(rs.getDate("REFERENCIA")));
				evt.addProperty("DESCREVENTO", rs.getString("DESCREVENTO"));
				evt.addProperty("PROTEGIDO", rs.getString("PROTEGIDO"));
				evt.addProperty("USADOESOCIAL", rs.getString("USADOESOCIAL"));
				evt.addProperty("BASELIQUIDO", rs.getString("BASELIQUIDO"));
				evts.add(evt);
			}
			// This reply uses the ERROR, ERRORMSG and EVENTOS keys instead of FolhaReturnObject;
			// finding no rows is reported as ERROR true, not as an exception.
			if (hasNext) {
				resultJson.addProperty("ERROR", false);
				resultJson.addProperty("ERRORMSG", "");
				resultJson.add("EVENTOS", evts);
				ctx.setJsonResponse(resultJson);
			} else {
				resultJson.addProperty("ERROR", true);
				resultJson.addProperty("ERRORMSG", "#Não# foi encontrada folha de @rescisão@ para este funcionário.");
				ctx.setJsonResponse(resultJson);
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar a rescisão.", e);
			ctx.setJsonResponse(resultJson);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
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
	 * Recupera as informações da convenção coletiva com cálculo complementar
	 * pendente para um funcionário na referência informada
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void recuperaInfoCNV(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rsMultiplasSequencias = null;
		ResultSet rsUnicaSequencia = null;
		ResultSet rsMultiplosAnos = null;
		JsonObject resultJson = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codfunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp dtref = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			// Derived from dtref through TimeUtils.dataAdd with arguments 1 and 2; it is computed
			// before the null check below, so a missing REFERENCIA reaches this call as null.
			Timestamp dtrefFim = TimeUtils.dataAdd(dtref, 1, 2);
			// This check only records error fields in resultJson and does not return, so the query
			// still runs with the missing values, and its outcome then replaces this error object.
			if (codemp == null || codfunc == null || dtref == null) {
				resultJson.addProperty("error", true);
				resultJson.addProperty("errormsg", "Informações do funcionário não foram enviadas corretamente");
			}
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queDataBaseAssComp.sql");
			sql.setNamedParameter("CODEMP", codemp);
			sql.setNamedParameter("CODFUNC", codfunc);
			sql.setNamedParameter("REFERENCIA", dtref);
			sql.setNamedParameter("REFERENCIAFIM", dtrefFim);

			rsUnicaSequencia = sql.executeQuery();
			if (rsUnicaSequencia.next()) {
				// buildJsonObjectFromResultSet replaces the object built so far, so any error
				// fields written above are dropped once a row is found; the date columns are then
				// added again as dd/MM/yyyy text.
				resultJson = JsonUtils.buildJsonObjectFromResultSet(rsUnicaSequencia);
				resultJson.addProperty("DTDATABASE", sdf.format(rsUnicaSequencia.getDate("DTDATABASE")));
				resultJson.addProperty("DTASSINATURA", sdf.format(rsUnicaSequencia.getDate("DTASSINATURA")));
				resultJson.addProperty("DTREAJUSTE", sdf.format(rsUnicaSequencia.getDate("DTREAJUSTE")));
				resultJson.addProperty("PERCCNV", rsUnicaSequencia.getBigDecimal("PERCCNV"));
				resultJson.addProperty("SEQUENCIA", rsUnicaSequencia.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("PROCESSO", rsUnicaSequencia.getString("PROCESSO"));
				resultJson.addProperty("DTREFSALBASE", sdf.format(rsUnicaSequencia.getDate("DTREFSALBASE")));
			} else {
				// The key is "errorMsg" here but "errormsg" in the parameter check above, so
				// callers reading only one spelling miss the other message.
				resultJson.addProperty("error", true);
				resultJson.addProperty("errorMsg",
						"Não existe convenção coletiva com cálculo complementar pendente para esta referência.");
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações.",
					e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			// rsMultiplasSequencias and rsMultiplosAnos are never assigned in this method, so
			// these two branches never run; only rsUnicaSequencia holds a cursor.
			if (rsMultiplasSequencias != null) {
				rsMultiplasSequencias.close();
				rsMultiplasSequencias = null;
			}
			if (rsMultiplosAnos != null) {
				rsMultiplosAnos.close();
				rsMultiplosAnos = null;
			}
			if (rsUnicaSequencia != null) {
				rsUnicaSequencia.close();
				rsUnicaSequencia = null;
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
