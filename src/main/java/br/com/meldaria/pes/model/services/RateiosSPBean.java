/*
 * Serves JSON calls that list companies, departments and employees, and read, delete or replace
 * the TFPRTF rows (entity RateioFuncionario) that tie an employee to a CODCENCUS/CODPROJ pair with
 * a PERCRATEIO value and a DHALTER stamp. Each public method opens a JapeSession and opens the DWF
 * facade's JdbcWrapper through JdbcWrapperFolha. It then reads its request body and either passes
 * the connection to a private helper that maps result rows to a JsonArray, or writes through the
 * facade. Every public method sets its JSON reply in finally. On any exception it swaps in an
 * error object and marks the transaction rollback-only when a context exists.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.rateio.Rateio;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

/**
 * The context checked before each setRollbackOnly is not declared in this class, so it is
 * inherited from BaseSPBean; the bean itself keeps no per-call state in fields.
 */
public class RateiosSPBean extends BaseSPBean implements SessionBean {

    /**
     * Deletes, for every employee in FUNCS, the TFPRTF rows that match that employee's
     * CODEMP/CODFUNC and the CODCENCUS/CODPROJ taken from the single RATEIO object, so one
     * allocation is removed from many employees in one call. DHALTER is not in the WHERE clause,
     * so every stamped version of that pair goes.
     */
    public void excluiRateiosFuncionarios(ServiceContext ctx) throws MGEModelException {
        JsonObject resultJson = new JsonObject();
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            // The same DELETE runs once per employee with only the parameters changed, so the
            // prepared statement is reused across the loop.
            sql.setReuseStatements(true);

            sql.appendSql("DELETE FROM TFPRTF WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODCENCUS = :CODCENCUS AND CODPROJ = :CODPROJ");

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject rateioJO = requestBody.get("RATEIO").getAsJsonObject();

            JsonArray funcionarios = requestBody.get("FUNCS").getAsJsonArray();
            // An empty FUNCS array skips the loop and the reply stays the empty JsonObject created
            // above, with no SUCESSO flag.
            if (funcionarios.size() > 0) {

                for (int i = 0; i < funcionarios.size(); i++) {
                    JsonObject aux = funcionarios.get(i).getAsJsonObject();
                    BigDecimal codFunc = aux.get("CODFUNC").getAsBigDecimal();
                    BigDecimal codEmp = aux.get("CODEMP").getAsBigDecimal();

                    // A fresh Rateio is built from RATEIO for each employee, so the CODEMP/CODFUNC
                    // set on one pass never carries into the next, while CODCENCUS and CODPROJ
                    // come from RATEIO every time.
                    Rateio rateio = new Rateio(rateioJO);
                    rateio.setCodEmp(codEmp);
                    rateio.setCodFunc(codFunc);

                    sql.setNamedParameter("CODEMP", rateio.getCodEmp());
                    sql.setNamedParameter("CODFUNC", rateio.getCodFunc());
                    sql.setNamedParameter("CODCENCUS", rateio.getCodCencus());
                    sql.setNamedParameter("CODPROJ", rateio.getCodProj());
                    // A DELETE that matches no row affects zero rows and raises no error, so an
                    // employee without this allocation is passed over quietly.
                    sql.executeUpdate();
                }
                // Success is written only after every employee's delete ran; a failure midway
                // jumps to the catch, which marks the transaction rollback-only.
                resultJson = FolhaReturnObject.createSuccessReturnObject();
                resultJson.addProperty("SUCESSO", true);
            }
        }
        catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir o rateio selecionado", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        finally {
            // The response is set even on failure.
            ctx.setJsonResponse(resultJson);
            // sql and jdbc stay null when setup fails before they are assigned, which is why each
            // is checked before being released.
            if (sql != null) {
                NativeSql.releaseResources(sql);
            }
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    /**
     * Replaces allocations for each employee in FUNCS. It first removes every row listed in
     * RATEIOORG, matched on CODEMP, CODFUNC, CODCENCUS, CODPROJ and DHALTER, then inserts one
     * RateioFuncionario per entry of RATEIOSSELECTS. The same two lists apply to every employee,
     * with only CODEMP and CODFUNC swapped in, so removals must come before inserts or a re-sent
     * row with an unchanged key would be deleted right after being created.
     */
    public void atualizaRateiosFuncionarios(ServiceContext ctx) throws MGEModelException {
        JsonObject resultJson = new JsonObject();
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray rateiosSelecionados = requestBody.get("RATEIOSSELECTS").getAsJsonArray();
            JsonArray rateiosOriginais = requestBody.get("RATEIOORG").getAsJsonArray();

            JsonArray funcionarios = requestBody.get("FUNCS").getAsJsonArray();
            if (funcionarios.size() > 0) {

                for (int i = 0; i < funcionarios.size(); i++) {
                    JsonObject aux = funcionarios.get(i).getAsJsonObject();
                    BigDecimal codFunc = aux.get("CODFUNC").getAsBigDecimal();
                    BigDecimal codEmp = aux.get("CODEMP").getAsBigDecimal();

                    // ** apaga os rateios que constavam originalmente na tabela
                    if (rateiosOriginais.size() > 0) {
                        for (int j = 0; j < rateiosOriginais.size(); j++) {
                            JsonObject chavesRateio = rateiosOriginais.get(j).getAsJsonObject();
                            Rateio rateio = new Rateio(chavesRateio);
                            rateio.setCodEmp(codEmp);
                            rateio.setCodFunc(codFunc);

                            try {
                                // Unlike the DELETE in excluiRateiosFuncionarios, DHALTER is part
                                // of this criteria, so only the exact stamped row named in
                                // RATEIOORG is removed and other versions of the same
                                // CODCENCUS/CODPROJ stay.
                                dwfEntityFacade.removeByCriteria(
                                        new FinderWrapper("RateioFuncionario",
                                                "this.CODEMP = ? AND this.CODFUNC = ? AND this.CODCENCUS = ? AND this.CODPROJ = ? AND this.DHALTER = ?",
                                                new Object[] { rateio.getCodEmp(), rateio.getCodFunc(), rateio.getCodCencus(), rateio.getCodProj(), rateio.getDhAlter() }));
                            }
                            catch (SQLException e) {
                                // The trace is printed and the exception rethrown unchanged, so
                                // the outer catch still builds the error reply and marks
                                // rollback-only.
                                e.printStackTrace();
                                throw e;
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                                throw ex;
                            }

                        }
                    }

                    // ** atualiza a tabela de rateios com os valores alterados
                    for (int j = 0; j < rateiosSelecionados.size(); j++) {
                        // Each selected entry must carry the keys Rateio reads; CODEMP and CODFUNC
                        // sent inside it are overwritten by the employee's own values just below.
                        JsonObject chavesRateio = rateiosSelecionados.get(j).getAsJsonObject();
                        Rateio rateio = new Rateio(chavesRateio);
                        rateio.setCodEmp(codEmp);
                        rateio.setCodFunc(codFunc);

                        // The row starts from the entity's default value object, so any column not
                        // set below keeps whatever that instance already holds.
                        DynamicVO rateioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioFuncionario");

                        rateioVO.setProperty("CODEMP", rateio.getCodEmp());
                        rateioVO.setProperty("CODFUNC", rateio.getCodFunc());
                        rateioVO.setProperty("CODCENCUS", rateio.getCodCencus());
                        rateioVO.setProperty("CODPROJ", rateio.getCodProj());
                        // DHALTER is copied from the entry, so the new row keeps the reference
                        // stamp the caller sent, and CODUSU records the user of the current
                        // authenticated session.
                        rateioVO.setProperty("DHALTER", rateio.getDhAlter());
                        rateioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());

                        // PERCRATEIO and CODCRITERIO are set only when present, so a missing value
                        // leaves the default instance's value in place instead of writing null.
                        if (rateio.getPercentagem() != null) {
                            rateioVO.setProperty("PERCRATEIO", rateio.getPercentagem());
                        }
                        if (rateio.getCodCriterio() != null) {
                            rateioVO.setProperty("CODCRITERIO", rateio.getCodCriterio());
                        }

                        // Creation runs in the same session as the removals above, so an insert
                        // failure after deletions reaches the catch and its rollback-only mark.
                        dwfEntityFacade.createEntity("RateioFuncionario", (EntityVO) rateioVO);
                    }
                }
                // With an empty RATEIOSSELECTS the employees lose the listed originals and gain
                // nothing, and this still reports success.
                resultJson = FolhaReturnObject.createSuccessReturnObject();
                resultJson.addProperty("SUCESSO", true);
            }
        }
        catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a alteração do rateio do funcionário", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        finally {
            ctx.setJsonResponse(resultJson);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns under RATEIOS every TFPRTF row of one employee, newest DHALTER first; CODEMP and
     * CODFUNC are read from the request as strings and bound as named parameters.
     */
    public void loadRateiosFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject rateio = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // Obtendo o obj. JSON da requisção, o qual contém os parâmetros
            // enviados pelo caller.
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "CODEMP");
            String codFunc = JsonUtils.getString(requestBody, "CODFUNC");
            rateio = FolhaReturnObject.createSuccessReturnObject("RATEIOS", this.getRateiosPorFuncionario(jdbc, codEmp, codFunc));
        }
        catch (Exception e) {
            rateio = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os rateios dos funcionários", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        finally {
            ctx.setJsonResponse(rateio);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Takes no request parameters: the company list is narrowed to the logged-in user's groups
     * inside getEmpresasAtivas.
     */
    public void loadEmpresas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject empresas = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", this.getEmpresasAtivas(jdbc));
        }
        catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar as empresas", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        finally {
            ctx.setJsonResponse(empresas);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * EMPRESAS must be an array of objects each holding a numeric CODEMP; the reply carries the
     * rows built by getDepartamentosAtivos under DEPARTAMENTOS.
     */
    public void loadDepartamentos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject empresas = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // Obtendo o obj. JSON da requisção, o qual contém os parâmetros
            // enviados pelo caller.
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray codEmps = JsonUtils.getJsonElement(requestBody, "EMPRESAS").getAsJsonArray();

            empresas = FolhaReturnObject.createSuccessReturnObject("DEPARTAMENTOS", this.getDepartamentosAtivos(jdbc, codEmps));
        }
        catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os departamentos", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        finally {
            ctx.setJsonResponse(empresas);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Overloaded by the private loadFuncionarios(jdbc, ...) that runs the query; this public form
     * only reads EMPRESAS, which is required, and DEPARTAMENTOS, which is optional.
     */
    public void loadFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject funcionarios = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // Obtendo o obj. JSON da requisção, o qual contém os parâmetros
            // enviados pelo caller.
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray codEmp = JsonUtils.getJsonElement(requestBody, "EMPRESAS").getAsJsonArray();
            JsonArray codDep = null;
            // A missing DEPARTAMENTOS key leaves codDep null, which the helper treats the same as
            // an empty list: no department filter at all.
            if (JsonUtils.getJsonElement(requestBody, "DEPARTAMENTOS") != null) {
                codDep = JsonUtils.getJsonElement(requestBody, "DEPARTAMENTOS").getAsJsonArray();
            }

            funcionarios = FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", this.loadFuncionarios(jdbc, codEmp, codDep));
        }
        catch (Exception e) {
            funcionarios = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionários", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        }
        finally {
            ctx.setJsonResponse(funcionarios);
            if (jdbc != null) {
                jdbc.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    /**
     * The inner joins leave out any TFPRTF row whose CODCENCUS has no TSICUS match or whose
     * CODPROJ has no TCSPRJ match.
     */
    private JsonArray getRateiosPorFuncionario(JdbcWrapper jdbc, String codEmp, String codFunc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql("SELECT ");
        sql.appendSql(" RAT.PERCRATEIO, CR.CODCENCUS, CR.DESCRCENCUS, PROJ.CODPROJ, ");
        sql.appendSql(" PROJ.IDENTIFICACAO, RAT.DHALTER AS REFERENCIA ");
        sql.appendSql("FROM TFPRTF RAT ");
        sql.appendSql(" INNER JOIN TSICUS CR ON RAT.CODCENCUS = CR.CODCENCUS ");
        sql.appendSql(" INNER JOIN TCSPRJ PROJ ON RAT.CODPROJ = PROJ.CODPROJ ");
        sql.appendSql("WHERE RAT.CODEMP = :CODEMP AND RAT.CODFUNC = :CODFUNC ");
        // Newest DHALTER first, so the leading elements of the array belong to the latest
        // reference.
        sql.appendSql("ORDER BY RAT.DHALTER DESC ");

        sql.setNamedParameter("CODEMP", codEmp);
        sql.setNamedParameter("CODFUNC", codFunc);

        ResultSet res = sql.executeQuery();
        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            Timestamp ref = res.getTimestamp("REFERENCIA");

            // getFloat returns 0 for a SQL NULL, so a row without PERCRATEIO reaches the caller as
            // 0.0 rather than null.
            resultJson.addProperty("PERCENTUAL", res.getFloat("PERCRATEIO"));
            // DHALTER leaves as the string produced by TimeUtils.formataDDMMYYYY, not as a
            // timestamp.
            resultJson.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(ref));
            resultJson.addProperty("CODCR", res.getString("CODCENCUS"));
            resultJson.addProperty("CENTRORESULTADO", res.getString("DESCRCENCUS"));
            resultJson.addProperty("CODPROJ", res.getString("CODPROJ"));
            resultJson.addProperty("PROJETO", res.getString("IDENTIFICACAO"));

            result.add(resultJson);
        }

        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Lists employees of the given companies whose VINCULO is not 99, optionally limited to
     * departments. Each employee comes with the latest DHALTER of their TFPRTF rows and how many
     * rows share that latest stamp.
     */
    private JsonArray loadFuncionarios(JdbcWrapper jdbc, JsonArray codEmps, JsonArray codDeps) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        String emps = "";
        String deps = "";

        // os códigos são convertidos para número antes de entrar no SQL
        for (int i = 0; i < codEmps.size(); i++) {
            // Example: EMPRESAS [{CODEMP:1},{CODEMP:20}] builds "1,20," and the substring below
            // drops the trailing comma, giving "1,20".
            emps += codEmps.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString() + ",";
        }
        // codEmps must hold at least one entry; with none, emps is empty, substring(0, -1) throws
        // StringIndexOutOfBoundsException and the caller turns that into the error reply.
        emps = emps.substring(0, emps.length() - 1);

        if (codDeps != null && codDeps.size() != 0) {
            for (int i = 0; i < codDeps.size(); i++) {
                deps += codDeps.get(i).getAsJsonObject().get("CODDEP").getAsBigDecimal().toPlainString() + ",";
            }
            deps = deps.substring(0, deps.length() - 1);
            // Example: [{CODDEP:5},{CODDEP:7}] becomes " AND FUNC.CODDEP IN (5,7) "; with no
            // departments deps stays empty and appending it adds nothing.
            deps = " AND FUNC.CODDEP IN (" + deps + ") ";
        }

        sql.appendSql("SELECT ");
        sql.appendSql("  DEPT.CODDEP, DEPT.DESCRDEP, FUNC.CODFUNC, FUNC.NOMEFUNC, FUNC.CODEMP,");
        sql.appendSql("  FUNC.MATRICULA, FUNC.SEXO, CAR.DESCRCARGO, ");
        sql.appendSql("  (SELECT TSI.NOMEFANTASIA FROM TSIEMP TSI WHERE TSI.CODEMP=FUNC.CODEMP) AS NOMEEMP, ");
        // ULTIMAREFERENCIA is the employee's latest DHALTER and QTDRAT counts rows stamped with
        // exactly that value; rows stamped A, B, B with B latest give B and 2, and an employee
        // with no rows gets a null date and a count of 0.
        sql.appendSql("  (SELECT MAX(DHALTER) FROM TFPRTF WHERE CODEMP = FUNC.CODEMP AND CODFUNC = FUNC.CODFUNC) AS ULTIMAREFERENCIA, ");
        sql.appendSql("  (SELECT COUNT(DHALTER) FROM TFPRTF WHERE CODEMP = FUNC.CODEMP AND CODFUNC = FUNC.CODFUNC AND DHALTER = (SELECT MAX(DHALTER) FROM TFPRTF WHERE CODEMP = FUNC.CODEMP AND CODFUNC = FUNC.CODFUNC) ) AS QTDRAT ");
        sql.appendSql(" FROM ");
        sql.appendSql("  TFPFUN FUNC ");
        sql.appendSql("INNER JOIN TFPDEP DEPT ON FUNC.CODDEP = DEPT.CODDEP ");
        sql.appendSql("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
        sql.appendSql("WHERE ");
        // The fragments are concatenated as they are, so the leading spaces on the next fragment
        // are what keep "99" apart from "AND".
        sql.appendSql("  FUNC.VINCULO <> 99");
        sql.appendSql("  AND FUNC.CODEMP IN (" + emps + ") ");
        sql.appendSql(deps);
        sql.appendSql("ORDER BY NOMEFUNC, CODEMP ");

        ResultSet res = sql.executeQuery();
        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();

            resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
            resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
            resultJson.addProperty("CODEMP", res.getString("CODEMP"));
            resultJson.addProperty("NOMEEMP", AnalyticUtils.upperCaseFirsts(res.getString("NOMEEMP")));
            resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
            resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRCARGO")));
            resultJson.addProperty("CODDEP", res.getString("CODDEP"));
            resultJson.addProperty("DEPTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
            resultJson.addProperty("SEXO", res.getString("SEXO"));
            // QTDRAT is added as a number while the code columns are added as strings, so clients
            // see it as numeric JSON.
            resultJson.addProperty("QTDRAT", res.getBigDecimal("QTDRAT"));
            Timestamp ref = res.getTimestamp("ULTIMAREFERENCIA");
            resultJson.addProperty("ULTIMAREFERENCIA", TimeUtils.formataDDMMYYYY(ref));

            result.add(resultJson);
        }

        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Lists companies whose TFPEMP.ATIVO is 'S' and whose CODEMP appears in TFPPGE for a group the
     * current user belongs to in TFPUSUGRU. QTDFUNC counts their employees with SITUACAO other
     * than '0' and VINCULO other than 99, and the inner join to TFPFUN drops companies with no
     * such employee.
     */
    private JsonArray getEmpresasAtivas(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql("SELECT ");
        sql.appendSql("TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, COUNT(FUN.CODFUNC) AS QTDFUNC ");
        sql.appendSql("FROM TSIEMP TSI ");
        sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
        sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
        sql.appendSql("WHERE TFP.ATIVO = 'S' AND FUN.SITUACAO <> '0' AND FUN.VINCULO <> 99 ");
        sql.appendSql("AND TFP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
        sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
        sql.appendSql("ORDER BY TSI.CODEMP ");

        sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

        ResultSet res = sql.executeQuery();
        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("CODEMP", res.getString("CODEMP"));
            resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
            resultJson.addProperty("QTDFUNC", res.getString("QTDFUNC"));
            resultJson.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("CGC")));

            result.add(resultJson);
        }

        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

    /**
     * Builds the company list by adding a comma only between items, so [{CODEMP:1},{CODEMP:20}]
     * gives "1,20" with no trimming; an empty array leaves "IN ()" in the SQL.
     */
    private JsonArray getDepartamentosAtivos(JdbcWrapper jdbc, JsonArray codEmps) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        String emps = "";
        for (int i = 0; i < codEmps.size(); i++) {
            emps += codEmps.get(i).getAsJsonObject().get("CODEMP").getAsBigDecimal().toPlainString();
            if (i != codEmps.size() - 1) {
                emps += ",";
            }
        }

        // Grouping is by department only, so QTDFUNC adds up a department's employees from every
        // chosen company, and with no ORDER BY the row order is whatever the database returns.
        sql.appendSql("SELECT DISTINCT DEP.CODDEP, DEP.DESCRDEP, COUNT(*) AS QTDFUNC ");
        sql.appendSql("FROM TFPFUN FUN ");
        sql.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
        sql.appendSql("WHERE FUN.CODEMP IN (" + emps + ") ");
        sql.appendSql("  AND FUN.SITUACAO <> '0' AND FUN.VINCULO <> 99 ");
        sql.appendSql("GROUP BY DEP.CODDEP, DEP.DESCRDEP");

        ResultSet res = sql.executeQuery();
        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("CODDEP", res.getString("CODDEP"));
            resultJson.addProperty("DESCRDEP", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
            resultJson.addProperty("QTDFUNC", res.getString("QTDFUNC"));

            result.add(resultJson);
        }

        if (sql != null) {
            NativeSql.releaseResources(sql);
            sql = null;
        }
        if (res != null) {
            res.close();
            res = null;
        }

        return result;
    }

}
