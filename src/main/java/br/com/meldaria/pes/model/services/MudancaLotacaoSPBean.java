/*
 * Serves JSON requests that list employees and record, change or delete their workplace
 * assignments (rows of TFPTOM). When an assignment is saved or updated, it also copies the
 * partner's city into the employee's TFPFUN record. Every method opens a JapeSession and a JDBC
 * session, reads its parameters from the request body, and runs native SQL with named parameters.
 * Most methods answer with a success object, or with an error object from FolhaReturnObject; all
 * of them release the session in a finally block. On failure the inherited transaction context is
 * marked rollback-only, so writes already made by that request are undone.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.SessionBean;

/**
 * The context field used in every catch block is inherited from BaseSPBean; no method here uses
 * instance state of its own between requests.
 */
public class MudancaLotacaoSPBean extends BaseSPBean implements SessionBean {

    private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Lists the active employees of one company, with optional filters, as the array returnFiltro,
     * plus totalSize and pksResult taken from the FolhaSqlProvider. The provider is built from
     * jsonInfo with useAsSubSelect, receives the statement text and every named parameter, and
     * then produces the NativeSql that is executed.
     */
    public void getFuncionarios(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        // The finally block sends whatever this holds; the catch block replaces it with the error
        // object.
        JsonObject funcionario = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // Paired with jdbc.closeSession() in the finally block.
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codDep = JsonUtils.getString(requestBody, "codDep");
            String codSind = JsonUtils.getString(requestBody, "codSind");
            String dataRef = JsonUtils.getString(requestBody, "dataRef");
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            // Starts as true because the WHERE clause below already has mandatory conditions, so
            // each optional filter is joined with AND.
            boolean hasParams = true;

            // DEFINE: USAR FolhaSqlProvider
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .build();

            // Desconsiderados os funcionários com situação 8
            // Ignorados os que têm registro em TFPBASTESTE com status 1 na referência
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT ");
            stringBuilder.append(" FUN.CODEMP AS CODEMP");
            // Scalar subqueries look up the display names; a code with no matching row gives NULL
            // in that column rather than dropping the employee.
            stringBuilder.append(" ,(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS NOMEFANTASIA");
            stringBuilder.append(" ,FUN.CODFUNC AS CODFUNC");
            stringBuilder.append(" ,FUN.NOMEFUNC AS NOMEFUNC");
            stringBuilder.append(" ,FUN.IMAGEM");
            stringBuilder.append(" ,FUN.SEXO");
            stringBuilder.append(" ,FUN.CODDEP");
            stringBuilder.append(" ,FUN.CODSIND");
            stringBuilder.append(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO");
            stringBuilder.append(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO");
            stringBuilder.append(" ,(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO");
            // A constant column, so every returned row carries 'N'.
            stringBuilder.append(" ,'N' AS AFETASEQ");
            stringBuilder.append(" FROM");
            stringBuilder.append(" TFPFUN FUN");
            stringBuilder.append(" WHERE FUN.CODEMP = :CODEMP");
            stringBuilder.append(" AND FUN.SITUACAO <> 8");
            // The named parameter CODEMP is used twice here, and one binding serves both uses.
            // DATAREF is matched against REFERENCIA. If dataRef is null, the comparison is never
            // true, so the NOT EXISTS excludes nobody.
            stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM TFPBASTESTE BAS WHERE BAS.CODEMP = :CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND REFERENCIA = :DATAREF AND BAS.STATUS = 1)");

            // Filtros opcionais
            if (codDep != null && !codDep.isEmpty()) {
                stringBuilder.append(hasParams ? " AND " : "");
                stringBuilder.append(" FUN.CODDEP = :CODDEP");
                sqlProvider.setNamedParameter("CODDEP", codDep);
                hasParams = true;
            }
            if (codSind != null && !codSind.isEmpty()) {
                stringBuilder.append(hasParams ? " AND " : "");
                stringBuilder.append(" FUN.CODSIND = :CODSIND");
                sqlProvider.setNamedParameter("CODSIND", codSind);
                hasParams = true;
            }
            if (codFunc != null && !codFunc.isEmpty()) {
                // This filter carries its own AND in the literal, so it does not depend on
                // hasParams.
                stringBuilder.append(" AND FUN.CODFUNC =:CODFUNC ");
                sqlProvider.setNamedParameter("CODFUNC", codFunc);
                hasParams = true;
            }

            // CODEMP and DATAREF are bound on every request, even when the request leaves them
            // null, because both placeholders are always present in the statement.
            sqlProvider.setNamedParameter("DATAREF", dataRef);
            sqlProvider.setNamedParameter("CODEMP", codEmp);
            // The statement is handed over only after all optional conditions are appended, so
            // every placeholder in the text has a parameter set on the provider.
            sqlProvider.setSqlStatement(stringBuilder.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            // Name and description columns go through upperCaseFirsts, while codes are copied as
            // returned. The IMAGEM blob is converted by FileUtils.GetImage before being added.
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
                resultJson.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
                resultJson.addProperty("CODSIND", res.getString("CODSIND"));
                resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
                resultJson.addProperty("AFETASEQ", res.getString("AFETASEQ"));
                result.add(resultJson);

            }

            funcionario = FolhaReturnObject.createSuccessReturnObject();
            funcionario.add("returnFiltro", result);
            if (sqlProvider != null) {
                // totalSize comes from the provider, not from the number of rows read in the loop
                // above.
                funcionario.addProperty("totalSize", sqlProvider.getSqlRowCount());
                JsonObject pksResult = sqlProvider.getResultFromPks();
                if (pksResult != null) {
                    funcionario.add("pksResult", pksResult);
                }
            }

            ctx.setJsonResponse(funcionario);

        } catch (Exception e) {
            // The message literal is passed unchanged, #...# markers included, together with the
            // exception.
            funcionario = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários.", e);
            if (context != null) context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(funcionario);
            JapeSession.close(hnd);
            if (jdbc != null) jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            // Exceptions from closing the ResultSet are printed and swallowed, so they cannot
            // replace the response that was already set.
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * For each employee in the funcionarios array, this first ends any open assignment, then
     * inserts a new TFPTOM row for codParc starting at dataInicio. It then points the employee's
     * CODCIDTRAB at that partner's city. Every row runs in one transaction: a failure on any
     * employee produces the error response and rollback. On success the response is an empty JSON
     * object.
     */
    public void saveLotacao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;
        NativeSql sqlUpdate = null;
        NativeSql sqlUpdateDataFimAnterior = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String codParc = JsonUtils.getString(requestBody, "codParc");

            String dataInicio = JsonUtils.getString(requestBody, "dataInicio");
            String dataFim = JsonUtils.getString(requestBody, "dataFim");

            //preenche data fim anterior: um dia antes da data de início
            Timestamp date = TimeUtils.toTimestamp(dataInicio);
            // Computed once per request, so every employee in the array gets the same end date on
            // the row being closed.
            Timestamp dataFimAnterior = TimeUtils.dataAdd(date, -1, 5);

            String observacao = JsonUtils.getString(requestBody, "observacao");
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");

            // Recorded as CODUSU on each inserted row.
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID(); // Conta Usuario logado

            sql = new NativeSql(jdbc);
            // The three statements are built once, outside the loop, and re-executed for each
            // employee. cleanParameters is called before each run so that no value from the
            // previous employee remains bound.
            sql.setReuseStatements(true);

            sql.appendSql("INSERT INTO TFPTOM (CODEMP, CODFUNC, CODPARC, DTINICIO, DTFIM, OBSERVACAO, CODUSU, DHALTER)");
            sql.appendSql(" VALUES(:CODEMP,:CODFUNC,:CODPARC,:DTINICIO,:DTFIM,:OBSERVACAO,:CODUSU,:DHALTER)");

            // altera local de trabalho nos cadastros dos funcionarios
            sqlUpdate = new NativeSql(jdbc);
            sqlUpdate.setReuseStatements(true);

            // If CODPARC has no TGFPAR row, the scalar subquery yields NULL and CODCIDTRAB is set
            // to NULL.
            sqlUpdate.appendSql("UPDATE TFPFUN SET CODCIDTRAB = (SELECT CODCID FROM TGFPAR WHERE CODPARC = :CODPARC), ");
            sqlUpdate.appendSql(" DTALTER = :DTALTER WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");

            sqlUpdateDataFimAnterior = new NativeSql(jdbc);
            sqlUpdateDataFimAnterior.setReuseStatements(true);
            sqlUpdateDataFimAnterior.appendSql("UPDATE TFPTOM SET DTFIM = :DATAFIMANTERIOR");
            // Only rows with DTFIM still NULL are closed; assignments that already have an end
            // date keep it. An employee with several open rows has all of them closed.
            sqlUpdateDataFimAnterior.appendSql(" WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND DTFIM IS NULL");

            Iterator<JsonElement> it = funcionarios.iterator();
            while (it.hasNext()) {
                // Each element must be a JSON object with CODEMP and CODFUNC; a different element
                // type throws here and ends the whole request with the error response.
                JsonObject funcionario = (JsonObject) it.next();
                int codEmp = JsonUtils.getInt(funcionario, "CODEMP");
                int codFunc = JsonUtils.getInt(funcionario, "CODFUNC");

                try {
                    // Both values come from the request, not from the employee, so if either is
                    // missing the loop writes nothing and the response is the empty success
                    // object.
                    if (codParc != null && dataInicio != null) {

                        sqlUpdateDataFimAnterior.cleanParameters();
                        sqlUpdateDataFimAnterior.setNamedParameter("DATAFIMANTERIOR", dataFimAnterior);
                        sqlUpdateDataFimAnterior.setNamedParameter("CODFUNC", codFunc);
                        sqlUpdateDataFimAnterior.setNamedParameter("CODEMP", codEmp);
                        // This must run before the insert. A new row saved without dataFim has
                        // DTFIM NULL, and if the insert ran first, this update would close the new
                        // row too.
                        sqlUpdateDataFimAnterior.executeUpdate();

                        sql.cleanParameters();
                        sql.setNamedParameter("CODEMP", codEmp);
                        sql.setNamedParameter("CODFUNC", codFunc);
                        sql.setNamedParameter("CODPARC", codParc);
                        sql.setNamedParameter("DTINICIO", TimeUtils.toTimestamp(dataInicio));
                        // A null or empty dataFim stores NULL, leaving the new assignment open
                        // until a later save for the same employee closes it.
                        sql.setNamedParameter("DTFIM", dataFim == null || "".equals(dataFim) ? null : TimeUtils.toTimestamp(dataFim));
                        sql.setNamedParameter("OBSERVACAO", observacao);
                        sql.setNamedParameter("CODUSU", codUsu);
                        sql.setNamedParameter("DHALTER",TimeUtils.getNow());
                        sql.executeUpdate();

                        //altera cadastro do funcionário
                        sqlUpdate.cleanParameters();
                        sqlUpdate.setNamedParameter("CODFUNC", codFunc);
                        sqlUpdate.setNamedParameter("CODPARC", codParc);
                        sqlUpdate.setNamedParameter("CODEMP", codEmp);
                        // getNow is called again here, so DTALTER can differ slightly from the
                        // DHALTER written to TFPTOM.
                        sqlUpdate.setNamedParameter("DTALTER",TimeUtils.getNow());
                        sqlUpdate.executeUpdate();
                    }
                } catch (Exception e) {
                    // A failure on one employee stops the loop; the outer handler marks the
                    // transaction for rollback so earlier statements are undone.
                    throw e;
                }
            }
        }catch (Exception e){
            // The error object built here replaces the empty resultJson and the transaction is
            // marked for rollback.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cadastrar mudança de lotação.", e);
            if (context != null) context.setRollbackOnly();
        }finally {
            // On success this sends the empty object created at the start; after a failure it
            // sends the error object.
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns CODPARC, CODFUNC, NOMEFUNC and the image for the employees named in the request's
     * funcionarios array, restricted to one company. Unlike the other methods, the connection
     * comes from DBUtils.openConnection and is released by DBUtils.closeConnections.
     */
    public void getFuncionariosSelecionados(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject funcionario = new JsonObject();
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();

            // A empresa é tomada do primeiro funcionário da lista
            Iterator<JsonElement> it = funcionarios.iterator();
            String codEmp = "";
            // Only the first element is read for CODEMP; a CODEMP on any later element is ignored.
            if(it.hasNext()){
                JsonObject cod = (JsonObject) it.next();
                codEmp = JsonUtils.getString(cod, "CODEMP");
            }

            Collection<String> codFuncsCollection = JsonUtils.getChildrenAsStringCollection(funcionarios, "CODFUNC");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(" SELECT CODPARC, CODFUNC, NOMEFUNC, IMAGEM FROM TFPFUN WHERE (CODEMP =:CODEMP ");

            // Each IN list holds at most 1000 placeholders. At i = 1000, 1000 % 1000 is 0, so ")
            // OR CODFUNC IN (" opens a new list. With 2500 codes this gives three lists, holding
            // CODFUNC0–999, CODFUNC1000–1999 and CODFUNC2000–2499, joined by OR inside the
            // parenthesis opened here.
            if(codFuncsCollection.size() > 0){
                stringBuilder.append(" AND (CODFUNC IN (");
                int i = 0;
                for (String codFuncSel : codFuncsCollection) {
                    if (i > 0) {
                        stringBuilder.append(i % 1000 == 0 ? ") OR CODFUNC IN (" : ", ");
                    }
                    stringBuilder.append(":CODFUNC").append(i);
                    // Each code gets its own numbered placeholder, so the codes are bound as
                    // parameters and never pasted into the SQL text.
                    sqlProvider.setNamedParameter("CODFUNC" + i, codFuncSel);
                    i++;
                }
                stringBuilder.append("))");
            }
            // This closes the parenthesis opened after WHERE. When no codes are given, the query
            // is just the CODEMP condition, and every employee of that company is returned.
            stringBuilder.append(" ) ");

            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sqlProvider.setSqlStatement(stringBuilder.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                // CODEMP is copied from the request value rather than read from the row.
                resultJson.addProperty("CODEMP", codEmp);
                resultJson.addProperty("CODPARC", res.getString("CODPARC"));
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
                result.add(resultJson);
            }

            funcionario = FolhaReturnObject.createSuccessReturnObject();
            funcionario.add("returnFiltro", result);
            if (sqlProvider != null) {
                funcionario.addProperty("totalSize", sqlProvider.getSqlRowCount());
                JsonObject pksResult = sqlProvider.getResultFromPks();
                if (pksResult != null) {
                    funcionario.add("pksResult", pksResult);
                }
            }

            ctx.setJsonResponse(funcionario);
        } catch (Exception e) {
            funcionario = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários.", e);
            if (context != null) context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(funcionario);
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }

    /**
     * Returns every TFPTOM assignment of one employee, with the partner name from TGFPAR, as the
     * array returnFiltro. Dates are formatted with TimeUtils.formataDDMMYYYY, and null dates are
     * kept as JSON null.
     */
    public void getLotacoesFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject funcionario = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");

            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);

            sql.appendSql("SELECT T.CODEMP, T.CODFUNC, T.CODPARC, P.NOMEPARC, T.DTINICIO, T.DTFIM, T.OBSERVACAO, T.DHALTER FROM TFPTOM T");
            // The employee filter sits in the ON clause of an inner join, so it removes rows just
            // as a WHERE clause would.
            sql.appendSql(" JOIN TGFPAR P ON T.CODEMP = :CODEMP AND T.CODFUNC = :CODFUNC AND T.CODPARC = P.CODPARC");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("CODPARC", res.getString("CODPARC"));
                resultJson.addProperty("NOMEPARC", res.getString("NOMEPARC"));
                // getString is checked first, so a NULL column gives null instead of being passed
                // to the formatter.
                resultJson.addProperty("DTINICIO", res.getString("DTINICIO") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTINICIO")));
                resultJson.addProperty("DTFIM", res.getString("DTFIM") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DTFIM")));
                resultJson.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
                resultJson.addProperty("DHALTER", res.getString("DHALTER") == null ? null : TimeUtils.formataDDMMYYYY(res.getDate("DHALTER")));
                result.add(resultJson);
            }
            // Closing here and again in the finally block is allowed, because JDBC defines close
            // on an already closed ResultSet as having no effect.
            res.close();

            funcionario = FolhaReturnObject.createSuccessReturnObject();
            funcionario.add("returnFiltro", result);

            ctx.setJsonResponse(funcionario);
        } catch (Exception e) {
            funcionario = FolhaReturnObject.createExceptionReturnObject("#Não foi possível buscar as lotações dos funcionários", e);
            if (context != null) context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(funcionario);
            JapeSession.close(hnd);
            if (jdbc != null) jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Deletes the one TFPTOM row identified by company, employee, partner and start date. It sets
     * no response body; on failure it marks the transaction for rollback and rethrows the
     * exception to the caller.
     */
    public void deleteLotacao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codParc = JsonUtils.getString(requestBody, "codParc");
            String dataInicio = JsonUtils.getString(requestBody, "dataInicio");
            String dataFim = JsonUtils.getString(requestBody, "dataFim");

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPTOM WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODPARC = :CODPARC");
            sql.appendSql(" AND DTINICIO = :DTINICIO");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODPARC", codParc);

            // converte de yyyy-MM-dd HH:mm para dd/MM/yyyy HH:mm
            if(dataInicio != null){
                String ano = dataInicio.substring(0, 4);
                String mes = dataInicio.substring(5, 7);
                String dia = dataInicio.substring(8, 10);
                String horaMinuto = dataInicio.substring(10, 16);
                String dataInicioFormat = dia + "/" + mes + "/" + ano + " " + horaMinuto;

                sql.setNamedParameter("DTINICIO", TimeUtils.toTimestamp(dataInicioFormat));
            }

            // DTINICIO is part of the key, so a start date that differs from the stored value even
            // by its time deletes nothing, without raising an error.
            sql.executeUpdate();

        } catch (Exception e) {
            if (context != null) context.setRollbackOnly();
            throw e;
        } finally {
            JapeSession.close(hnd);
            if (jdbc != null) jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Rewrites one TFPTOM row found by its old partner and old start date, then sets the
     * employee's CODCIDTRAB from the new partner, in the same transaction. Unlike saveLotacao, it
     * does not close other open assignments. On success the response is an empty object.
     */
    public void updateLotacao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;
        NativeSql sqlUpdate = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codParc = JsonUtils.getString(requestBody, "codParc");
            String dataInicio = JsonUtils.getString(requestBody, "dataInicio");
            String dataFim = JsonUtils.getString(requestBody, "dataFim");
            String observacao = JsonUtils.getString(requestBody, "observacao");

            String dataInicioOld = JsonUtils.getString(requestBody, "dataInicioOld");
            String codParcOld = JsonUtils.getString(requestBody, "codParcOld");

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID(); // Conta Usuario logado

            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPTOM SET CODPARC = :CODPARC, DTINICIO = :DTINICIO, CODUSU = :CODUSU,");
            sql.appendSql(" DTFIM = :DTFIM, OBSERVACAO = :OBSERVACAO, DHALTER = :DHALTER");
            // The row is matched on the old key values, because CODPARC and DTINICIO are
            // themselves overwritten by the SET clause.
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODPARC = :CODPARCOLD AND DTINICIO = :DTINICIOOLD");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("CODPARCOLD", codParcOld);
            // Both dates are parsed directly by TimeUtils.toTimestamp, without the reformatting
            // deleteLotacao applies, so they must arrive in a format toTimestamp accepts.
            sql.setNamedParameter("DTINICIO", TimeUtils.toTimestamp(dataInicio));
            sql.setNamedParameter("DTINICIOOLD", TimeUtils.toTimestamp(dataInicioOld));
            // As in saveLotacao, a null or empty dataFim makes the assignment open-ended.
            sql.setNamedParameter("DTFIM", dataFim == null || "".equals(dataFim) ? null : TimeUtils.toTimestamp(dataFim));
            sql.setNamedParameter("OBSERVACAO", observacao);
            sql.setNamedParameter("CODUSU", codUsu);
            sql.setNamedParameter("DHALTER",TimeUtils.getNow());
            sql.executeUpdate();

            // altera local de trabalho nos cadastros dos funcionários
            sqlUpdate = new NativeSql(jdbc);
            sqlUpdate.setReuseStatements(true);

            sqlUpdate.appendSql("UPDATE TFPFUN SET CODCIDTRAB = (SELECT CODCID FROM TGFPAR WHERE CODPARC = :CODPARC), ");
            // DTALTER is bound through the placeholder named DHALTER and receives its own getNow
            // value.
            sqlUpdate.appendSql(" DTALTER = :DHALTER WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");

            sqlUpdate.setNamedParameter("CODFUNC", codFunc);
            sqlUpdate.setNamedParameter("CODPARC", codParc);
            sqlUpdate.setNamedParameter("CODEMP", codEmp);
            sqlUpdate.setNamedParameter("DHALTER",TimeUtils.getNow());
            sqlUpdate.executeUpdate();
        } catch (Exception e){
            // As in saveLotacao, the error object replaces the empty resultJson and the
            // transaction is marked for rollback.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cadastrar mudança de lotação.", e);
            if (context != null) context.setRollbackOnly();
        }finally {
            // Sends the empty object on success, or the error object built in the catch block.
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

}
