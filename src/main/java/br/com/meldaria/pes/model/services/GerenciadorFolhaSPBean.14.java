package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.helpers.GerenciadorFolhaHelper;
import br.com.meldaria.pes.model.helpers.IntegracaoContabilHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Service bean backing the payroll manager screen. Each public method reads its input from the
 * request JSON and always writes a JSON response.
 */
public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

    public void getCodCargos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject codCargos = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CAR.CODCARGO, CAR.DESCRCARGO FROM TFPCAR CAR");
            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject resultJson = new JsonObject();
                // Rows with a null code are skipped, so every entry has a usable "data" value.
                // Entries use the "code - description" label format.
                if (rs.getString("CODCARGO") != null) {
                    resultJson.addProperty("data", rs.getString("CODCARGO"));
                    resultJson.addProperty("value", rs.getString("CODCARGO") + " - " + rs.getString("DESCRCARGO"));
                    result.add(resultJson);
                }
            }

            codCargos = FolhaReturnObject.createSuccessReturnObject("codCargos", result);
        } catch (Exception e) {
            codCargos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista dos cargos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // The response is set in finally, so the caller always receives either the success
            // object or the exception object. Errors are not rethrown from this method.
            ctx.setJsonResponse(codCargos);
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

    public void getCodSinds(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject codSinds = new JsonObject();
        JsonArray result = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);

            // The inner join with TFPFUN limits the list to unions with at least one employee, and
            // DISTINCT removes repeats caused by that join.
            sql.appendSql("SELECT DISTINCT SIND.CODSIND, SIND.NOMESIND FROM TFPSIN SIND INNER JOIN TFPFUN FUN ON SIND.CODSIND = FUN.CODSIND");
            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject resultJson = new JsonObject();
                if (rs.getString("CODSIND") != null) {
                    resultJson.addProperty("data", rs.getString("CODSIND"));
                    resultJson.addProperty("value", rs.getString("CODSIND") + " - " + rs.getString("NOMESIND"));
                    result.add(resultJson);
                }
            }

            codSinds = FolhaReturnObject.createSuccessReturnObject("codSinds", result);
        } catch (Exception e) {
            codSinds = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de sindicatos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(codSinds);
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

    public void getCodigosDeps(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray funcionarios = new JsonArray();
        JsonArray result = new JsonArray();
        StringBuilder strBldr = new StringBuilder();
        JsonObject arrayDepFiltro = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // The body must contain "funcionarios", each entry with numeric "codEmp" and
            // "codFunc".
            JsonObject requestBody = ctx.getJsonRequestBody();
            funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");

            // Builds an OR-joined filter with one (company, employee) pair per requested employee
            for (int i = 0; i < funcionarios.size(); i++) {
                BigDecimal codFunc = JsonUtils.getBigDecimal(funcionarios.get(i).getAsJsonObject(), "codFunc");
                BigDecimal codEmp = JsonUtils.getBigDecimal(funcionarios.get(i).getAsJsonObject(), "codEmp");
                strBldr.append("(FUN.CODEMP =" + codEmp + " AND FUN.CODFUNC =" + codFunc + ")");

                // The separator goes only between pairs, so one employee gives a single pair with
                // no OR. Two employees (1,10) and (1,11) give "(FUN.CODEMP =1 AND FUN.CODFUNC =10)
                // OR (FUN.CODEMP =1 AND FUN.CODFUNC =11)".
                if (i < funcionarios.size() - 1) {
                    strBldr.append(" OR ");
                }
            }

            sql = new NativeSql(jdbc);
            // DISTINCT makes a department shared by several selected employees appear once in the
            // result.
            sql.appendSql("SELECT DISTINCT FUN.CODDEP, DEP.DESCRDEP FROM TFPDEP DEP INNER JOIN TFPFUN FUN ON DEP.CODDEP = FUN.CODDEP ");
            sql.appendSql("WHERE ");
            sql.appendSql(strBldr.toString());

            rs = sql.executeQuery();
            while (rs.next()) {
                JsonObject resultJson = new JsonObject();
                if (rs.getString("CODDEP") != null) {
                    resultJson.addProperty("data", rs.getString("CODDEP"));
                    resultJson.addProperty("value", rs.getString("CODDEP") + " - " + rs.getString("DESCRDEP"));
                    result.add(resultJson);
                }
            }

            arrayDepFiltro = FolhaReturnObject.createSuccessReturnObject("arrayDepFiltro", result);
        } catch (Exception e) {
            arrayDepFiltro = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de Departamentos.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(arrayDepFiltro);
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

    public void getFuncionariosIntegracaoContabil(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            IntegracaoContabilHelper helper = new IntegracaoContabilHelper();
            result = helper.getFuncionarios(jdbc, requestBody);
        } catch (Exception e) {
            // Unlike the list methods above, errors propagate to the caller. The finally block
            // still sets the response, which is the empty object when the helper fails.
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void getDepartamentosIntegracaoContabil(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            IntegracaoContabilHelper helper = new IntegracaoContabilHelper();
            result = helper.getDepartamentos(jdbc);
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public void getCargosIntegracaoContabil(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            IntegracaoContabilHelper helper = new IntegracaoContabilHelper();
            result = helper.getCargos(jdbc, requestBody);
        } catch (Exception e) {
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns the payroll sequences of TFPBSU for one company and reference, filtered by payroll
     * type, for a selection list.
     */
    public void getSeqFolhaIntermitente(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            String tipoFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT(SEQFOLHA) FROM TFPBSU WHERE  CODEMP = :CODEMP ");
            // Only the exact value "I" selects rows with a CODCONV. Any other payroll type,
            // including a missing one, selects rows without it.
            if ("I".equals(tipoFolha)) {
                sql.appendSql("AND CODCONV IS NOT NULL ");
            } else {
                sql.appendSql("AND CODCONV IS NULL ");
            }
            // Reference is compared for equality, so the timestamp sent must match the stored
            // value exactly.
            sql.appendSql("AND REFERENCIA = :REFERENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            rs = sql.executeQuery();

            JsonObject sequencia = new JsonObject();
            JsonArray sequencias = new JsonArray();
            // A fixed "Todas" entry with empty data always comes first, so the list has at least
            // one option even when no sequence matches.
            sequencia.addProperty("data", "");
            sequencia.addProperty("value", "Todas");
            sequencias.add(sequencia);
            while (rs.next()) {
                sequencia = new JsonObject();
                BigDecimal seqFolha = rs.getBigDecimal("SEQFOLHA");
                sequencia.addProperty("data", seqFolha);
                sequencia.addProperty("value", seqFolha);
                sequencias.add(sequencia);
            }

            result = FolhaReturnObject.createSuccessReturnObject("sequencias", sequencias);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar sequências da folha!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    public void gerarArquivoSeguroDesemprego(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            // No database session is opened here, and the helper's output is returned under
            // "relatorio".
            result = FolhaReturnObject.createSuccessReturnObject("relatorio", GerenciadorFolhaHelper.arquivoSeguroDesemprego(requestBody));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha gerar arquivo de seguro desemprego!", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Clears the status of payroll rows for one company, reference and payroll type that never
     * received a financial link (NUFIN), unless their status is 1 or 6. It runs on the caller's
     * connection and does not open or close it.
     */
    private void validaMovFinanceiraTFPBAS(JdbcWrapper jdbc, String codemp, String dataRef, String tipoFolha) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);

            // Only rows that have a status but no NUFIN link are candidates for the reset below.
            // All four columns are needed so the update hits the same employee's payroll.
            sql.appendSql("SELECT * FROM TFPBAS WHERE NUFIN IS NULL AND STATUS IS NOT NULL AND CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
            sql.setNamedParameter("CODEMP", codemp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipoFolha);

            res = sql.executeQuery();

            while (res.next()) {
                Timestamp REFERENCIA = res.getTimestamp("REFERENCIA");
                BigDecimal CODEMP = res.getBigDecimal("CODEMP");
                BigDecimal CODFUNC = res.getBigDecimal("CODFUNC");
                String TIPFOLHA = res.getString("TIPFOLHA");
                BigDecimal STATUS = res.getBigDecimal("STATUS");

                // Rows with STATUS 1 or 6 keep their status. Every other non-null status on a row
                // with no NUFIN is reset to NULL, one employee at a time.
                if (!BigDecimal.ONE.equals(STATUS) && !BigDecimal.valueOf(6).equals(STATUS)) {
                    updateStatusTFPBAS(jdbc, REFERENCIA, CODEMP, CODFUNC, TIPFOLHA);
                }
            }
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
     * Sets STATUS to NULL for exactly one (company, employee, reference, payroll type) key.
     * Callers pass values read back from TFPBAS so the key matches existing rows.
     */
    private void updateStatusTFPBAS(JdbcWrapper jdbc, Timestamp referencia, BigDecimal codEmp, BigDecimal codFunc, String tipFolha) throws Exception {
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPBAS SET STATUS = NULL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Returns true when TFPEBA has at least one row making codEvento a component of the
     * accumulating event codBase. The argument order is swapped in the binding: codBase goes to
     * CODEVENTOACUM and codEvento to CODEVENTOCOMP.
     */
    private boolean compoeBase(JdbcWrapper jdbc, BigDecimal codEvento, BigDecimal codBase) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPEBA WHERE CODEVENTOACUM = :CODEVENTOACUM AND CODEVENTOCOMP = :CODEVENTOCOMP");
            sql.setNamedParameter("CODEVENTOACUM", codBase);
            sql.setNamedParameter("CODEVENTOCOMP", codEvento);
            res = sql.executeQuery();

            // Only existence matters, so the first row is enough. Column values are never read.
            return res.next();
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
     * Reports pending S-1200/S-1210 events for the employees listed in "FUNCIONARIOS" at
     * "REFERENCIA".
     */
    public void getPendenciaseSocial(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            JsonArray pendenciasResult = null;
            List<String> pendencias;
            String codEmp = null;
            String codFunc = null;
            String chave = null;
            List<String> chaves = new ArrayList<>();

            for (JsonElement funcionario : funcionarios) {
                // CODEMP and CODFUNC are read as strings, so each employee entry must contain both
                // fields.
                codEmp = funcionario.getAsJsonObject().get("CODEMP").getAsString();
                codFunc = funcionario.getAsJsonObject().get("CODFUNC").getAsString();
                // Each key has the form "codEmp:codFunc", for example company 1 and employee 25
                // give "1:25". This is the format handed to the eSocial pending check.
                chave = codEmp.toString() + ":" + codFunc.toString();
                chaves.add(chave);
            }

            // Only pending S-1200 and S-1210 events are checked for these employees at this
            // reference.
            pendencias = EsocialHelper.checkTFPSPEN(jdbc, chaves, referencia, new String[]{"S-1200", "S-1210"});

            // With no pending events, pendenciasResult stays null and the success object carries
            // null rather than an empty array.
            if (pendencias.size() > 0) {
                String[] array = pendencias.toArray(new String[0]);
                pendenciasResult = JsonUtils.convertArrayStringToJsonArray(array);
            }

            result = FolhaReturnObject.createSuccessReturnObject("eventosPendentes", pendenciasResult);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar eventos pendentes do eSocial.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * For each employee in "FUNCIONARIOS", collects the eSocial events whose precedence check
     * fails for S-1200 and S-1210.
     */
    public void getPrecedenciaseSocial(ServiceContext ctx) throws Exception {
        JsonObject tiposFolha = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "FUNCIONARIOS");
            JsonArray funcionariosResult = new JsonArray();
            JsonArray arrayEventos = null;
            List<String> eventosPrecedencia = new ArrayList<>();

            for (JsonElement jsonElement : funcionarios) {
                // The list is reused across employees, so it must be cleared. Without this, one
                // employee's events would be reported again for every later employee.
                eventosPrecedencia.clear();
                JsonObject funcionario = jsonElement.getAsJsonObject();

                BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
                BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");

                eventosPrecedencia.addAll(getPrecedenciaS1200(codEmp, codFunc));
                eventosPrecedencia.addAll(getPrecedenciaS1210(codEmp, codFunc));

                // Only employees with at least one missing precedent are returned. The request
                // object itself gets an "eventosPendentes" array and is added to the result.
                if (eventosPrecedencia.size() > 0) {
                    String[] array = eventosPrecedencia.toArray(new String[0]);
                    arrayEventos = JsonUtils.convertArrayStringToJsonArray(array);
                    funcionario.add("eventosPendentes", arrayEventos);
                    funcionariosResult.add(funcionario);
                }
            }

            tiposFolha = FolhaReturnObject.createSuccessReturnObject("funcPrecedencia", funcionariosResult);
        } catch (Exception e) {
            tiposFolha = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar as precedências dos eventos eSocial S-1200 e S-1210.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(tiposFolha);
        }
    }

    /**
     * Lists the eSocial events that block S-1200 for this employee, based on the precedence check
     * of each event table.
     */
    private List<String> getPrecedenciaS1200(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        List<String> eventos = new ArrayList<>();

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2200", "F", codEmp, codFunc)) {
            eventos.add("S-2200");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2205", "F", codEmp, codFunc)) {
            eventos.add("S-2205");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2206", "F", codEmp, codFunc)) {
            eventos.add("S-2206");
        }

        if (EsocialHelper.verificaPrecedenciaFuncionario("TFPS2300", "F", codEmp, codFunc)) {
            eventos.add("S-2300");
        }

        return eventos;
    }

    /**
     * Lists the eSocial events that block S-1210 for this employee: S-1200 itself and the
     * termination events S-2299 and S-2399, when their precedence check fails.
     */
    private List<String> getPrecedenciaS1210(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        List<String> eventos = new ArrayList<>();

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS1200", "F", codEmp, codFunc)) {
            eventos.add("S-1200");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2299", "F", codEmp, codFunc)) {
            eventos.add("S-2299");
        }

        if (!EsocialHelper.verificaPrecedenciaFuncionario("TFPS2399", "F", codEmp, codFunc)) {
            eventos.add("S-2399");
        }

        return eventos;
    }
}
