/*
 * Serves JSON requests for sobre aviso periods: it lists, loads, saves and deletes periods stored
 * in TFPSBA, and lists, links and unlinks the employees tied to them through TFPSBAF. Each method
 * follows the same sequence: open a JapeSession, take the JDBC wrapper from the DWF facade, open
 * its payroll session, read parameters from the request body, then either run SQL or delegate to
 * HorasSobreAvisoUtils, and wrap the outcome with FolhaReturnObject. Repeating periods share a
 * group code, CODGRUPO. When it is present, the save, delete, add and remove paths switch to the
 * batch helpers and pass the OPCAOLOTE choice through. Each finally block closes the sessions and
 * writes the reply, so a failure reaches the client as an exception object after the transaction
 * is marked rollback-only.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.HorasSobreAvisoUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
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

/**
 * Session bean whose public methods each take a ServiceContext, read its JSON body and leave their
 * outcome in ctx.setJsonResponse rather than returning it; the context field used for rollback is
 * inherited from BaseSPBean.
 */
public class HorasSobreAvisoSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    /**
     * Lists the periods lying wholly inside the requested day range, optionally only those tied to
     * a company or to one of its employees, as an array under sobreAvisos with the linked-employee
     * count in FUNCS.
     */
    public void getSobreAvisos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        JsonArray sobreAvisos = new JsonArray();
        JsonObject sobreAviso = null;
        // SimpleDateFormat is not thread-safe, so each call builds its own formatters instead of
        // sharing static ones.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");
        NativeSql sql = null;
        ResultSet res = null;

        try {
            // The Jape session is opened before the wrapper is taken and its payroll session
            // opened; the finally block closes them in the reverse order.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Both bounds are dd/MM/yyyy strings parsed to midnight; a malformed value makes parse
            // throw ParseException, which the catch turns into an error reply.
            Timestamp firstDay = new Timestamp(sdf.parse(JsonUtils.getString(requestBody, "firstDay")).getTime());
            Timestamp lastDay = new Timestamp(sdf.parse(JsonUtils.getString(requestBody, "lastDay")).getTime());
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            // Moving lastDay one day forward lets the strict DTFIM < :LASTDAY test keep periods
            // ending any time on the requested last day: with lastDay at midnight of day D, a
            // period ending at 23:30 on D passes, while one ending at 00:00 on D+1 does not.
            lastDay = TimeUtils.dataAddDay(lastDay, 1);

            sql = new NativeSql(jdbc);

            // FUNCS is a correlated count of TFPSBAF rows for each period; DTINICIO >= :FIRSTDAY
            // together with DTFIM < :LASTDAY keeps only periods that both start and end inside the
            // range, so a period crossing either bound is left out.
            sql.appendSql("SELECT SBA.*, (SELECT COUNT(1) FROM TFPSBAF WHERE CODSOBREAVISO = SBA.CODSOBREAVISO) AS FUNCS FROM TFPSBA SBA WHERE SBA.DTINICIO >= :FIRSTDAY AND SBA.DTFIM < :LASTDAY ");

            // The employee filter needs codEmp: codEmp alone keeps periods with any employee of
            // that company, codEmp with codFunc keeps the periods of that one employee, and
            // codFunc without codEmp applies no filter at all.
            if (codEmp != null && codFunc == null) {
                sql.appendSql("AND SBA.CODSOBREAVISO IN (SELECT DISTINCT(CODSOBREAVISO) FROM TFPSBAF WHERE CODEMP = :CODEMP) ");
                sql.setNamedParameter("CODEMP", codEmp);
            } else if (codEmp != null && codFunc != null) {
                sql.appendSql("AND SBA.CODSOBREAVISO IN (SELECT DISTINCT(CODSOBREAVISO) FROM TFPSBAF WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) ");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
            }

            // Rows come out by start ascending, and among equal starts the one ending later comes
            // first.
            sql.appendSql("ORDER BY DTINICIO, DTFIM DESC");

            sql.setNamedParameter("FIRSTDAY", firstDay);
            sql.setNamedParameter("LASTDAY", lastDay);

            res = sql.executeQuery();

            while (res.next()) {
                sobreAviso = new JsonObject();
                sobreAviso.addProperty("CODSOBREAVISO", res.getBigDecimal("CODSOBREAVISO"));
                // Each stored stamp yields two fields, the day through sdf and the clock time
                // through sdfTime, so a start of day D at 08:00 gives DTINICIO as D in dd/MM/yyyy
                // and HRINICIO as 08:00.
                sobreAviso.addProperty("DTINICIO", sdf.format(res.getTimestamp("DTINICIO")));
                sobreAviso.addProperty("DTFIM", sdf.format(res.getTimestamp("DTFIM")));
                sobreAviso.addProperty("HRINICIO", sdfTime.format(res.getTimestamp("DTINICIO")));
                sobreAviso.addProperty("HRFIM", sdfTime.format(res.getTimestamp("DTFIM")));
                sobreAviso.addProperty("FUNCS", res.getBigDecimal("FUNCS"));
                sobreAviso.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
                sobreAviso.addProperty("CODGRUPO", res.getBigDecimal("CODGRUPO"));
                sobreAvisos.add(sobreAviso);
            }

            result = FolhaReturnObject.createSuccessReturnObject("sobreAvisos", sobreAvisos);
        } catch (Exception e) {
            // On failure the reply carries the message and the exception, and the transaction is
            // marked rollback-only when a context exists; the return still runs the finally block,
            // which sends this reply.
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar sobre avisos cadastrados.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            // Cleanup runs on both the success and failure paths and publishes whichever reply the
            // try or catch built.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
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
     * Loads one period by CODSOBREAVISO for editing, splitting its start and end into day and
     * HH:mm fields and, for a period in a group, adding SEREPETE S and the group's repeat options.
     */
    public void getCadastroSobreAviso(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        JsonObject sobreAviso = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm");

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODSOBREAVISO = JsonUtils.getBigDecimal(requestBody, "CODSOBREAVISO");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPSBA WHERE CODSOBREAVISO = :CODSOBREAVISO");
            sql.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);

            res = sql.executeQuery();

            // Only the first row is read; when no period has this code the reply is still a
            // success, with an empty sobreAviso object.
            if (res.next()) {
                // CODSOBREAVISO is echoed from the request rather than read from the row; the two
                // are equal because the query matched on it.
                sobreAviso.addProperty("CODSOBREAVISO", CODSOBREAVISO);
                sobreAviso.addProperty("DTINICIO", sdf.format(res.getTimestamp("DTINICIO")));
                sobreAviso.addProperty("HRINICIO", sdfTime.format(res.getTimestamp("DTINICIO")));
                sobreAviso.addProperty("DTFIM", sdf.format(res.getTimestamp("DTFIM")));
                sobreAviso.addProperty("HRFIM", sdfTime.format(res.getTimestamp("DTFIM")));
                sobreAviso.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
                sobreAviso.addProperty("CODGRUPO", res.getBigDecimal("CODGRUPO"));
                // A non-null CODGRUPO marks the period as part of a repeating group, so SEREPETE
                // is S and OPCOESREPETE holds the group data built by
                // HorasSobreAvisoUtils.getGrupoJson on the same open jdbc; otherwise SEREPETE is N
                // and no options are sent.
                if (res.getBigDecimal("CODGRUPO") != null) {
                    sobreAviso.addProperty("SEREPETE", "S");
                    sobreAviso.add("OPCOESREPETE", HorasSobreAvisoUtils.getGrupoJson(jdbc, res.getBigDecimal("CODGRUPO")));
                } else {
                    sobreAviso.addProperty("SEREPETE", "N");
                }
            }

            result = FolhaReturnObject.createSuccessReturnObject("sobreAviso", sobreAviso);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar cadastro de sobre aviso.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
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
     * Creates or updates a period, choosing among four paths by isAdding and by whether repeat
     * options were sent, and replies with CODSOBREAVISO, CODGRUPO and any batch errors.
     */
    public void saveCadastroSobreAviso(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        // Unlike the read methods, dates here arrive with their time in a single dd/MM/yyyy HH:mm
        // string, so a DTINICIO of day D at 22:00 keeps its hour in the Timestamp.
        SimpleDateFormat sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        boolean repete = false;
        JsonArray erros = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            Boolean isAdding = JsonUtils.getBoolean(requestBody, "isAdding");
            JsonObject sobreAviso = JsonUtils.getJsonObject(requestBody, "sobreAviso");
            String OPCAOLOTE = JsonUtils.getString(requestBody, "OPCAOLOTE");

            BigDecimal CODSOBREAVISO = JsonUtils.getBigDecimal(sobreAviso, "CODSOBREAVISO");
            Timestamp DTINICIO = new Timestamp(sdfTime.parse(JsonUtils.getString(sobreAviso, "DTINICIO")).getTime());
            Timestamp DTFIM = new Timestamp(sdfTime.parse(JsonUtils.getString(sobreAviso, "DTFIM")).getTime());
            String OBSERVACAO = JsonUtils.getString(sobreAviso, "OBSERVACAO");
            JsonObject OPCOESREPETE = JsonUtils.getJsonObject(sobreAviso, "OPCOESREPETE");
            BigDecimal CODGRUPO = null;

            // Any OPCOESREPETE that is neither null nor JSON null makes this a batch save; a new
            // group row is inserted first, and only when adding, so its CODGRUPO exists before the
            // batch insert below refers to it.
            if (OPCOESREPETE != null && !OPCOESREPETE.isJsonNull()) {
                repete = true;
                if (isAdding)
                    CODGRUPO = HorasSobreAvisoUtils.insertGrupoSobreAviso(jdbc, OPCOESREPETE);
            }

            if (repete) {
                if (isAdding) {
                    // Adding a repeating period hands the newly generated group code to
                    // lancaSobreAvisoLote; no CODSOBREAVISO is generated on this path, so the
                    // reply echoes the value from the request.
                    HorasSobreAvisoUtils.lancaSobreAvisoLote(jdbc, DTINICIO, DTFIM, OBSERVACAO, OPCOESREPETE, CODGRUPO);
                } else {
                    // When editing, the group code comes from the options the client sent back
                    // rather than from a new insert, and OPCAOLOTE is passed unchanged to
                    // updateSobreAvisoLote, whose error array is the only source of erros.
                    CODGRUPO = JsonUtils.getBigDecimal(OPCOESREPETE, "CODGRUPO");
                    erros = HorasSobreAvisoUtils.updateSobreAvisoLote(jdbc, CODSOBREAVISO, DTINICIO, DTFIM, OBSERVACAO, CODGRUPO, OPCAOLOTE);
                }
            } else {
                if (isAdding) {
                    // A single new period gets its key from FolhaUtils.getNewId on
                    // TFPSBA.CODSOBREAVISO before the insert, and that key is returned to the
                    // client; the null last argument leaves the period outside any group.
                    CODSOBREAVISO = FolhaUtils.getNewId(jdbc, "TFPSBA", "CODSOBREAVISO");
                    HorasSobreAvisoUtils.insertSobreAviso(jdbc, CODSOBREAVISO, DTINICIO, DTFIM, OBSERVACAO, null);
                } else {
                    // Editing a single period updates it in place, again passing null as the
                    // group.
                    HorasSobreAvisoUtils.updateSobreAviso(jdbc, CODSOBREAVISO, DTINICIO, DTFIM, OBSERVACAO, null);
                }
            }

            result = FolhaReturnObject.createSuccessReturnObject();
            // erros stays null on every path except a batch update, and JsonObject.add stores a
            // null value as JSON null.
            result.addProperty("CODSOBREAVISO", CODSOBREAVISO);
            result.addProperty("CODGRUPO", CODGRUPO);
            result.add("erros", erros);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao salvar cadastro de sobre aviso.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Deletes one period, or hands the group to deletaLoteSobreAviso when the request names a
     * CODGRUPO.
     */
    public void deleteCadastroSobreAviso(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        JsonArray erros = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODSOBREAVISO = JsonUtils.getBigDecimal(requestBody, "CODSOBREAVISO");
            BigDecimal CODGRUPO = JsonUtils.getBigDecimal(requestBody, "CODGRUPO");
            // The batch option is read from the same OPCAOLOTE key the other batch paths use and
            // is passed through unchanged.
            String OPCAODELETE = JsonUtils.getString(requestBody, "OPCAOLOTE");

            // The presence of CODGRUPO alone picks the batch path; a single delete produces no
            // error array, so erros stays null in that case.
            if (CODGRUPO != null) {
                erros = HorasSobreAvisoUtils.deletaLoteSobreAviso(jdbc, CODSOBREAVISO, CODGRUPO, OPCAODELETE);
            } else {
                HorasSobreAvisoUtils.deletaSobreAviso(jdbc, CODSOBREAVISO);
            }

            result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao deletar cadastro de sobre aviso.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Lists the employees linked to one period, joined to TFPFUN for their names, under
     * selectedFuncionarios.
     */
    public void getFuncionariosSobreAviso(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        JsonArray funcs = new JsonArray();
        JsonObject func = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODSOBREAVISO = JsonUtils.getBigDecimal(requestBody, "CODSOBREAVISO");
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            // The provider is built from the client's jsonInfo and the database flavour, wraps the
            // statement as a sub-select, and is also passed to the reply; it is built even when no
            // query runs.
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder stringBuilder = new StringBuilder();

            // Without a CODSOBREAVISO no query runs, and the reply holds an empty array.
            if (CODSOBREAVISO != null) {
                stringBuilder.append("SELECT SBAF.CODEMP, SBAF.CODFUNC, FUN.NOMEFUNC FROM TFPSBAF SBAF ");
                // The inner join drops any TFPSBAF row whose CODEMP and CODFUNC pair matches no
                // TFPFUN employee.
                stringBuilder.append("INNER JOIN TFPFUN FUN ON FUN.CODEMP = SBAF.CODEMP AND FUN.CODFUNC = SBAF.CODFUNC WHERE SBAF.CODSOBREAVISO = :CODSOBREAVISO");

                // Both the parameter and the statement are handed to the provider before
                // getNativeSql produces the NativeSql that runs.
                sqlProvider.setNamedParameter("CODSOBREAVISO", CODSOBREAVISO);

                sqlProvider.setSqlStatement(stringBuilder.toString());
                sql = sqlProvider.getNativeSql(jdbc);

                res = sql.executeQuery();

                while (res.next()) {
                    func = new JsonObject();
                    func.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                    func.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                    func.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                    funcs.add(func);
                }
            }

            result = FolhaReturnObject.createSuccessReturnObject("selectedFuncionarios", funcs, sqlProvider);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar funcionários de sobre aviso.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            // The provider is released last, after the reply that was given it has been set.
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
            }
        }
    }

    /**
     * Lists employees of active companies (TFPEMP.ATIVO = S) with their company, department, job
     * and union plus a PONTOFECHADO flag; with SEREPETE N it keeps only employees free to take the
     * period from DTINICIO to DTFIM.
     */
    public void getFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        FolhaSqlProvider sqlProvider = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject funcionarios = new JsonObject();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdfTime = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();

            // All four stamps use dd/MM/yyyy HH:mm; DTINICIO and DTFIM bound the new period, while
            // DTINICIO2 and DTFIM2 are only compared for equality with the ends of existing
            // periods in the daily-limit test below.
            Timestamp DTINICIO = new Timestamp(sdfTime.parse(JsonUtils.getString(requestBody, "DTINICIO")).getTime());
            Timestamp DTFIM = new Timestamp(sdfTime.parse(JsonUtils.getString(requestBody, "DTFIM")).getTime());

            Timestamp DTINICIO2 = new Timestamp(sdfTime.parse(JsonUtils.getString(requestBody, "DTINICIO2")).getTime());
            Timestamp DTFIM2 = new Timestamp(sdfTime.parse(JsonUtils.getString(requestBody, "DTFIM2")).getTime());

            // MINUTOS is added to the minutes of those adjoining periods, so it counts toward the
            // 1440-minute limit together with them.
            BigDecimal MINUTOS = JsonUtils.getBigDecimal(requestBody, "MINUTOS");

            // INICIODIA and FIMDIA are derived from DTINICIO and DTFIM through TimeUtils and bound
            // the TFPPONFECHAMENTO.DTMOV range checked for closed records.
            Timestamp INICIODIA = new Timestamp(TimeUtils.getDayStart(DTINICIO.getTime()));
            Timestamp FIMDIA = new Timestamp(TimeUtils.getDayEnd(DTFIM.getTime()));

            String SEREPETE = JsonUtils.getString(requestBody, "SEREPETE");

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder stringBuilder = new StringBuilder();

            stringBuilder.append("SELECT ");
            stringBuilder.append("FUN.CODFUNC, ");
            stringBuilder.append("FUN.NOMEFUNC, ");
            stringBuilder.append("FUN.CODCATEGESOCIAL, ");
            stringBuilder.append("FUN.CODEMP, ");
            stringBuilder.append("EMP.NOMEFANTASIA, ");
            stringBuilder.append("FUN.CODDEP, ");
            stringBuilder.append("FUN.CODCARGO, ");
            stringBuilder.append("FUN.VINCULO, ");
            stringBuilder.append("FUN.CODSIND, ");
            stringBuilder.append("FUN.DTADM, ");
            stringBuilder.append("FUN.DTDEM, ");
            stringBuilder.append("DEP.DESCRDEP, ");
            stringBuilder.append("CAR.DESCRCARGO, ");
            stringBuilder.append("SIN.NOMESIND, ");
            stringBuilder.append("FUN.SEXO, ");
            stringBuilder.append("FUN.TIPSAL, ");
            stringBuilder.append("FUN.CODFUNCAO, ");
            // PONTOFECHADO is S when at least one TFPPONFECHAMENTO row for the employee has
            // FECHADO = S and DTMOV between INICIODIA and FIMDIA, otherwise N.
            stringBuilder.append("(CASE WHEN (SELECT COUNT(*) FROM TFPPONFECHAMENTO PON WHERE PON.DTMOV >= :INICIODIA AND PON.DTMOV <= :FIMDIA ");
            stringBuilder.append("AND PON.FECHADO = 'S' AND PON.CODEMP = FUN.CODEMP AND PON.CODFUNC = FUN.CODFUNC) > 0 THEN 'S' ELSE 'N' END) AS PONTOFECHADO ");
            stringBuilder.append("FROM TFPFUN FUN ");
            // TSIEMP and TFPEMP are inner joins, so an employee lacking a row in either is
            // dropped; department, job and union are left joins and may come back null.
            stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
            stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
            stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
            stringBuilder.append("LEFT JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND ");
            stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
            stringBuilder.append("WHERE E.ATIVO = 'S' ");

            // Only SEREPETE N adds the three availability filters; any other value, null included,
            // returns every employee of an active company, and the flag alone shows closed
            // records.
            if ("N".equals(SEREPETE)) {
                if (jdbc.isOracle()) {
                    // Both branches sum existing lengths in minutes: an Oracle date difference is
                    // a number of days, so multiplying by 1440 gives minutes (a 6-hour period is
                    // 0.25 × 1440 = 360), while DATEDIFF(minute, ...) counts minutes directly.
                    stringBuilder.append("AND (SELECT nullvalue(SUM((DTFIM - DTINICIO) * 1440), 0) + :MINUTOS AS MINUTOS ");
                } else {
                    stringBuilder.append("AND (SELECT nullvalue(SUM(DATEDIFF(minute,DTINICIO,DTFIM)), 0) + :MINUTOS AS MINUTOS ");
                }
                stringBuilder.append("FROM TFPSBA WHERE ");
                stringBuilder.append("CODSOBREAVISO IN (SELECT CODSOBREAVISO FROM TFPSBAF WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC ) ");
                // The limit covers the new period plus the employee's periods that end exactly at
                // DTINICIO2 or start exactly at DTFIM2: with 600 such minutes and MINUTOS of 900,
                // the total of 1500 exceeds 1440, the minutes in 24 hours, and the employee is
                // excluded.
                stringBuilder.append("AND (DTFIM = :DTINICIO2 OR DTINICIO = :DTFIM2)) <= 1440 ");

                //Verifica se o mesmo funcionário já tem uma escala de sobre aviso no mesmo periodo
                stringBuilder.append("AND NOT EXISTS (SELECT 1 FROM TFPSBA SBA WHERE SBA.CODSOBREAVISO IN (SELECT CODSOBREAVISO FROM TFPSBAF WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) ");
                // This NOT EXISTS drops employees already linked to a period that meets the new
                // one; touching ends count as a clash, because every comparison is inclusive.
                stringBuilder.append("AND ((SBA.DTFIM >= :DTINICIO AND SBA.DTFIM <= :DTFIM) OR ");
                stringBuilder.append("(SBA.DTINICIO >= :DTINICIO AND SBA.DTINICIO <= :DTFIM) OR ");
                stringBuilder.append("(:DTINICIO >= SBA.DTINICIO AND :DTINICIO <= SBA.DTFIM) OR ");
                // The four OR conditions together match any overlap between an existing period and
                // [DTINICIO, DTFIM], including one period fully inside the other. "NOT EXISTS"
                // holds only when no row matches.
                stringBuilder.append("(:DTFIM >= SBA.DTINICIO AND :DTFIM <= SBA.DTFIM))) ");

                //NÃO PODE TER PONTO FECHADO
                stringBuilder.append("AND NOT EXISTS (SELECT 1 FROM TFPPONFECHAMENTO PON WHERE PON.DTMOV >= :INICIODIA AND PON.DTMOV <= :FIMDIA ");
                // The last filter drops employees with a closed record in the day range, so with
                // SEREPETE N every returned row has PONTOFECHADO N.
                stringBuilder.append("AND PON.FECHADO = 'S' AND PON.CODEMP = FUN.CODEMP AND PON.CODFUNC = FUN.CODFUNC)");
            }

            sqlProvider.setSqlStatement(stringBuilder.toString());

            sqlProvider.setNamedParameter("DTINICIO", DTINICIO);
            sqlProvider.setNamedParameter("DTFIM", DTFIM);
            sqlProvider.setNamedParameter("DTINICIO2", DTINICIO2);
            sqlProvider.setNamedParameter("DTFIM2", DTFIM2);
            sqlProvider.setNamedParameter("MINUTOS", MINUTOS);

            sqlProvider.setNamedParameter("INICIODIA", INICIODIA);
            sqlProvider.setNamedParameter("FIMDIA", FIMDIA);

            sql = sqlProvider.getNativeSql(jdbc);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                // CODFUNC, CODEMP and CODDEP are read and sent as strings, while the other codes
                // go out as numbers.
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                resultJson.addProperty("CODCATEGESOCIAL", res.getBigDecimal("CODCATEGESOCIAL"));
                resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                resultJson.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
                resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
                // DTADM is sent as a day in dd/MM/yyyy without its time.
                resultJson.addProperty("DTADM", sdf.format(res.getTimestamp("DTADM")));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("NOMESIND", res.getString("NOMESIND"));
                resultJson.addProperty("PONTOFECHADO", res.getString("PONTOFECHADO"));

                result.add(resultJson);
            }

            // The reply keeps the list under funcionarios and is also given the provider.
            funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
        } catch (Exception e) {
            funcionarios = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar funcionários de sobre aviso.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(funcionarios);
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
            }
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
     * Links the employees in funcionariosSelecionados to a period, or, when CODGRUPO is sent, goes
     * through addFuncsEmLote with the group and OPCAOLOTE; the helper's error array becomes the
     * reply.
     */
    public void addFuncs(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        JsonArray erros = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODSOBREAVISO = JsonUtils.getBigDecimal(requestBody, "CODSOBREAVISO");
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionariosSelecionados");
            String OPCAOLOTE = JsonUtils.getString(requestBody, "OPCAOLOTE");
            BigDecimal CODGRUPO = JsonUtils.getBigDecimal(requestBody, "CODGRUPO");

            // Only a non-null CODGRUPO selects the batch helper; OPCAOLOTE is read but not used on
            // the single path.
            if (CODGRUPO != null) {
                erros = HorasSobreAvisoUtils.addFuncsEmLote(jdbc, CODSOBREAVISO, CODGRUPO, OPCAOLOTE, funcionarios);
            } else {
                erros = HorasSobreAvisoUtils.addFuncs(jdbc, CODSOBREAVISO, funcionarios);
            }

            result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao incluir funcionários ao sobre aviso.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Unlinks the selected employees from a period, choosing the batch helper on CODGRUPO in the
     * same way addFuncs does.
     */
    public void deleteFuncs(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        NativeSql sql = null;
        // errosExclusao starts as an empty array, but the return value of either helper replaces
        // it before the reply is built.
        JsonArray errosExclusao = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODSOBREAVISO = JsonUtils.getBigDecimal(requestBody, "CODSOBREAVISO");
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionariosSelecionados");
            BigDecimal CODGRUPO = JsonUtils.getBigDecimal(requestBody, "CODGRUPO");
            String OPCAOLOTE = JsonUtils.getString(requestBody, "OPCAOLOTE");

            if (CODGRUPO != null) {
                errosExclusao = HorasSobreAvisoUtils.deleteFuncsEmLote(jdbc, CODSOBREAVISO, CODGRUPO, OPCAOLOTE, funcionarios);
            } else {
                errosExclusao = HorasSobreAvisoUtils.deleteFuncs(jdbc, CODSOBREAVISO, funcionarios);
            }

            result = FolhaReturnObject.createSuccessReturnObject("erros", errosExclusao);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao remover funcionários do sobre aviso.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }
}
