package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.avisos.FolhaErrosAvisos;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.GerenciadorFolhaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.SessionBean;

/**
 * Payroll service bean. Its service methods build payroll warning lists, department lists,
 * company and reference summaries and payroll type summaries, each returning its result
 * as a JSON response.
 */
public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

    /**
     * Shared by every instance of the bean. getTiposFolhaResumo reads it to label each payroll
     * type code. A code with no entry here gives a null "value" in the response.
     */
    private static HashMap<String, String> mapTipoFolhas = new HashMap<>();

    /**
     * Service method. Builds the grouped list of warnings of the payroll.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getAdvertenciasAgrupadas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject advertencias = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String dataRef = JsonUtils.getString(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            BigDecimal codDepto = null;
            if (requestBody.has("CODDEP") && !requestBody.get("CODDEP").isJsonNull()) {
                codDepto = requestBody.get("CODDEP").getAsBigDecimal();
            }

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("COUNT(*) AS QUANTIDADE,");
            sql.appendSql("LFOL.CODERRO,");
            sql.appendSql("LFOL.TIPERRO ");
            sql.appendSql("FROM LOGFOLHA LFOL ");
            sql.appendSql("WHERE LFOL.CODEMP = :CODEMP AND LFOL.REFERENCIA = :REFERENCIA AND LFOL.TIPFOLHA = :TIPFOLHA AND LFOL.TIPERRO IN (0,1) ");
            // The department filter is added only when CODDEP was sent and is not JSON null. It
            // restricts the log to employees of that company who belong to that department.
            if (codDepto != null) {
                sql.appendSql("AND LFOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
            }
            // Grouping by code and type gives one count per distinct warning, which becomes
            // "quantidade".
            sql.appendSql("GROUP BY CODERRO, TIPERRO");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            // CODDEP is bound even when the filter text above was not appended, so it is null in
            // that case.
            sql.setNamedParameter("CODDEP", codDepto);

            res = sql.executeQuery();
            FolhaErrosAvisos fea = new FolhaErrosAvisos();
            while (res.next()) {
                int codErro = res.getInt("CODERRO");
                int tipErro = res.getInt("TIPERRO");

                // TIPERRO 0 selects the per-employee message and any other value selects the
                // generic one. The WHERE clause keeps only types 0 and 1.
                String mensagem = tipErro == 0 ? fea.getErroIndividual(codErro) : fea.getErroGenerico(codErro);

                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("quantidade", res.getInt("QUANTIDADE"));
                resultJson.addProperty("coderro", codErro);
                resultJson.addProperty("tiperro", tipErro);
                resultJson.addProperty("mensagem", mensagem);
                // The request values are echoed back on every row, so the client can ask
                // getAdvertenciasEspecificas for the detail of one group.
                resultJson.addProperty("codEmp", codEmp);
                resultJson.addProperty("tipFolha", tipFolha);
                resultJson.addProperty("dataRef", dataRef);
                result.add(resultJson);
            }

            advertencias = FolhaReturnObject.createSuccessReturnObject("advertencias", result);
        } catch (Exception e) {
            advertencias = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as advertências.", e);
            // Marks the transaction for rollback when the bean has a session context. The error
            // object is still sent to the caller by the finally block.
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The response is set in finally, so the caller always gets either the success object
            // or the exception object, never an empty reply.
            ctx.setJsonResponse(advertencias);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Service method. Builds the list of specific warnings of the payroll.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getAdvertenciasEspecificas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject advertencias = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            // This method opens its connection through DBUtils. The finally block hands result
            // set, statement, connection and session back to DBUtils together.
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            BigDecimal codErro = JsonUtils.getBigDecimal(requestBody, "codErro");
            BigDecimal tipErro = JsonUtils.getBigDecimal(requestBody, "tipErro");

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("LFOL.DTHR,");
            sql.appendSql("LFOL.REFERENCIA,");
            sql.appendSql("LFOL.TIPFOLHA,");
            sql.appendSql("LFOL.CODEMP,");
            sql.appendSql("LFOL.CODFUNC,");
            sql.appendSql("LFOL.PROBLEMA,");
            sql.appendSql("LFOL.CODERRO,");
            sql.appendSql("LFOL.TIPERRO,");
            sql.appendSql("LFOL.STRACE,");
            sql.appendSql("LFOL.DISMISS,");
            sql.appendSql("LFOL.CODANA,");
            sql.appendSql("FUN.NOMEFUNC ");
            sql.appendSql("FROM LOGFOLHA LFOL ");
            // A LEFT JOIN keeps log rows whose employee has no TFPFUN record. In that case
            // nomeFunc is null.
            sql.appendSql("LEFT JOIN TFPFUN FUN ON FUN.CODFUNC = LFOL.CODFUNC AND FUN.CODEMP = LFOL.CODEMP ");
            // Every filter is an exact match, so only the rows behind one group from
            // getAdvertenciasAgrupadas are returned.
            sql.appendSql("WHERE LFOL.CODEMP = :CODEMP AND LFOL.REFERENCIA = :REFERENCIA AND LFOL.TIPFOLHA = :TIPFOLHA AND LFOL.CODERRO = :CODERRO AND LFOL.TIPERRO = :TIPERRO");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("CODERRO", codErro);
            sql.setNamedParameter("TIPERRO", tipErro);

            res = sql.executeQuery();
            // Both the log time and the reference are sent as dd/MM/yyyy, so the time of day in
            // DTHR is dropped.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("dthr", formatter.format(res.getTimestamp("DTHR")));
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                resultJson.addProperty("codFunc", res.getString("CODFUNC"));
                resultJson.addProperty("tipFolha", res.getString("TIPFOLHA"));
                resultJson.addProperty("dataRef", formatter.format(res.getTimestamp("REFERENCIA")));
                resultJson.addProperty("problema", res.getString("PROBLEMA"));
                resultJson.addProperty("coderro", res.getString("CODERRO"));
                resultJson.addProperty("tiperro", res.getString("TIPERRO"));
                resultJson.addProperty("strace", res.getString("STRACE"));
                resultJson.addProperty("dismiss", res.getString("DISMISS"));
                resultJson.addProperty("codana", res.getString("CODANA"));
                resultJson.addProperty("nomeFunc", res.getString("NOMEFUNC"));
                result.add(resultJson);
            }

            advertencias = FolhaReturnObject.createSuccessReturnObject("advertencias", result);
        } catch (Exception e) {
            advertencias = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as advertências.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(advertencias);
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }

    /**
     * Service method. Returns the list of departments according to the selected companies.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getDepartamentos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        NativeSql sqlBas = null;
        ResultSet res = null;
        ResultSet resBas = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sqlBas = new NativeSql(jdbc);
            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");

            // When no company is selected, no query runs and the answer carries "departamentos"
            // without a list.
            if (empresasSelecionadas.size() > 0) {

                String[] codigoEmpresas = new String[empresasSelecionadas.size()];

                for (int i = 0; i < empresasSelecionadas.size(); i++) {
                    JsonObject obj = empresasSelecionadas.get(i).getAsJsonObject();
                    String codigoEmpresa = JsonUtils.getString(obj, "CODEMP");
                    // only numeric company codes go into the SQL text
                    codigoEmpresas[i] = codigoEmpresa == null ? null : new BigDecimal(codigoEmpresa.trim()).toPlainString();
                }
                // datRef carries only month and year. Prefixing "01/" turns it into the first day
                // of that month before it is converted for the REFERENCIA comparison.
                String dateStr = "01/" + JsonUtils.getString(requestBody, "datRef");
                Timestamp referencia = TimeUtils.toTimestamp(dateStr);
                StringBuilder folStrBldr = new StringBuilder();
                JsonArray tipFol = JsonUtils.getJsonArray(requestBody, "tipoFol");

                for (int i = 0; i < tipFol.size(); i++) {
                    // Only the first character of each element is used. Single quotes are doubled
                    // so the type stays one SQL literal. For example, ["M","F"] becomes 'M','F'.
                    folStrBldr.append("'" + String.valueOf(tipFol.get(i).getAsCharacter()).replace("'", "''") + "'");
                    if (i < tipFol.size() - 1) {
                        folStrBldr.append(",");
                    }
                }

                // Company codes go into the text unquoted. The first opens the IN list and the
                // rest follow with ", ", so codes 1 and 3 give IN (1, 3). This reads
                // codigoEmpresas[0], so it relies on the non-empty check above.
                sqlBas.appendSql("SELECT CODEMP,CODFUNC FROM TFPBAS WHERE REFERENCIA = :REFERENCIA AND TIPFOLHA IN (" + folStrBldr + ") AND CODEMP IN (" + codigoEmpresas[0]);

                for (int i = 1; i < codigoEmpresas.length; i++) {
                    sqlBas.appendSql(", " + codigoEmpresas[i]);
                }
                sqlBas.appendSql(")");

                sqlBas.setNamedParameter("REFERENCIA", referencia);
                sqlBas.setNamedParameter("TIPFOLHA", tipFol);
                resBas = sqlBas.executeQuery();

                JsonArray array = new JsonArray();
                while (resBas.next()) {
                    JsonObject obj = new JsonObject();
                    obj.addProperty("codFunc", resBas.getBigDecimal("CODFUNC"));
                    obj.addProperty("codEmp", resBas.getBigDecimal("CODEMP"));
                    array.add(obj);
                }
                StringBuilder empStrBldr = new StringBuilder();

                for (int i = 0; i < array.size(); i++) {
                    BigDecimal codFunc = JsonUtils.getBigDecimal(array.get(i).getAsJsonObject(), "codFunc");
                    BigDecimal codEmp = JsonUtils.getBigDecimal(array.get(i).getAsJsonObject(), "codEmp");
                    // Builds one OR term for each company and employee pair found in TFPBAS for
                    // the reference. Only departments of employees with a base row in that period
                    // are listed. For example, two rows give "(FUN.CODEMP =1 AND FUN.CODFUNC =5)
                    // OR (FUN.CODEMP =1 AND FUN.CODFUNC =9)".
                    empStrBldr.append("(FUN.CODEMP =" + codEmp + " AND FUN.CODFUNC =" + codFunc + ")");
                    if (i < array.size() - 1) {
                        empStrBldr.append(" OR ");
                    }
                }

                // DISTINCT collapses the many employees of one department into a single department
                // entry.
                sql.appendSql("SELECT DISTINCT DEP.CODDEP,DEP.DESCRDEP FROM TFPFUN FUN ");
                sql.appendSql("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
                sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
                sql.appendSql("WHERE " + empStrBldr);

                res = sql.executeQuery();

                while (res.next()) {

                    JsonObject resultJson = new JsonObject();
                    resultJson.addProperty("coddep", res.getString("CODDEP"));
                    resultJson.addProperty("descricao", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
                    result.add(resultJson);
                }

                JsonObject departamento = new JsonObject();

                departamento.add("departamentos", result);

                if (departamento != null) {
                    ctx.setJsonResponse(departamento);
                }

            } else {
                JsonObject vazio = new JsonObject();
                vazio.add("departamentos", new JsonObject().getAsJsonNull());
                ctx.setJsonResponse(vazio);
            }


        } catch (Exception e) {
            // Errors here go straight into the response, since the finally block below does not
            // set it.
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os departamentos.", e));
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The session and connection are closed before the statements and result sets are
            // released.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlBas != null) {
                NativeSql.releaseResources(sqlBas);
                sqlBas = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            if (resBas != null) {
                resBas.close();
                resBas = null;
            }

        }
    }

    /**
     * Service method. Builds the list of business units to be used in the "Summary of the Payroll" page.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getEmpresasReferenciaResumoFolha(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject empresas = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String dataRef = JsonUtils.getString(requestBody, "dataRef");

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("EMP.CODEMP, ");
            sql.appendSql("EMP.NOMEFANTASIA, ");
            sql.appendSql("EMP.CGC ");
            sql.appendSql("FROM TSIEMP EMP ");
            sql.appendSql("WHERE EMP.CODEMP IN ( ");
            sql.appendSql("SELECT ");
            sql.appendSql("DISTINCT(BAS.CODEMP) ");
            sql.appendSql("FROM TFPBAS BAS ");
            // Only companies that have at least one base row in the requested reference are
            // listed.
            sql.appendSql("WHERE REFERENCIA = :REFERENCIA) ");

            sql.setNamedParameter("REFERENCIA", dataRef);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                // CGC is sent under the key INSCRICAO.
                resultJson.addProperty("INSCRICAO", res.getString("CGC"));
                result.add(resultJson);
            }

            empresas = FolhaReturnObject.createSuccessReturnObject("empresas", result);
        } catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as empresas para resumo da folha.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(empresas);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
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
     * Service method. Builds the list of payroll references to be used in the "Summary of the Payroll" page.
     *
     * @param ctx Service context.
     */
    public void getReferenciasResumoFolha(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject empresas = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            // Returns the newest and oldest reference present in TFPBAS. The aggregate yields a
            // single row, so at most one object is added to "datas".
            sql.appendSql("SELECT MAX(REFERENCIA) AS MAXIMA, MIN(REFERENCIA) AS MINIMA FROM( ");
            sql.appendSql("SELECT DISTINCT(REFERENCIA) FROM TFPBAS) T ");

            res = sql.executeQuery();
            if (res.next()) {
                JsonObject resultJson = new JsonObject();
                // getDate is used, so only the day part of each reference is formatted.
                resultJson.addProperty("MAXIMA", sdf.format(res.getDate("MAXIMA")));
                resultJson.addProperty("MINIMA", sdf.format(res.getDate("MINIMA")));
                result.add(resultJson);
            }

            empresas = FolhaReturnObject.createSuccessReturnObject("datas", result);
        } catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as empresas para resumo da folha.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(empresas);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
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
     * Service method. Builds the list of payroll types to be used in the "Summary of the Payroll" page.
     *
     * @param ctx Service context including the JSON request body.
     */
    public void getTiposFolhaResumo(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject tiposFolha = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            String dataRef = JsonUtils.getString(requestBody, "dataRef");
            JsonArray codEmps = JsonUtils.getJsonArray(requestBody, "codEmps");
            StringBuilder codEmpsString = new StringBuilder();
            Iterator<JsonElement> ite = codEmps.iterator();
            boolean first = true;
            while (ite.hasNext()) {
                JsonObject empresa = ite.next().getAsJsonObject();

                if (!first) {
                    codEmpsString.append(",");
                }
                String codEmp = JsonUtils.getString(empresa, "CODEMP");
                // only numeric company codes go into the SQL text
                codEmpsString.append(codEmp == null ? null : new BigDecimal(codEmp.trim()).toPlainString());

                first = false;
            }


            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            // Reads payroll types from both the test table and the base table for the same
            // reference.
            sql.appendSql("DISTINCT(TESTE.TIPFOLHA) ");
            sql.appendSql("FROM TFPBASTESTE TESTE ");
            sql.appendSql("WHERE TESTE.REFERENCIA = :REFERENCIA ");
            // The helper's condition limits the types listed to those it allows for the column
            // named here.
            sql.appendSql(" AND " + GerenciadorFolhaHelper.montaTiposFolhaPermitidos("TESTE.TIPFOLHA"));

            // The company filter is added only when at least one company was sent. An empty array
            // leaves every company in scope.
            if (codEmpsString.length() > 0) {
                sql.appendSql("AND TESTE.CODEMP IN (");
                sql.appendSql(codEmpsString.toString());
                sql.appendSql(") ");
            }

            // UNION removes duplicates, so a type present in both tables appears once.
            sql.appendSql("UNION ");
            sql.appendSql("SELECT ");
            sql.appendSql("DISTINCT(BAS.TIPFOLHA) ");
            sql.appendSql("FROM TFPBAS BAS ");
            sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
            sql.appendSql(" AND " + GerenciadorFolhaHelper.montaTiposFolhaPermitidos("BAS.TIPFOLHA"));

            if (codEmpsString.length() > 0) {
                sql.appendSql("AND BAS.CODEMP IN (");
                sql.appendSql(codEmpsString.toString());
                // There is no trailing space here, unlike the first branch, because nothing is
                // appended after it.
                sql.appendSql(")");
            }

            sql.setNamedParameter("REFERENCIA", dataRef);
            // CODUSU is bound to the logged-in user's ID. Of the placeholders written in this
            // method, the SQL text itself names only :REFERENCIA.
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("value", mapTipoFolhas.get(res.getString("TIPFOLHA")));
                // "data" holds the raw type code, while "value" holds its label from
                // mapTipoFolhas.
                resultJson.addProperty("data", res.getString("TIPFOLHA"));
                result.add(resultJson);

            }

            // Rows arrive in whatever order the UNION returns them, since the query has no ORDER
            // BY.
            tiposFolha = FolhaReturnObject.createSuccessReturnObject("tiposDeFolha", result);

        } catch (Exception e) {

            tiposFolha = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os tipos de folha para a empresa selecionada.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            ctx.setJsonResponse(tiposFolha);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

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
