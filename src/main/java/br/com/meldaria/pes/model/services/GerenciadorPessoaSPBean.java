/*
 * Exposes JSON endpoints for employee, leader and request data. The methods taking a
 * ServiceContext read the request body, open a JapeSession and JDBC wrapper, run queries against
 * payroll and user tables, and write one JSON object back in their finally block. The other
 * methods build JsonObject or JsonArray fragments from ResultSets and rethrow failures. The
 * endpoints turn those failures into an error object from FolhaReturnObject and mostly flag
 * rollback. Leader and subordinate lookups read the ReportaParaHierarquia singleton tree, which
 * several endpoints rebuild first. The thread-local codHistList carries a code list from the
 * FPCODHISREA parameter into the SQL those lookups assemble, so it must be set before they run.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.LiderLideradoException;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.CargoSalarioHelper;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.GestaoPresencaHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

/**
 * Apart from the thread-local codHistList the bean keeps no fields of its own; request data
 * travels through parameters and locals, and the context used to flag rollback is inherited rather
 * than declared here.
 */
public class GerenciadorPessoaSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    private static final ThreadLocal<String> codHistList = ThreadLocal.withInitial(() -> "");

    /**
     * Endpoint for a person's history of job and salary events: it reads CODEMP and CODFUNC from
     * the body and returns the helper's result under the key data. The work is done by
     * CargoSalarioHelper, not by the overload of the same name in this class.
     */
    public void getHistCargoSalario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // Called on the wrapper right after obtaining it and before any query, as in every
            // endpoint of this class.
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

            result = FolhaReturnObject.createSuccessReturnObject("data", CargoSalarioHelper.getHistCargoSalario(jdbc, codEmp, codFunc));
        } catch (Exception e) {
            // On any failure the response becomes an error object carrying the message and the
            // exception instead of data; rollback is flagged only when a context is present.
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as notificações não lidas deste funcionário.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            // Runs on success and failure alike, so the client always receives either the success
            // object or the error object from the catch; the session handle is closed after the
            // response is set.
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Answers whether the company of CODEMP has time punches: the value from
     * PortalRhMaisHelper.getEmpresaPonto is returned unchanged under the key jespon.
     */
    public void temPonto(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");

            String jespon = PortalRhMaisHelper.getEmpresaPonto(codEmp);
            result = FolhaReturnObject.createSuccessReturnObject("jespon", jespon);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar se a empresa do usuário possui ou não batida de ponto", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the job and salary history of a person across every employee record that shares the
     * CPF of the given CODEMP/CODFUNC, plus the current salary and job. The result has two keys:
     * historico, an object keyed by dd/MM/yyyy start date whose entries hold a list of events, and
     * atual, taken from getInforCargoSalarioAt.
     */
    public JsonObject getHistCargoSalario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            // Both parameters come from TSIPAR. getValueFromParameter throws when a key has no
            // row, so null here means the row exists but its TEXTO or INTEIRO column is empty.
            String codList = (String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO");
            BigDecimal codCarg = (BigDecimal) getValueFromParameter(jdbc, "FPHISTLOTACAO", "INTEIRO");
            // At least one parameter must give a value, because the result is used as a SQL IN
            // list. Example: TEXTO '3,7' and INTEIRO 12 give '3,7,12'; TEXTO null and INTEIRO 12
            // give '12'; TEXTO '3,7' and INTEIRO null keep '3,7'; both null raise PES_E00906.
            if (codList == null && codCarg == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00906", new Exception("Os parâmetros FPCODHISREA ou FPHISTLOTACAO devem estar preenchidos"));
            } else if (codList == null) {
                codList = "";
            }
            // The comma is added only when the list already has content, so an empty TEXTO does
            // not produce a leading comma.
            if (codCarg != null)
                codList = codList + (codList.equals("") ? "" : ",") + codCarg;

            sql = new NativeSql(jdbc);
            // The two branches differ only in string concatenation: the Oracle form joins CODEMP
            // and CODFUNC with ||, while the other casts both to VARCHAR(20) and uses ++. Either
            // way, the composite 'emp:func' key lets one IN test match every record of the CPF
            // found by the inner subselect.
            if (jdbc.isOracle()) {
                sql.appendSql("  SELECT *");
                sql.appendSql("    FROM TFPOCO");
                // codList is concatenated into the IN clause, so it must already be a comma list
                // of numeric codes; only CODEMP and CODFUNC are bound as named parameters.
                sql.appendSql("   WHERE     CODHISTOCOR IN (" + codList + ") ");
                sql.appendSql("         AND CODEMP || ':' || CODFUNC IN");
                sql.appendSql("                (SELECT FUN.CODEMP || ':' || CODFUNC");
                sql.appendSql("                   FROM TFPFUN FUN");
                sql.appendSql("                  WHERE CPF = (SELECT FND.CPF");
                sql.appendSql("                                 FROM TFPFUN FND");
                sql.appendSql("                                WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");
                // Newest events come first. The grouping below keeps this order because Gson's
                // JsonObject preserves insertion order, so the first date added is the most
                // recent.
                sql.appendSql("ORDER BY DTINICOCOR DESC");
            } else {
                sql.appendSql("  SELECT *");
                sql.appendSql("    FROM TFPOCO");
                sql.appendSql("   WHERE     CODHISTOCOR IN (" + codList + ") ");
                sql.appendSql("         AND CAST(CODEMP AS VARCHAR(20)) ++ ':' ++ CAST(CODFUNC AS VARCHAR(20)) IN");
                sql.appendSql("                (SELECT CAST(FUN.CODEMP AS VARCHAR(20)) ++ ':' ++ CAST(CODFUNC AS VARCHAR(20))");
                sql.appendSql("                   FROM TFPFUN FUN");
                sql.appendSql("                  WHERE CPF = (SELECT FND.CPF");
                sql.appendSql("                                 FROM TFPFUN FND");
                sql.appendSql("                                WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");
                sql.appendSql("ORDER BY DTINICOCOR DESC");
            }
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            // Descriptions for all codes are fetched once up front and keyed by code, instead of
            // being looked up per row. A code with no TFPHIS row leaves oco as JSON null.
            JsonObject ocorrencias = getDescHistorico(jdbc, codList);
            JsonObject historico = new JsonObject();

            res = sql.executeQuery();
            while (res.next()) {
                String data = TimeUtils.formataDDMMYYYY(res.getDate("DTINICOCOR"));
                // Rows sharing a formatted start date are collected into one entry: the first row
                // for a date creates {data, list}, and later rows only append to list.
                if (!historico.has(data)) {
                    JsonObject info = new JsonObject();
                    info.addProperty("data", data);
                    info.add("list", new JsonArray());
                    historico.add(data, info);
                }

                JsonObject json = new JsonObject();
                BigDecimal codOco = res.getBigDecimal("CODHISTOCOR");
                json.addProperty("CODHISTOCOR", codOco);
                json.add("oco", ocorrencias.getAsJsonObject(codOco.toString()));
                // trim() is applied to DESCROCOR before it is stored, so surrounding spaces in the
                // column do not reach the client.
                json.addProperty("DESCROCOR", res.getString("DESCROCOR").trim());
                json.addProperty("NUOCOR", res.getBigDecimal("NUOCOR"));
                // ehCargo marks events whose code equals the single FPHISTLOTACAO code; it is
                // false for every row when that parameter is empty.
                json.addProperty("ehCargo", codCarg == null ? false : codCarg.equals(codOco));

                historico.getAsJsonObject(data).getAsJsonArray("list").add(json);
            }

            JsonObject result = new JsonObject();
            result.add("historico", historico);
            result.add("atual", getInforCargoSalarioAt(jdbc, codEmp, codFunc));

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Resources are released in finally whether the query succeeded or threw. The same
            // release order, NativeSql first and then the ResultSet, repeats in most query methods
            // of this class.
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
     * Maps each code of the list to its TFPHIS description, with first letters capitalised by
     * AnalyticUtils, and to a REAJSALSIND boolean that is true only for the value S. codList goes
     * into the IN clause as-is, so it must already be a valid comma-separated list.
     */
    public JsonObject getDescHistorico(JdbcWrapper jdbc, String codList) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPHIS WHERE CODHISTOCOR IN (" + codList + ")");

            res = sql.executeQuery();
            JsonObject result = new JsonObject();
            while (res.next()) {
                JsonObject json = new JsonObject();
                String codHistOcor = res.getString("CODHISTOCOR");
                boolean reajust = "S".equals(res.getString("REAJSALSIND"));

                json.addProperty("DESCRHISTOCOR", AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));
                json.addProperty("REAJSALSIND", reajust);
                result.add(codHistOcor, json);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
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
     * Reads the employee's current base salary and job description through the inner join with
     * TFPCAR. An employee whose CODCARGO has no TFPCAR row is reported the same way as a missing
     * employee, with error PES_E00907.
     */
    public JsonObject getInforCargoSalarioAt(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FUN.SALBASE, CAR.DESCRCARGO FROM TFPFUN FUN ");
            sql.appendSql("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
            sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();
            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00907", new Exception("Nenhum funcionário encontrado"));

            JsonObject json = new JsonObject();
            json.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
            json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));

            return json;
        } catch (Exception e) {
            e.printStackTrace();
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
     * Reads one system parameter row from TSIPAR and returns its TEXTO column as a String or its
     * INTEIRO column as a BigDecimal; callers cast the Object result to match. Any other field
     * name returns null. A missing row raises PES_E00908, so callers see null only when the column
     * itself is empty.
     */
    public static Object getValueFromParameter(JdbcWrapper jdbc, String parameter, String field) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            // CHAVE is compared with LIKE, so a % or _ inside the key acts as a wildcard, and only
            // the first matching row is read.
            sql.appendSql("SELECT * FROM TSIPAR WHERE CHAVE LIKE '" + parameter + "'");

            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00908", new Exception("O parâmetro '" + parameter + "' não foi configurado"));

            if (field.equals("TEXTO")) {
                return res.getString("TEXTO");
            } else if (field.equals("INTEIRO")) {
                return res.getBigDecimal("INTEIRO");
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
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
     * Narrows a comma-separated list to the codes whose TFPHIS row has REAJSALSIND = 'N' and
     * returns them comma-joined in query order. Example: input '3,7,12' where only 7 and 12 carry
     * N gives '7,12'. If none match, the result is an empty string.
     */
    public static String getCodHistNaoSindical(JdbcWrapper jdbc, String codHistList) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODHISTOCOR FROM TFPHIS WHERE CODHISTOCOR IN (" + codHistList + ") AND REAJSALSIND = 'N'");

            res = sql.executeQuery();

            String resultado = "";
            // setaVirgula is false only before the first row, so the first code is written bare
            // and every later one is prefixed with a comma.
            Boolean setaVirgula = false;

            while (res.next()) {
                if (!setaVirgula) {
                    resultado = res.getString("CODHISTOCOR");
                    setaVirgula = true;
                } else
                    resultado = resultado + "," + res.getString("CODHISTOCOR");
            }
            return resultado;
        } catch (Exception e) {
            e.printStackTrace();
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
     * Endpoint returning the unread notifications that the logged-in user holds about one
     * employee. The user id comes from the authentication context rather than from the request
     * body, and all three keys are bound as strings.
     */
    public void getNotificacoesFuncSelecionado(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codUsuLider = AuthenticationInfo.getCurrent().getUserID().toString();
            String codEmp = JsonUtils.getString(requestBody, "CODEMP");
            String codFunc = JsonUtils.getString(requestBody, "CODFUNC");

            result = FolhaReturnObject.createSuccessReturnObject("NOTIFICACOES",
                    getListaNotificacoes(jdbc, codUsuLider, codEmp, codFunc));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as notificações não lidas deste funcionário.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists notifications for one user, company and employee where DHALTER is null, in ascending
     * ID order, with DHINC formatted as date and time. OP_LANCADOR is stored as JSON text and
     * parsed into a nested object when present. Text that is not a JSON object makes
     * getAsJsonObject throw, which fails the whole list.
     */
    private JsonArray getListaNotificacoes(JdbcWrapper jdbc, String codUsu, String codEmp, String codFunc) throws Exception {
        JsonArray result = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPNOTIFIC WHERE CODUSU = :CODUSU AND CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND DHALTER IS NULL ORDER BY ID");
            sql.setNamedParameter("CODUSU", codUsu);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                json.addProperty("DHINC", TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp("DHINC")));
                json.addProperty("ID", res.getInt("ID"));
                json.addProperty("TITULO", res.getString("TITLE"));
                json.addProperty("CONTEUDO", res.getString("CONTEUDO"));
                json.addProperty("RESOURCEID", res.getString("RESOURCEID"));
                String opl = res.getString("OP_LANCADOR");
                if (opl != null) {
                    JsonObject lanc = new JsonParser().parse(res.getString("OP_LANCADOR")).getAsJsonObject();
                    json.add("OP_LANCADOR", lanc);
                }
                result.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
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

        return result;
    }

    /**
     * Endpoint for an employee's request timeline. jsonInfo is forwarded to the SQL provider, and
     * the logged-in user id is used to compute canTakeAction and the status text of each request.
     */
    public void getTimelineRequisicaoFuncSelecionado(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            JsonObject jsonInfo = JsonUtils.getJsonObject(requestBody, "jsonInfo");

            result = getFuncTimeline(jdbc, codEmp, codFunc, jsonInfo, AuthenticationInfo.getCurrent().getUserID());
        } catch (Exception e) {
            result = FolhaReturnObject
                    .createExceptionReturnObject("#Não foi possível# carregar as requisições deste funcionário.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds the list of TFPREQ requests for one employee through a FolhaSqlProvider, which takes
     * the request's jsonInfo and the dialect and produces the final NativeSql. Each row gets the
     * common request fields plus a type-specific data object from one of the private loaders
     * below. The provider is also passed to the success object and is released in finally.
     */
    public static JsonObject getFuncTimeline(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject jsonInfo,
            BigDecimal codUsu) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray result = new JsonArray();
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
                .setOracle(jdbc.isOracle()).build();
        RequestHelper helper = new RequestHelper(jdbc);

        try {
            StringBuilder query = new StringBuilder();
            // ANEXOS is a correlated count of TFPANX rows for the request, so attachment totals
            // arrive with the request rows without a separate query.
            query.append("SELECT (SELECT COUNT(*) AS TOTAL FROM TFPANX WHERE REQID=REQ.ID) AS ANEXOS, REQ.* ");
            query.append("FROM TFPREQ REQ WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC");

            sqlProvider.setSqlStatement(query.toString());
            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sqlProvider.setNamedParameter("CODFUNC", codFunc);
            // Highest PRIORIDADE comes first, and ties are ordered by creation date.
            sqlProvider.setOrderCondition("PRIORIDADE DESC, DTCRIACAO");

            sql = sqlProvider.getNativeSql(jdbc);

            res = sql.executeQuery();
            while (res.next()) {
                JsonObject json = new JsonObject();
                BigDecimal reqID = res.getBigDecimal("ID");
                BigDecimal origId = res.getBigDecimal("ORIGEMID");

                // ORIGEMTIPO decides both the TIPO label and which loader fills data. ORIGEMID is
                // the key of the type-specific row that the loader reads.
                ProcessoManager.RequestType reqType = ProcessoManager.RequestType.parse(res.getString("ORIGEMTIPO"));
                boolean canTakeAction = helper.canTakeAction(reqID, codUsu);
                String statusText = new RequestHelper(jdbc).getRequestStatusText(reqID, codUsu);

                json.addProperty("CODEMP", codEmp);
                json.addProperty("CODFUNC", codFunc);
                json.addProperty("TIPO", reqType.toString());
                json.addProperty("OBSERVACAO", res.getString("OBSERVACAO"));
                json.addProperty("ID", reqID);
                json.addProperty("ORIGEMID", origId);
                json.addProperty("ANEXOS", res.getInt("ANEXOS"));
                json.addProperty("PRIORIDADE", res.getInt("PRIORIDADE"));
                json.addProperty("STATUS", statusText);
                json.addProperty("STATUSID", res.getInt("STATUS"));
                json.addProperty("DTLIMITE", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTLIMITE")));
                json.addProperty("DTCRIACAO", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTCRIACAO")));
                json.addProperty("IMPACTO", res.getInt("IMPACTO"));
                json.addProperty("canTakeAction", canTakeAction);

                // At most one of these conditions holds for a given reqType, and types not listed
                // leave data absent. If the chosen loader throws, for example because its detail
                // row was not found, continue skips the request entirely. The request is then
                // missing from REQUISICOES rather than shown without data.
                try {
                    if (reqType == ProcessoManager.RequestType.AjustePonto)
                        json.add("data", getAjustoPonto(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.Ferias)
                        json.add("data", getFerias(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.Afastamento)
                        json.add("data", getAfastamento(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.DadosCadastrais)
                        json.add("data", getDadosCadastrais(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.Beneficio)
                        json.add("data", getBeneficio(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.ExclusaoBenefico)
                        json.add("data", getExclusaoBenefico(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.Transferencia)
                        json.add("data", getTransferencia(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.CargoSalario)
                        json.add("data", getCargoSalario(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.Endereco)
                        json.add("data", getEndereco(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.Dependente)
                        json.add("data", getDependente(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.HorasExtras)
                        json.add("data", getHoraExtra(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.Rescisao)
                        json.add("data", getRescisao(origId, jdbc));
                    if (reqType == ProcessoManager.RequestType.AlteracaoTempCargaHoraria)
                        json.add("data", getAlteracaoTempCargaHoraria(origId, jdbc));

                } catch (Exception e) {
                    continue;
                }
                result.add(json);
            }

            // The provider is handed to the success object together with the array, and it is
            // released in finally only after that call.
            return FolhaReturnObject.createSuccessReturnObject("REQUISICOES", result, sqlProvider);
        } catch (Exception e) {
            e.printStackTrace();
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
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
                sqlProvider = null;
            }
        }
    }

    // funções para cada item
    private static JsonObject getAjustoPonto(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        // Loads the TFPAPO punch-adjustment row whose NUAJUSTE equals the request's ORIGEMID. A
        // missing row raises PES_E00909, which makes getFuncTimeline drop the request. DHAJUSTADA
        // is formatted with hours and minutes but no seconds.
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPAPO WHERE NUAJUSTE=:ID");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00909", new Exception("Erro ao encontrar ajuste de ponto"));

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            JsonObject json = new JsonObject();
            json.addProperty("DHAJUSTADA", sdf.format(res.getTimestamp("DHAJUSTADA")));
            json.addProperty("TIPO", res.getString("TIPO"));
            json.addProperty("CAMPOAJUSTADO", res.getString("CAMPOAJUSTADO"));

            return json;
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
     * Loads the vacation request row from TFPSFE by ID. Only PREVINICIO is formatted as a date;
     * the other columns, DTINIAQUI included, are returned as their raw getString text.
     */
    private static JsonObject getFerias(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPSFE WHERE ID=:ID");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00910", new Exception("Erro ao encontrar dados da requisição de férias"));

            JsonObject json = new JsonObject();
            json.addProperty("PREVINICIO", TimeUtils.formataDDMMYYYY(res.getDate("PREVINICIO")));
            json.addProperty("DIASSOLICITADOS", res.getString("DIASSOLICITADOS"));
            json.addProperty("DIASABONOPEC", res.getString("DIASABONOPEC"));
            json.addProperty("ADIANTADECTERC", res.getString("ADIANTADECTERC"));
            json.addProperty("NUSOLICIT", res.getString("NUSOLICIT"));
            json.addProperty("DTINIAQUI", res.getString("DTINIAQUI"));

            return json;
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
     * Loads the leave request from TFPREQAFAS. The end date and the expected return are mutually
     * exclusive in the output: DTFINALCOR is sent when set, and DTPREVRET only when DTFINALCOR is
     * null and DTPREVRET is set. A row with both gives just DTFINALCOR, and a row with neither
     * gives only DTINICOCOR and DESCRICAO.
     */
    private static JsonObject getAfastamento(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQAFAS WHERE ID=:ID");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00911", new Exception("Erro ao encontrar dados da requisição de afastamento"));

            JsonObject json = new JsonObject();
            json.addProperty("DTINICOCOR", TimeUtils.formataDDMMYYYY(res.getDate("DTINICOCOR")));
            if (res.getDate("DTFINALCOR") != null)
                json.addProperty("DTFINALCOR", TimeUtils.formataDDMMYYYY(res.getDate("DTFINALCOR")));
            if (res.getDate("DTFINALCOR") == null && res.getDate("DTPREVRET") != null)
                json.addProperty("DTPREVRET", TimeUtils.formataDDMMYYYY(res.getDate("DTPREVRET")));
            json.addProperty("DESCRICAO", res.getString("DESCRICAO"));

            return json;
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
     * Loads a registration-data change from TFPACD and turns the column name stored in CAMPO into
     * a display label, with ORG holding the old value and VALOR the new one. A CAMPO outside the
     * four handled names yields an object with only VALOR, as an empty string.
     */
    private static JsonObject getDadosCadastrais(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPACD WHERE ID=:ID");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00912", new Exception("Erro ao encontrar dados da requisição de afastamento"));

            String field = res.getString("CAMPO");
            String valor = "";
            JsonObject json = new JsonObject();
            if (field.equals("NOMEFUNC")) {
                json.addProperty("CAMPO", "Nome");

                json.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
                valor = AnalyticUtils.upperCaseFirsts(res.getString("VALOR"));
            } else if (field.equals("EMAIL")) {
                json.addProperty("CAMPO", "E-Mail");

                json.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
                // The new e-mail is lower-cased, while the old one goes through upperCaseFirsts
                // like the name fields.
                valor = res.getString("VALOR").toLowerCase();
            } else if (field.equals("ESTADOCIVIL")) {
                json.addProperty("CAMPO", "Estado Civil");

                // Marital status and schooling are stored as codes. The old value is read as an
                // int column, the new one is read as text and parsed with Integer.parseInt, and
                // both are turned into labels by PortalRhMaisHelper. A non-numeric VALOR throws
                // NumberFormatException, which drops the request from the timeline.
                int aux = res.getInt("VALORANTIGO");
                json.addProperty("ORG", PortalRhMaisHelper.getEstadoCivil(aux));
                aux = Integer.parseInt(res.getString("VALOR"));
                valor = PortalRhMaisHelper.getEstadoCivil(aux);
            } else if (field.equals("NIVESC")) {
                json.addProperty("CAMPO", "Escolaridade");

                int aux = res.getInt("VALORANTIGO");
                json.addProperty("ORG", PortalRhMaisHelper.getNivelEsc(aux));
                aux = Integer.parseInt(res.getString("VALOR"));
                valor = PortalRhMaisHelper.getNivelEsc(aux);
            }

            json.addProperty("VALOR", valor);

            return json;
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
     * Loads a benefit request with its type, benefit, payroll-event and company descriptions. All
     * joins are inner and the TFPREQ join requires ORIGEMTIPO 'B', so a missing related row in any
     * of those tables reports the request as not found with PES_E00913.
     */
    private static JsonObject getBeneficio(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT BEN.*, TBE.DESCRICAO AS TBE_DESC, TPB.DESCRICAO AS BEN_DESC, EVE.DESCREVENTO, EMP.NOMEFANTASIA, REQ.ORIGEMID, REQ.DTCRIACAO AS DTCRIACAO ");
            sql.appendSql("FROM TFPREQBEN BEN ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=BEN.ID ");
            sql.appendSql("INNER JOIN TFPTBE TBE ON TBE.CODTBE=BEN.CODTBE ");
            sql.appendSql("INNER JOIN TFPBEN TPB ON TPB.CODBEN=BEN.CODBEN ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO=TPB.CODEVENTO ");
            sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP=BEN.CODEMP ");
            sql.appendSql("WHERE REQ.ORIGEMTIPO='B' AND REQ.ORIGEMID=:ID ");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00913", new Exception("Erro ao encontrar dados da requisição de benefício"));

            JsonObject json = new JsonObject();
            json.addProperty("TBE_DESC", AnalyticUtils.upperCaseFirsts(res.getString("TBE_DESC")));
            json.addProperty("BEN_DESC", AnalyticUtils.upperCaseFirsts(res.getString("BEN_DESC")));
            json.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
            json.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
            json.addProperty("DTCRIACAO", TimeUtils.formataDDMMYYYY(res.getDate("DTCRIACAO")));

            return json;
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
     * Collects every benefit listed in a benefit-removal request, restricted to TFPREQ rows with
     * ORIGEMTIPO 'X', into data.beneficios. isNull stays true only when the loop never ran, which
     * turns an empty result into error PES_E00914 rather than an empty list.
     */
    private static JsonObject getExclusaoBenefico(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray beneficios = new JsonArray();
        JsonObject data = new JsonObject();

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT XBEN.*, BEN.DESCRICAO, EVE.DESCREVENTO FROM TFPEXBEN XBEN ");
            sql.appendSql("INNER JOIN TFPBEN BEN ON XBEN.CODBEN=BEN.CODBEN ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON BEN.CODEVENTO=EVE.CODEVENTO ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON XBEN.ID=REQ.ORIGEMID ");
            sql.appendSql("WHERE REQ.ORIGEMID=:ID ");
            sql.appendSql("AND REQ.ORIGEMTIPO = 'X'");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            boolean isNull = true;
            while (res.next()) {
                isNull = false;
                JsonObject json = new JsonObject();
                json.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                json.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
                json.addProperty("DESCREVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));
                beneficios.add(json);
            }

            if (isNull)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00914", new Exception("Erro ao encontrar dados da requisição de exclusão de benefício"));

            data.add("beneficios", beneficios);

            return data;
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
     * Loads a transfer request. The source company, destination company and destination department
     * names come from scalar subselects, so an unknown code gives a null name instead of losing
     * the row. DTADM is formatted dd/MM/yyyy.
     */
    private static JsonObject getTransferencia(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT (SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = TRANS.CODEMPDEST) AS EMPDEST, ");
            sql.appendSql("(SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = TRANS.CODEMP) AS EMP, ");
            sql.appendSql("(SELECT DESCRDEP FROM TFPDEP DEP WHERE DEP.CODDEP = TRANS.CODDEPDEST) AS DEP, ");
            sql.appendSql("TRANS.* ");
            sql.appendSql("FROM TFPREQTRANS TRANS ");
            sql.appendSql("WHERE ID=:ID");
            sql.setNamedParameter("ID", id);

            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00915", new Exception("Erro ao encontrar dados da requisição de transferência"));

            JsonObject json = new JsonObject();
            json.addProperty("EMPDEST", AnalyticUtils.upperCaseFirsts(res.getString("EMPDEST")));
            json.addProperty("EMP", AnalyticUtils.upperCaseFirsts(res.getString("EMP")));
            json.addProperty("DEP", AnalyticUtils.upperCaseFirsts(res.getString("DEP")));
            json.addProperty("DTADM", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));

            return json;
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
     * Loads a job and salary change request. It resolves both the new CARGO and the previous
     * CARGOANTIGO codes to descriptions through separate subselects on TFPCAR, and returns the new
     * and old salary side by side.
     */
    private static JsonObject getCargoSalario(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT (SELECT DESCRCARGO FROM TFPCAR CAR WHERE CAR.CODCARGO = ACS.CARGO) AS CARGO, ");
            sql.appendSql("(SELECT DESCRCARGO FROM TFPCAR CAR WHERE CAR.CODCARGO = ACS.CARGOANTIGO) AS CARGOANTIGO, ");
            sql.appendSql("ACS.* ");
            sql.appendSql("FROM TFPREQACS ACS ");
            sql.appendSql("WHERE ID=:ID");
            sql.setNamedParameter("ID", id);

            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00916", new Exception("Erro ao encontrar dados da requisição de Cargo e Salário"));

            JsonObject json = new JsonObject();
            json.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
            json.addProperty("CARGOANTIGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGOANTIGO")));
            json.addProperty("SALARIO", res.getBigDecimal("SALARIO"));
            json.addProperty("SALARIOANTIGO", res.getBigDecimal("SALARIOANTIGO"));

            return json;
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
     * Loads an address change from TFPAEN. The join to TFPREQ also requires matching CODEMP and
     * CODFUNC, so an address row whose employee differs from its request's employee is not found.
     * City, street and district names come from subselects and are capitalised, and their codes
     * are returned as text alongside them.
     */
    private static JsonObject getEndereco(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ENDREQ.NUMEND AS NUMERO, ");
            sql.appendSql("ENDREQ.CODEND, ");
            sql.appendSql("ENDREQ.COMPLEMENTO AS COMPLEMENTO, ");
            sql.appendSql("ENDREQ.CEP AS CEP, ");
            sql.appendSql("(SELECT CID2.CODCID FROM TSICID CID2 WHERE CID2.CODCID = ENDREQ.CODCID) AS CODCID, ");
            sql.appendSql("(SELECT CID.NOMECID FROM TSICID CID WHERE CID.CODCID = ENDREQ.CODCID) AS NOMECID, ");
            sql.appendSql("(SELECT ENDSIS.NOMEEND FROM TSIEND ENDSIS WHERE ENDSIS.CODEND = ENDREQ.CODEND ) AS LOGRADOURO, ");
            sql.appendSql("(SELECT BAI2.CODBAI FROM TSIBAI BAI2 WHERE BAI2.CODBAI = ENDREQ.CODBAI) AS CODBAI, ");
            sql.appendSql("(SELECT BAI.NOMEBAI FROM TSIBAI BAI WHERE BAI.CODBAI = ENDREQ.CODBAI) AS BAIRRO ");
            sql.appendSql("FROM TFPAEN ENDREQ ");
            sql.appendSql(
                    "JOIN TFPREQ REQ ON REQ.ORIGEMID = ENDREQ.ID AND REQ.CODEMP = ENDREQ.CODEMP AND REQ.CODFUNC = ENDREQ.CODFUNC ");
            sql.appendSql("WHERE ENDREQ.ID=:ID");
            sql.setNamedParameter("ID", id);

            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00917", new Exception("Erro ao encontrar dados da requisição de Endereço"));

            JsonObject json = new JsonObject();
            json.addProperty("LOGRADOURO", AnalyticUtils.upperCaseFirsts(res.getString("LOGRADOURO")));
            json.addProperty("NUMERO", res.getString("NUMERO"));
            json.addProperty("COMPLEMENTO", AnalyticUtils.upperCaseFirsts(res.getString("COMPLEMENTO")));
            json.addProperty("BAIRRO", AnalyticUtils.upperCaseFirsts(res.getString("BAIRRO")));
            json.addProperty("NOMECID", AnalyticUtils.upperCaseFirsts(res.getString("NOMECID")));
            json.addProperty("CEP", res.getString("CEP"));
            json.addProperty("CODEND", res.getString("CODEND"));
            json.addProperty("CODCID", res.getString("CODCID"));
            json.addProperty("CODBAI", res.getString("CODBAI"));

            return json;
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
     * Summarises the dependents of a request. Only the first row's NOME and GRAUPARENT are
     * returned, and LISTA_DPD_MAIOR_QUE_UM tells whether more rows exist. Trace: contador starts
     * at 1, the first row fills the fields and raises it to 2, and any later row sets the flag to
     * true. With no rows the object is empty, and unlike the other loaders no error is raised.
     */
    private static JsonObject getDependente(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject json = new JsonObject();
        boolean temMaisDependentes = false;
        int contador = 1;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NOME, ");
            sql.appendSql("GRAUPARENT ");
            sql.appendSql("FROM TFPREQDPD DPD ");
            sql.appendSql("WHERE ID=:ID");
            sql.setNamedParameter("ID", id);

            res = sql.executeQuery();

            while (res.next()) {
                if (contador > 1) {
                    temMaisDependentes = true;
                    json.addProperty("LISTA_DPD_MAIOR_QUE_UM", temMaisDependentes);
                } else {
                    json.addProperty("NOME", AnalyticUtils.upperCaseFirsts(res.getString("NOME")));
                    json.addProperty("GRAUPARENT", res.getString("GRAUPARENT"));
                    json.addProperty("LISTA_DPD_MAIOR_QUE_UM", temMaisDependentes);
                    contador++;
                    temMaisDependentes = false;
                }
            }

            return json;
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
     * Loads an overtime request. QTDMINUTOS is converted to an hour string by FolhaTimeUtils, and
     * DTHORAEXTRA is formatted dd/MM/yyyy.
     */
    private static JsonObject getHoraExtra(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQHORAEXTRA WHERE ID=:ID");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00919", new Exception("Erro ao encontrar dados da requisição de horas extras"));

            JsonObject json = new JsonObject();
            json.addProperty("DTHORAEXTRA", TimeUtils.formataDDMMYYYY(res.getDate("DTHORAEXTRA")));
            json.addProperty("HORAS", FolhaTimeUtils.converterMinutosEmHoras(res.getInt("QTDMINUTOS")));

            return json;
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
     * Loads a termination request and reduces it to a single TEMVAGA boolean.
     */
    private static JsonObject getRescisao(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQRESC WHERE ID=:ID");
            sql.setNamedParameter("ID", id);
            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00920", new Exception("Erro ao encontrar dados da requisição de horas extras"));

            JsonObject json = new JsonObject();
            // compareTo is used instead of equals so that 1 and 1.00 both count as true; any other
            // value, 0 included, gives false.
            boolean hasVaga = res.getBigDecimal("TEMVAGA").compareTo(BigDecimal.ONE) == 0;
            json.addProperty("TEMVAGA", hasVaga);

            return json;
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
     * Delegates the lookup to RequestHelper.getAlteracaoTempCargaHorariaGP and copies six of its
     * fields into a new object. Unlike the other loaders, this method has no not-found check of
     * its own.
     */
    private static JsonObject getAlteracaoTempCargaHoraria(BigDecimal id, JdbcWrapper jdbc) throws Exception {
        RequestHelper requestHelper = new RequestHelper(jdbc);
        JsonObject alteracaoTempCargaHoraria = requestHelper.getAlteracaoTempCargaHorariaGP(id);
        JsonObject json = new JsonObject();

        json.addProperty("TIPTROCA", JsonUtils.getBigDecimal(alteracaoTempCargaHoraria, "TIPTROCA"));
        json.addProperty("DTINI", JsonUtils.getString(alteracaoTempCargaHoraria, "DTINI"));
        json.addProperty("DTFIM", JsonUtils.getString(alteracaoTempCargaHoraria, "DTFIM"));
        json.addProperty("CODCARGAHOR", JsonUtils.getBigDecimal(alteracaoTempCargaHoraria, "CODCARGAHOR"));
        json.addProperty("OBSERVACAO", JsonUtils.getString(alteracaoTempCargaHoraria, "OBSERVACAO"));
        json.addProperty("CODUSU", JsonUtils.getBigDecimal(alteracaoTempCargaHoraria, "CODUSU"));

        return json;
    }

    /**
     * Endpoint returning the direct subordinates of the user given by CODUSU in the body, without
     * images. A CODUSU of 0 skips every lookup, and the response is then an empty JSON object
     * rather than a success envelope.
     */
    public void carregaLideradosImediatosPorUsuario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject funcionarios = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            // CODUSU is taken from the request body as an int, not from the authentication
            // context, and a missing key fails the call.
            Integer codUsu = requestBody.get("CODUSU").getAsInt();
            String filtroAdicional = JsonUtils.getString(requestBody, "filtroAdicionalLideradoImediato").trim();
            ArrayList<UsuarioNode> lideradosImediatos = null;
            // The code list is read and then narrowed by getCodHistNaoSindical to codes with
            // REAJSALSIND = 'N' before getLideradosPorUsuario runs. That method reads the
            // thread-local rather than taking the list as a parameter.
            codHistList.set((String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO"));
            if (codHistList.get() == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00921", new Exception("O parâmetro FPCODHISREA deve estar preenchido"));

            codHistList.set(getCodHistNaoSindical(jdbc, codHistList.get()));
            if (codUsu != 0) {
                // The hierarchy tree is rebuilt through this wrapper before the direct
                // subordinates are read from it.
                ReportaParaHierarquia.Singleton().carregaInfoEConstroiArvore(jdbc);
                lideradosImediatos = ReportaParaHierarquia.Singleton().getLideradosImediatosPorLider(codUsu);
                String codUsusImediatoList = getCodUsuAsString(lideradosImediatos);
                funcionarios = getLideradosPorUsuario(jdbc, jsonInfo, codUsu.toString(), codUsusImediatoList, filtroAdicional, false);
            }

        } catch (Exception e) {
            funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os liderados.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            // The response is written first, then the JDBC session and Jape session are closed and
            // the thread-local is cleared, whatever the outcome.
            ctx.setJsonResponse(funcionarios);
            jdbc.closeSession();
            JapeSession.close(hnd);
            codHistList.remove();
        }

    }

    /**
     * Endpoint returning one employee card under the key funcionario. Request keys are lower camel
     * case here (codEmp, codFunc), unlike the upper-case CODEMP of the history endpoints. On
     * failure no rollback is flagged.
     */
    public void getFuncionario(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            // codHistList must hold the narrowed list before the private getFuncionario runs,
            // because that method concatenates it into its DT_ULTIMO_AUMENTO subselect.
            codHistList.set((String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO"));
            if (codHistList.get() == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00922", new Exception("O parâmetro FPCODHISREA deve estar preenchido"));

            codHistList.set(getCodHistNaoSindical(jdbc, codHistList.get()));
            result = FolhaReturnObject.createSuccessReturnObject("funcionario", getFuncionario(jdbc, codEmp, codFunc));

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao trazer filtros", e);
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Endpoint behind the employee list of the logged-in user, with three outcomes. Users that
     * ProcessoManager.isDP accepts get the list from getTodosFuncionarios, other leaders get the
     * list from getLideradosPorLider, and everyone else gets empty LIDERADOS and LIDER arrays. DP
     * users count as leaders even without TCSRUS rows.
     */
    public void carregaFuncionarios(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject funcionarios = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            String filtroAdicional = JsonUtils.getString(requestBody, "filtroAdicional");
            Map<Integer, UsuarioNode> usuariosArvore = null;
            ArrayList<UsuarioNode> lideradosImediatos = new ArrayList<>();
            ArrayList<UsuarioNode> AllLiderados = new ArrayList<>();
            boolean funcEhDp = false;
            boolean usuarioEhLider = false;
            String codUsusImediatoList = "";
            String[] codUsusImediato = new String[0];
            String codUsusAllLideradosList = "";

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            funcEhDp = ProcessoManager.isDP(jdbc);
            usuarioEhLider = usuarioEhLider(jdbc, codUsu) || funcEhDp;
            codHistList.set((String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO"));

            if (codHistList.get() == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00923", new Exception("O parâmetro FPCODHISREA deve estar preenchido"));

            codHistList.set(getCodHistNaoSindical(jdbc, codHistList.get()));

            // The tree is built and read only for a non-zero user who is a leader; otherwise the
            // lists stay empty and codUsusImediato stays a zero-length array.
            if (!codUsu.equals(BigDecimal.ZERO) && usuarioEhLider) {
                ReportaParaHierarquia.Singleton().carregaInfoEConstroiArvore(jdbc);
                usuariosArvore = ReportaParaHierarquia.Singleton().getUsuariosArvore();
                lideradosImediatos = ReportaParaHierarquia.Singleton().getLideradosImediatosPorLider(codUsu.intValue());
                UsuarioNode usuarioNode = usuariosArvore.get(codUsu.intValue());
                // A leader absent from the tree contributes no subordinates instead of failing;
                // getAllLiderados fills AllLiderados in place.
                if (usuarioNode != null)
                    usuarioNode.getAllLiderados(AllLiderados);
                codUsusImediatoList = getCodUsuAsString(lideradosImediatos);
                // Splitting an empty string yields one empty element, so a leader with no direct
                // reports gets the array [""] here rather than a zero-length one.
                // getTodosFuncionarios and getLideradosPorLider both treat that array as
                // non-empty.
                codUsusImediato = codUsusImediatoList.split(Pattern.quote(","));
                codUsusAllLideradosList = getCodUsuAsString(AllLiderados);
            }

            funcionarios = FolhaReturnObject.createSuccessReturnObject();
            // DP is checked first, so a DP user who is also a leader still receives the
            // getTodosFuncionarios list.
            if (funcEhDp) {
                // DP users receive the comma list of every TCSRUS leader, which fills the
                // LISTALIDERES marker of the DP query.
                String codUsuLideresList = getCodUsuLideres(jdbc);
                funcionarios = getTodosFuncionarios(jdbc, jsonInfo, codUsu.toString(), codUsusImediato, codUsuLideresList,
                        filtroAdicional);
                // LIDER describes the logged-in user; getInformacoesLider returns an empty array
                // when its query finds nothing.
                funcionarios.add("LIDER", getInformacoesLider(jdbc, codUsu, funcEhDp));
            } else if (usuarioEhLider) {
                funcionarios = getLideradosPorLider(jdbc, jsonInfo, codUsu.toString(), codUsusAllLideradosList, codUsusImediato,
                        filtroAdicional);
                funcionarios.add("LIDER", getInformacoesLider(jdbc, codUsu, funcEhDp));
            } else {
                // Non-leaders still get a success envelope, with both keys present as empty
                // arrays.
                funcionarios.add("LIDERADOS", new JsonArray());
                funcionarios.add("LIDER", new JsonArray());
            }
        } catch (LiderLideradoException e) {
            // A LiderLideradoException is answered with an object whose error flag is false and
            // showErrorDiv is true, carrying both user codes from the exception. The return leaves
            // through finally, which sends this object and closes the sessions.
            JsonObject returnJson = new JsonObject();
            returnJson.addProperty("error", false);
            returnJson.addProperty("exception", e.getClass().getName());
            returnJson.addProperty("exceptionMsg", e.getMessage());
            returnJson.addProperty("localized", e.getLocalizedMessage());
            returnJson.addProperty("showErrorDiv", true);
            returnJson.addProperty("codUsuLiderado", e.getCodUsuLiderado());
            returnJson.addProperty("codUsu", e.getCodUsu());
            funcionarios = returnJson;
            FolhaReturnObject.createSuccessReturnObject("responseBody", returnJson);
            return;
        } catch (Exception e) {
            funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(funcionarios);
            jdbc.closeSession();
            JapeSession.close(hnd);
            codHistList.remove();
        }
    }

    /**
     * Endpoint listing CODEMP/CODFUNC pairs of the logged-in user's subordinates: only direct
     * reports when filtro is true, otherwise all nodes collected by getAllLiderados. User 0, and
     * users without TCSRUS rows who are not DP, get an empty funcionarios array.
     */
    public void todosLiderados(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject funcionarios = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray resulArray = new JsonArray();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();

            Map<Integer, UsuarioNode> usuariosArvore = null;
            ArrayList<UsuarioNode> lideradosImediatos = new ArrayList<>();
            ArrayList<UsuarioNode> AllLiderados = new ArrayList<>();
            boolean filtro = JsonUtils.getBoolean(requestBody, "filtro");
            boolean funcEhDp = false;
            boolean usuarioEhLider = false;
            String codUsusImediatoList = "";
            String codUsusAllLideradosList = "";

            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            funcEhDp = ProcessoManager.isDP(jdbc);
            usuarioEhLider = usuarioEhLider(jdbc, codUsu) || funcEhDp;
            codHistList.set((String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO"));

            if (codHistList.get() == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00924", new Exception("O parâmetro FPCODHISREA deve estar preenchido"));

            codHistList.set(getCodHistNaoSindical(jdbc, codHistList.get()));

            if (!codUsu.equals(BigDecimal.ZERO) && usuarioEhLider) {
                ReportaParaHierarquia.Singleton().carregaInfoEConstroiArvore(jdbc);
                usuariosArvore = ReportaParaHierarquia.Singleton().getUsuariosArvore();
                lideradosImediatos = ReportaParaHierarquia.Singleton().getLideradosImediatosPorLider(codUsu.intValue());
                UsuarioNode usuarioNode = usuariosArvore.get(codUsu.intValue());
                if (usuarioNode != null)
                    usuarioNode.getAllLiderados(AllLiderados);
                codUsusImediatoList = getCodUsuAsString(lideradosImediatos);
                codUsusAllLideradosList = getCodUsuAsString(AllLiderados);

            }

            // The query runs only when the list chosen by filtro is non-empty. Trace: filtro true
            // with immediate list '4,8' passes; filtro true with an empty immediate list fails the
            // first test; filtro false with an empty full list fails the second. The chosen list
            // is split and passed to SQLUtils.buildINClauseByValues on CODUSU.
            if ((!filtro || !"".equals(codUsusImediatoList)) && (filtro || !"".equals(codUsusAllLideradosList))) {
                sql = new NativeSql(jdbc);

                if (filtro) {
                    sql.appendSql("SELECT CODEMP, CODFUNC  FROM TSIUSU WHERE ");
                    sql.appendSql(SQLUtils.buildINClauseByValues("CODUSU", Arrays.asList(codUsusImediatoList.split(","))));
                    // Users not linked to an employee are excluded, so the array can hold fewer
                    // pairs than there are subordinate users.
                    sql.appendSql(" AND CODFUNC IS NOT NULL AND CODEMP IS NOT NULL");
                } else {
                    sql.appendSql("SELECT CODEMP, CODFUNC  FROM TSIUSU WHERE ");
                    sql.appendSql(SQLUtils.buildINClauseByValues("CODUSU", Arrays.asList(codUsusAllLideradosList.split(","))));
                    sql.appendSql(" AND CODFUNC IS NOT NULL AND CODEMP IS NOT NULL");
                }

                rs = sql.executeQuery();
                BigDecimal adLiderados1 = null;
                BigDecimal adLiderados2 = null;
                while (rs.next()) {
                    JsonObject resultJson = new JsonObject();
                    adLiderados1 = rs.getBigDecimal("CODEMP");
                    adLiderados2 = rs.getBigDecimal("CODFUNC");
                    resultJson.addProperty("CODEMP", adLiderados1);
                    resultJson.addProperty("CODFUNC", adLiderados2);
                    resulArray.add(resultJson);
                }
            }
            // The success envelope is built whether or not the query ran, so an empty resulArray
            // is a normal answer.
            funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", resulArray);
        } catch (LiderLideradoException e) {
            JsonObject returnJson = new JsonObject();
            returnJson.addProperty("error", false);
            returnJson.addProperty("exception", e.getClass().getName());
            returnJson.addProperty("exceptionMsg", e.getMessage());
            returnJson.addProperty("localized", e.getLocalizedMessage());
            returnJson.addProperty("showErrorDiv", true);
            returnJson.addProperty("codUsuLiderado", e.getCodUsuLiderado());
            returnJson.addProperty("codUsu", e.getCodUsu());
            funcionarios = returnJson;
            FolhaReturnObject.createSuccessReturnObject("responseBody", returnJson);
            return;
        } catch (Exception e) {
            funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(funcionarios);
            jdbc.closeSession();
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (rs != null) {
                rs.close();
                rs = null;
            }
            codHistList.remove();
        }
    }

    /**
     * Endpoint for the presence overview. visu is passed through and matters only for users who
     * are both DP and leader.
     */
    public void getGesPrecFuncs(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            Boolean visu = JsonUtils.getBoolean(requestBody, "visu");

            result = getGesPrecFuncs(jdbc, jsonInfo, visu);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Endpoint for an employee's time-punch statement for one month. When month is absent the
     * reference is the current moment; otherwise the text is converted by TimeUtils.toDate.
     */
    public void getExtratoPontoPorFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Boolean incluirAjustes = JsonUtils.getBoolean(requestBody, "incluirAjustes");
            if (incluirAjustes == null)
                incluirAjustes = false;
            String mes = JsonUtils.getString(requestBody, "month");
            Timestamp strRef = mes != null ? new Timestamp(TimeUtils.toDate(mes)) : TimeUtils.getNow();

            JsonObject extrato = ExtratoPontoHelper.getExtratoPorFuncionario(codEmp, codFunc, strRef, jdbc);

            result = FolhaReturnObject.createSuccessReturnObject("extrato", extrato);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de ponto do funcionário.",
                    e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Endpoint listing the months with punches. qtdMeses defaults to 6 when the body omits it, and
     * the helper's array is added under meses to an otherwise empty success envelope.
     */
    public void getMesesComPontosPorFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal qtdMeses = JsonUtils.getBigDecimal(requestBody, "qtdMeses");

            if (qtdMeses == null)
                qtdMeses = BigDecimal.valueOf(6L);

            JsonArray meses = GestaoPresencaHelper.getMesesComPontosPorFuncionario(codEmp, codFunc, qtdMeses, jdbc);

            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("meses", meses);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de ponto do funcionário.",
                    e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Endpoint whose response is exactly the object returned by ExtratoPontoHelper.getAvisosPonto
     * for jsonInfo, with no wrapping here.
     */
    public void getAvisosPonto(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            result = ExtratoPontoHelper.getAvisosPonto(jdbc, jsonInfo);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os avisos.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists employees with SITUACAO 1 and VINCULO other than 99, with company, department and job
     * names and today's punches from TFPAFDT. FRST is the HORA of the earliest punch and TOTBAT is
     * the count. For leaders the list is limited to their subordinates; otherwise no user
     * restriction is added. The SQL runs through a FolhaSqlProvider built from jsonInfo.
     */
    public JsonObject getGesPrecFuncs(JdbcWrapper jdbc, JsonObject jsonInfo, Boolean visu) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();
        JsonArray result = new JsonArray();

        try {
            StringBuffer query = new StringBuffer();
            query.append("SELECT  FUN.CODEMP, FUN.CODFUNC, FUN.CODDEP, FUN.CODCARGO, FUN.SEXO, ");
            query.append("        FUN.NOMEFUNC, EMP.NOMEFANTASIA, DEP.DESCRDEP, CAR.DESCRCARGO, ");
            query.append("        FUN.REGIMEJOR, FUN.DISPENSAPONTO, ");
            query.append("        ( ");
            query.append(
                    "            SELECT HORA FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ ");
            query.append(
                    "            AND HORA=(SELECT MIN(HORA) FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ) ");
            query.append("        ) AS FRST, ");
            query.append(
                    "        ( SELECT COUNT(*) FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ ) AS TOTBAT ");
            query.append("FROM TFPFUN FUN ");
            query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
            query.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
            query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
            query.append("WHERE    FUN.SITUACAO = 1 AND FUN.VINCULO <> 99 ");

            // Two cases restrict the list: a leader who is not DP, and a DP user who is also a
            // leader and sent visu. A DP user without visu, or a non-leader, sees every employee
            // matching the base filter. This branch reads the singleton tree as already loaded and
            // does not rebuild it.
            if ((!ProcessoManager.isDP(jdbc) && (ProcessoManager.isLeader(jdbc)))
                    || (ProcessoManager.isDP(jdbc) && (visu) && (ProcessoManager.isLeader(jdbc)))) {

                ArrayList<UsuarioNode> allLiderados = new ArrayList<UsuarioNode>();
                BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

                Map<Integer, UsuarioNode> usuariosArvore = ReportaParaHierarquia.Singleton().getUsuariosArvore();
                UsuarioNode usuarioNode = usuariosArvore.get(codUsu.intValue());

                if (usuarioNode != null) {
                    usuarioNode.getAllLiderados(allLiderados);
                }

                String codUsus = getCodUsuAsString(allLiderados);
                // An empty subordinate list becomes the single token NULL, so the generated
                // comparison is against NULL and matches no row instead of leaving an empty
                // condition.
                String[] usus = codUsus.isEmpty() ? new String[] { "NULL" } : codUsus.split(",");

                query.append(" AND ( ");

                // Each subordinate user becomes one parenthesised pair of CODFUNC and CODEMP tests
                // against TSIUSU, and the pairs are joined by OR. Example: users 5 and 9 give AND
                // ( ( FUN.CODFUNC = (... CODUSU = 5 ) AND FUN.CODEMP = (... CODUSU = 5 ) ) OR (
                // the same pair for 9 ) ).
                for (int i = 0; i < usus.length; i++) {
                    query.append(" ( ");
                    query.append("FUN.CODFUNC = ");
                    query.append("(SELECT CODFUNC FROM TSIUSU WHERE CODUSU = ");
                    query.append(usus[i]);
                    query.append(" ) ");

                    query.append(" AND ");

                    query.append("FUN.CODEMP = (SELECT CODEMP FROM TSIUSU WHERE CODUSU = ");
                    query.append(usus[i]);
                    query.append(" ) ");
                    query.append(" ) ");

                    if (i != usus.length - 1)
                        query.append(" OR ");
                }
                query.append(" ) ");
            }

            sqlProvider.setSqlStatement(query.toString());
            // DTHJ is today's date and is shared by all three TFPAFDT subselects.
            sqlProvider.setNamedParameter("DTHJ", new Date(TimeUtils.getToday()));
            sql = sqlProvider.getNativeSql(jdbc);

            res = sql.executeQuery();
            while (res.next()) {
                JsonObject json = new JsonObject();

                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                // getInt returns 0 for SQL NULL, so an employee with no punch today gets 0
                // formatted as the first punch and a totalBatidas of 0.
                json.addProperty("primeiraBatida", FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("FRST"))));
                json.addProperty("totalBatidas", res.getInt("TOTBAT"));

                String dispensaPonto = res.getString("DISPENSAPONTO");
                int regimeJor = res.getInt("REGIMEJOR");

                // An employee counts as exempt from punching when DISPENSAPONTO is S or REGIMEJOR
                // is 2.
                json.addProperty("dispensadoPonto", "S".equals(dispensaPonto) || regimeJor == 2);

                result.add(json);
            }

            return FolhaReturnObject.createSuccessReturnObject("data", result, sqlProvider);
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

    public void getFuncPontos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            result = FolhaReturnObject.createSuccessReturnObject("pontos", getFuncPontos(jdbc, codEmp, codFunc));

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns today's punches for one employee, each with HORA formatted as hours and the raw
     * GEOLOC text. The query has no ORDER BY, so the order is whatever the database returns.
     */
    public JsonArray getFuncPontos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray result = new JsonArray();

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTHJ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTHJ", new Date(TimeUtils.getToday()));

            res = sql.executeQuery();
            while (res.next()) {
                JsonObject json = new JsonObject();
                String geoloc = res.getString("GEOLOC");

                json.addProperty("hora", FolhaTimeUtils.formatarStringParaHoras(Integer.valueOf(res.getInt("HORA"))));
                json.addProperty("geoloc", geoloc);

                result.add(json);
            }
            return result;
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
     * Joins the user codes of the nodes with commas and no spaces. Example: nodes 4, 8 and 15 give
     * '4,8,15'. An empty list gives an empty string, which several callers test before building IN
     * clauses.
     */
    private String getCodUsuAsString(ArrayList<UsuarioNode> lista) {
        String codUsu = "";
        for (int i = 0; i < lista.size(); ++i) {
            codUsu = codUsu + String.valueOf(lista.get(i).getCodUsu());
            if (i != lista.size() - 1)
                codUsu = codUsu + ",";
        }
        return codUsu;
    }

    /**
     * Builds the DP list from the resource queRelacaoFuncDp.sql. It fills the comment markers with
     * the leader list, the direct reports, the code list, the extra filter and, for users with
     * decision groups, a permission clause. Each row becomes a card, enriched per row with leader
     * name, leader code, notification count and open-request count. The row of codLider itself is
     * skipped.
     */
    private JsonObject getTodosFuncionarios(JdbcWrapper jdbc, JsonObject jsonInfo, String codLider, String[] codUsusImediato,
            String codUsuLiderList, String filtroAdicional) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
                .setOracle(jdbc.isOracle()).build();
        JsonArray result = new JsonArray();
        JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);
        String lideradosDiretos = "0", permissaoEmpresaGrupo = "";

        // Direct reports are joined with ', '. When the array is null or zero-length the default
        // '0' stays. The array [""] from a leader with no direct reports gives an empty string,
        // which the check below replaces with '0.1'.
        if (codUsusImediato != null && codUsusImediato.length > 0) {
            StringBuilder strBuilder = new StringBuilder();
            for (int i = 0; i < codUsusImediato.length; i++) {
                strBuilder.append(codUsusImediato[i]);
                if (i < codUsusImediato.length - 1) {
                    strBuilder.append(", ");
                }
            }

            lideradosDiretos = strBuilder.toString();
        }

        // Both lists are substituted into SQL text, so an empty value is replaced to keep the
        // substitution non-empty.
        if (codUsuLiderList.isEmpty())
            codUsuLiderList = "0.1";
        if (lideradosDiretos.isEmpty())
            lideradosDiretos = "0.1";

        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            // The base query is loaded as a resource relative to BibliotecaFolha, and the
            // replaceSQLComment calls below fill its markers by name.
            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queRelacaoFuncDp.sql"));

            // The permission clause is inserted only when the user belongs to decision groups. It
            // admits employees of companies in the user's TFPPGE groups, or users in the
            // direct-report list. The clause carries its own --LIDERADOSDIRETO marker, which is
            // filled by the LIDERADOSDIRETO replacement further down only because that replacement
            // runs after this one.
            if (empresasGrupoDecisores.size() > 0) {
                permissaoEmpresaGrupo = "(FUN.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) OR USU.CODUSU IN ( ";

                permissaoEmpresaGrupo += "--LIDERADOSDIRETO ";

                permissaoEmpresaGrupo += ")) AND ";
                sql.replaceSQLComment("PERMISSAOEMPRESAGRUPO", permissaoEmpresaGrupo);
            }

            // With a non-blank code list, the marker becomes a DT_ULTIMO_AUMENTO column holding
            // the employee's latest DTINICOCOR among those codes. With a blank list it becomes a
            // NULL column of the same name, so the row reader can always ask for it. Example: list
            // '7,12' gives MAX(DTINICOCOR) over CODHISTOCOR IN (7,12).
            if (codHistList.get() != null && !"".equals(codHistList.get().trim())) {
                StringBuilder line = new StringBuilder();
                line.append(",(SELECT MAX(DTINICOCOR) FROM TFPOCO OCO WHERE CODHISTOCOR IN (");
                line.append(codHistList.get());
                line.append(") AND OCO.CODEMP = FUN.CODEMP AND OCO.CODFUNC = FUN.CODFUNC) AS DT_ULTIMO_AUMENTO");
                sql.replaceSQLComment("PARAMHISTOCO", line.toString());

            } else {
                sql.replaceSQLComment("PARAMHISTOCO", ",NULL AS DT_ULTIMO_AUMENTO");
            }

            sql.replaceSQLComment("LISTALIDERES", codUsuLiderList);
            // bindFilter on the same provider produces the extra-filter text with the FUN. prefix,
            // and the assembled statement is later handed to that provider to run.
            sql.replaceSQLComment("FILTROADICIONAL", sqlProvider.bindFilter(filtroAdicional, "FUN.", "FILTROADICIONAL"));
            sql.replaceSQLComment("LIDERADOSDIRETO", lideradosDiretos);

            // Dialect macros are translated in the buffer before its text is copied into the
            // provider.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
            // CODUSU, used by the permission clause, is bound to the logged-in user.
            sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            res = sqlProvider.getNativeSql(jdbc).executeQuery();
            while (res.next()) {
                // The requesting user is dropped from the list. Rows with a null CODUSULIDERADO
                // are kept, since equals against null is false.
                if (!codLider.equals(res.getString("CODUSULIDERADO"))) {
                    JsonObject resultJson = new JsonObject();
                    // IMEDIATO compares the row's user code, as text, with the direct-report
                    // array; a null code never matches.
                    if (ehUsuarioImediato(res.getString("CODUSULIDERADO"), codUsusImediato)) {
                        resultJson.addProperty("IMEDIATO", true);
                    } else {
                        resultJson.addProperty("IMEDIATO", false);
                    }
                    // Without a user code there is no leader to look up, so the leader fields are
                    // blanked and QTDNOT is 0. For rows with a user, POSSUILIDERADO is written
                    // only as true when the tree node has subordinates; otherwise the key is
                    // absent.
                    if (res.getString("CODUSULIDERADO") == null) {
                        resultJson.addProperty("NOMELIDER", "");
                        resultJson.addProperty("CODLIDER", "");
                        resultJson.addProperty("CODUSULIDERADO", "");
                        resultJson.addProperty("POSSUILIDERADO", Boolean.valueOf(false));
                        resultJson.addProperty("QTDNOT", Integer.valueOf(0));
                    } else {
                        String codUsuLider = getCodLider(jdbc, res.getString("CODUSULIDERADO"));
                        resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
                        resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
                        resultJson.addProperty("CODLIDER", codUsuLider);
                        resultJson.addProperty("QTDNOT",
                                getQtdNotificacao(jdbc, res.getString("CODFUNCLIDERADO"), res.getString("CODEMP")));
                        // getInt reads the same user code as the int key of the tree map; a user
                        // missing from the tree simply gets no POSSUILIDERADO.
                        UsuarioNode usuarioNode = ReportaParaHierarquia.Singleton().getUsuariosArvore()
                                .get(res.getInt("CODUSULIDERADO"));
                        if (usuarioNode != null && usuarioNode.hasLiderado())
                            resultJson.addProperty("POSSUILIDERADO", Boolean.valueOf(true));
                    }
                    resultJson.addProperty("CODFUNCLIDERADO", res.getString("CODFUNCLIDERADO"));
                    resultJson.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
                    resultJson.addProperty("LOGIN", res.getString("LOGIN"));
                    resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                    resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
                    resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
                    resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                    resultJson.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
                    resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                    resultJson.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                    resultJson.addProperty("DTADM", (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DTADM")));
                    resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
                    resultJson.addProperty("SEXO", res.getString("SEXO"));
                    resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                    resultJson.addProperty("QTDREQ",
                            getQtdRequisicao(jdbc, res.getString("CODEMP"), res.getString("CODFUNCLIDERADO")));
                    resultJson.addProperty("CPF", res.getString("CPF"));
                    // SALBASE, EMAIL and DT_ULTIMO_AUMENTO fall back to empty strings, so the
                    // client receives these keys even when the columns are null.
                    if (res.getString("SALBASE") != null) {
                        resultJson.addProperty("SALBASE", res.getString("SALBASE"));
                    } else {
                        resultJson.addProperty("SALBASE", "");
                    }
                    if (res.getString("EMAIL") != null) {
                        resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                    } else {
                        resultJson.addProperty("EMAIL", "");
                    }

                    if (res.getDate("DT_ULTIMO_AUMENTO") != null) {
                        resultJson.addProperty("DT_ULTIMO_AUMENTO",
                                (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DT_ULTIMO_AUMENTO")));
                    } else {
                        resultJson.addProperty("DT_ULTIMO_AUMENTO", "");
                    }
                    resultJson.addProperty("DTDEM", TimeUtils.formataDDMMYYYY(res.getDate("DTDEM")));
                    result.add(resultJson);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        // totalSize comes from the provider's row count, and pksResult is added only when the
        // provider returns one.
        JsonObject funcs = new JsonObject();
        funcs.add("LIDERADOS", result);
        funcs.addProperty("totalSize", sqlProvider.getSqlRowCount());
        JsonObject pksResult = sqlProvider.getResultFromPks();

        if (pksResult != null) {
            funcs.add("pksResult", pksResult);
        }
        return funcs;
    }

    /**
     * Returns every distinct CODUSU that appears as leader in TCSRUS with VINCULO 'S',
     * comma-joined. The look-ahead next() decides whether a comma follows, so rows 3, 5 and 9 give
     * '3,5,9' with no trailing comma. No rows give an empty string.
     */
    private String getCodUsuLideres(JdbcWrapper jdbc) throws Exception {
        StringBuilder codUsuLideresList = new StringBuilder();
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT (CODUSU) FROM TCSRUS WHERE VINCULO = 'S'");
            res = sql.executeQuery();
            boolean next = res.next();
            while (next) {
                codUsuLideresList.append(res.getString("CODUSU"));
                next = res.next();
                if (next)
                    codUsuLideresList.append(',');
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        return codUsuLideresList.toString();
    }

    /**
     * Returns the CODUSU of a leader of the given subordinate, or an empty string when there is
     * none. Only the first row is read and the query has no ORDER BY, so with several leaders the
     * result is whichever row the database yields first. getNomeLider, by contrast, joins all
     * their names.
     */
    private String getCodLider(JdbcWrapper jdbc, String codUsuLiderado) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        try {
            sql.appendSql("SELECT CODUSU FROM TCSRUS WHERE CODUSUREL = :CODUSUREL AND VINCULO = 'S'");
            sql.setNamedParameter("CODUSUREL", codUsuLiderado);
            res = sql.executeQuery();
            if (res.next())
                return res.getString("CODUSU");
            return "";
        } finally {
            if (res != null)
                res.close();
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * True when the user appears as CODUSU on at least one TCSRUS row with VINCULO 'S'; only the
     * existence of a first row is tested.
     */
    private boolean usuarioEhLider(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        boolean ehLider = false;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TCSRUS WHERE CODUSU = :CODUSU AND VINCULO = 'S'");
            sql.setNamedParameter("CODUSU", codUsu);
            res = sql.executeQuery();
            ehLider = res.next();
        } catch (Exception e) {
            e.printStackTrace();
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

        return ehLider;
    }

    /**
     * Builds the list for a non-DP leader from queUsuarioFunc.sql. Three markers are filled with
     * IN clauses on USU.CODUSU: the direct reports, the subordinates who lead others, and all
     * subordinates. Each row becomes a card whose CODLIDER is the requesting leader and whose
     * counts are looked up per row. liderados is expected in the comma form produced by
     * getCodUsuAsString.
     */
    private JsonObject getLideradosPorLider(JdbcWrapper jdbc, JsonObject jsonInfo, String codUsuLider, String liderados,
            String[] codUsusImediato, String filtroAdicional) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
                .setOracle(jdbc.isOracle()).build();
        String[] lideradosArray = liderados.split(",");
        // lideresList starts with '0' so its IN clause is never empty. Each non-blank subordinate
        // code whose tree node has subordinates of its own is added. Example: liderados '4,8'
        // where only 8 leads someone gives ['0','8'].
        List<String> lideresList = new ArrayList<String>(Arrays.asList(new String[] { "0" }));

        for (String codL : lideradosArray) {
            if (!"".equals(codL)) {
                boolean isLeader = ReportaParaHierarquia.Singleton().getUsuariosArvore()
                        .get(Integer.parseInt(codL)).hasLiderado();
                if (isLeader)
                    lideresList.add(codL);
            }
        }

        // Direct reports default to '0' as well. A non-empty array from the caller replaces the
        // default, including the [""] produced for a leader without direct reports.
        List<String> lideradosDiretosList = new ArrayList<String>(Arrays.asList(new String[] { "0" }));
        if (codUsusImediato != null && codUsusImediato.length > 0)
            lideradosDiretosList = Arrays.asList(codUsusImediato);

        List<String> lideradosList = new ArrayList<String>(Arrays.asList(lideradosArray));
        if (lideradosList.isEmpty())
            lideradosList.add("0.1");

        NativeSql sql = new NativeSql(jdbc);
        // The code list is read again here, overwriting codHistList, and then narrowed by
        // getCodHistNaoSindical as in the endpoints.
        codHistList.set((String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO"));
        if (codHistList.get() == null)
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00925", new Exception("O parâmetro FPCODHISREA deve estar preenchido"));
        codHistList.set(getCodHistNaoSindical(jdbc, codHistList.get()));
        sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queUsuarioFunc.sql"));
        sql.replaceSQLComment("LIDERADOSDIRETO", SQLUtils.buildINClauseByValues("USU.CODUSU", lideradosDiretosList));
        sql.replaceSQLComment("LISTALIDERES", SQLUtils.buildINClauseByValues("USU.CODUSU", lideresList));
        sql.replaceSQLComment("LIDERADOS", SQLUtils.buildINClauseByValues("USU.CODUSU", lideradosList));
        // Unlike getTodosFuncionarios, this marker receives only the bare code list rather than a
        // whole column expression.
        sql.replaceSQLComment("PARAMHISTOCO", codHistList.get());
        sql.replaceSQLComment("FILTROADICIONAL", sqlProvider.bindFilter(filtroAdicional, "FUN.", "FILTROADICIONAL"));

        MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

        sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
        // The NativeSql above serves only as a text buffer; the query actually runs on the
        // statement produced by the provider.
        ResultSet res = sqlProvider.getNativeSql(jdbc).executeQuery();

        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            if (ehUsuarioImediato(res.getString("CODUSULIDERADO"), codUsusImediato)) {
                resultJson.addProperty("IMEDIATO", true);
            } else {
                resultJson.addProperty("IMEDIATO", false);
            }
            // POSSUILIDERADO is always written here, true or false, from the tree node of the
            // row's user.
            boolean temLiderado = ReportaParaHierarquia.Singleton().getUsuariosArvore()
                    .get(res.getInt("CODUSULIDERADO")).hasLiderado();
            resultJson.addProperty("POSSUILIDERADO", Boolean.valueOf(temLiderado));
            resultJson.addProperty("CODLIDER", codUsuLider);
            // NOMELIDER lists every leader of the row's user joined by ' e ', so it can name more
            // people than the single CODLIDER.
            resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
            resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
            resultJson.addProperty("CODFUNCLIDERADO", res.getString("CODFUNCLIDERADO"));
            resultJson.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
            resultJson.addProperty("LOGIN", res.getString("LOGIN"));
            resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
            resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
            resultJson.addProperty("CODEMP", res.getString("CODEMP"));
            resultJson.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
            resultJson.addProperty("CODDEP", res.getString("CODDEP"));
            resultJson.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
            resultJson.addProperty("DTADM", (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DTADM")));
            resultJson.addProperty("QTDREQ",
                    getQtdRequisicao(jdbc, res.getString("CODEMP"), res.getString("CODFUNCLIDERADO")));
            resultJson.addProperty("QTDNOT",
                    getQtdNotificacao(jdbc, res.getString("CODFUNCLIDERADO"), res.getString("CODEMP")));
            resultJson.addProperty("CPF", res.getString("CPF"));
            // QTDDEP, SEXO, MATRICULA and SITUACAO turn null or empty text into an empty string,
            // so every card carries the same keys.
            if (res.getString("QTDDEP") != null && !res.getString("QTDDEP").isEmpty()) {
                resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
            } else {
                resultJson.addProperty("QTDDEP", "");
            }

            if (res.getString("SEXO") != null && !res.getString("SEXO").isEmpty()) {
                resultJson.addProperty("SEXO", res.getString("SEXO"));
            } else {
                resultJson.addProperty("SEXO", "");
            }

            if (res.getString("MATRICULA") != null && !res.getString("MATRICULA").isEmpty()) {
                resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
            } else {
                resultJson.addProperty("MATRICULA", "");
            }

            if (res.getString("SITUACAO") != null && !res.getString("SITUACAO").isEmpty()) {
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
            } else {
                resultJson.addProperty("SITUACAO", "");
            }
            if (res.getString("SALBASE") != null) {
                resultJson.addProperty("SALBASE", res.getString("SALBASE"));
            } else {
                resultJson.addProperty("SALBASE", "");
            }
            if (res.getString("EMAIL") != null) {
                resultJson.addProperty("EMAIL", res.getString("EMAIL"));
            } else {
                resultJson.addProperty("EMAIL", "");
            }

            if (res.getDate("DT_ULTIMO_AUMENTO") != null) {
                resultJson.addProperty("DT_ULTIMO_AUMENTO",
                        (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DT_ULTIMO_AUMENTO")));
            } else {
                resultJson.addProperty("DT_ULTIMO_AUMENTO", "");
            }

            resultJson.addProperty("DTDEM", TimeUtils.formataDDMMYYYY(res.getDate("DTDEM")));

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
        JsonObject funcs = new JsonObject();
        funcs.add("LIDERADOS", result);
        funcs.addProperty("totalSize", sqlProvider.getSqlRowCount());
        JsonObject pksResult = sqlProvider.getResultFromPks();

        if (pksResult != null) {
            funcs.add("pksResult", pksResult);
        }
        return funcs;
    }

    /**
     * Counts unread notifications (DHALTER null) that the logged-in user holds about one employee,
     * and returns 0 when the count query yields no row. The parameter order is codFunc then
     * codEmp, the reverse of getQtdRequisicao; call sites pass CODFUNCLIDERADO first.
     */
    private Integer getQtdNotificacao(JdbcWrapper jdbc, String codFunc, String codEmp) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        int result = 0;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT COUNT(ID) AS QTDNOT FROM TFPNOTIFIC WHERE CODUSU = :CODUSU AND CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND DHALTER IS NULL");
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();

            if (res.next())
                result = res.getInt("QTDNOT");
        } catch (Exception e) {
            e.printStackTrace();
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
        return result;
    }

    /**
     * Counts TFPREQ requests of an employee whose STATUS is 0 or 1. Parameters are codEmp then
     * codFunc, and both are bound as the strings read from the caller's row.
     */
    private Integer getQtdRequisicao(JdbcWrapper jdbc, String codEmp, String codFunc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet res = null;
        Integer result = Integer.valueOf(0);
        try {
            sql.appendSql(
                    " SELECT COUNT(ID) AS QTDREQ FROM TFPREQ WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND STATUS IN (0, 1)");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            if (res.next())
                result = Integer.valueOf(res.getInt("QTDREQ"));
        } catch (Exception e) {
            e.printStackTrace();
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
        return result;
    }

    /**
     * Entry for callers that pass their own code list: the list is stored in codHistList for the
     * current thread before delegating, and the value stays on the thread after return.
     */
    public static JsonObject getLideradosPorUsuarioMobile(String codHistListLocal, JdbcWrapper jdbc, JsonObject jsonInfo,
            String codUsuLider, String liderados, String filtroAdicional, boolean useImage) throws Exception {
        codHistList.set(codHistListLocal);
        return getLideradosPorUsuario(jdbc, jsonInfo, codUsuLider, liderados, filtroAdicional, useImage);
    }

    /**
     * Returns the card of one subordinate for a given leader from queFuncLideradoUnico.sql, or an
     * empty object when the query yields no row. Unlike the other paths, the FPCODHISREA list is
     * used as read, without getCodHistNaoSindical. QTDREQ and QTDNOT come from the query's own
     * columns, with empty strings for null or empty values.
     */
    public static JsonObject getLideradoUnico(JdbcWrapper jdbc, String codUsuLider, String codUsuLiderado) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = new JsonObject();
        try {
            sql = new NativeSql(jdbc);
            codHistList.set((String) getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO"));
            if (codHistList.get() == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00926", new Exception("O parâmetro FPCODHISREA deve estar preenchido"));

            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queFuncLideradoUnico.sql"));
            // The subordinate code is substituted as text into the LIDERADO marker, while the
            // leader code is bound as a named parameter.
            sql.replaceSQLComment("LIDERADO", codUsuLiderado);
            sql.setNamedParameter("CODUSU", codUsuLider);
            sql.replaceSQLComment("PARAMHISTOCO", codHistList.get());

            res = sql.executeQuery();

            if (res.next()) {
                boolean temLiderado = ReportaParaHierarquia.Singleton().getUsuariosArvore()
                        .get(res.getInt("CODUSULIDERADO")).hasLiderado();
                resultJson.addProperty("POSSUILIDERADO", Boolean.valueOf(temLiderado));
                resultJson.addProperty("CODLIDER", codUsuLider);
                resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
                resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
                resultJson.addProperty("CODFUNCLIDERADO", res.getString("CODFUNCLIDERADO"));
                resultJson.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
                resultJson.addProperty("LOGIN", res.getString("LOGIN"));
                resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                resultJson.addProperty("DTADM", (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DTADM")));
                if (res.getString("QTDREQ") != null && !res.getString("QTDREQ").isEmpty()) {
                    resultJson.addProperty("QTDREQ", res.getString("QTDREQ"));
                } else {
                    resultJson.addProperty("QTDREQ", "");
                }

                if (res.getString("QTDNOT") != null && !res.getString("QTDNOT").isEmpty()) {
                    resultJson.addProperty("QTDNOT", res.getString("QTDNOT"));
                } else {
                    resultJson.addProperty("QTDNOT", "");
                }

                if (res.getString("QTDDEP") != null && !res.getString("QTDDEP").isEmpty()) {
                    resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
                } else {
                    resultJson.addProperty("QTDDEP", "");
                }

                if (res.getString("SEXO") != null && !res.getString("SEXO").isEmpty()) {
                    resultJson.addProperty("SEXO", res.getString("SEXO"));
                } else {
                    resultJson.addProperty("SEXO", "");
                }

                if (res.getString("MATRICULA") != null && !res.getString("MATRICULA").isEmpty()) {
                    resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                } else {
                    resultJson.addProperty("MATRICULA", "");
                }

                if (res.getString("SITUACAO") != null && !res.getString("SITUACAO").isEmpty()) {
                    resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                } else {
                    resultJson.addProperty("SITUACAO", "");
                }
                if (res.getString("SALBASE") != null) {
                    resultJson.addProperty("SALBASE", res.getString("SALBASE"));
                } else {
                    resultJson.addProperty("SALBASE", "");
                }
                if (res.getString("EMAIL") != null) {
                    resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                } else {
                    resultJson.addProperty("EMAIL", "");
                }

                if (res.getDate("DT_ULTIMO_AUMENTO") != null) {
                    resultJson.addProperty("DT_ULTIMO_AUMENTO",
                            (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DT_ULTIMO_AUMENTO")));
                } else {
                    resultJson.addProperty("DT_ULTIMO_AUMENTO", "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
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

        return resultJson;
    }

    /**
     * Lists the given subordinate users of a leader from queFuncLiderados.sql. liderados is
     * substituted directly into the LIDERADOS marker and must be a comma list such as '4,8'. Null
     * or empty returns an object without LIDERADOS or totalSize. codHistList must already be set
     * on the thread, because PARAMHISTOCO is filled from it.
     */
    public static JsonObject getLideradosPorUsuario(JdbcWrapper jdbc, JsonObject jsonInfo, String codUsuLider, String liderados,
            String filtroAdicional, boolean useImage) throws Exception {
        if (liderados == null || "".equals(liderados))
            return new JsonObject();

        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
                .setOracle(jdbc.isOracle()).build();

        NativeSql sql = null;
        ResultSet res = null;

        JsonArray result = new JsonArray();
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queFuncLiderados.sql"));
            sql.replaceSQLComment("LIDERADOS", liderados);
            sql.replaceSQLComment("PARAMHISTOCO", codHistList.get());
            sql.replaceSQLComment("FILTROADICIONAL", sqlProvider.bindFilter(filtroAdicional, "FUN.", "FILTROADICIONAL"));

            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
            // CODUSU is bound to the leader passed in, not to the logged-in user.
            sqlProvider.setNamedParameter("CODUSU", codUsuLider);

            res = sqlProvider.getNativeSql(jdbc).executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                // Relies on the singleton tree holding a node for each returned user;
                // carregaLideradosImediatosPorUsuario rebuilds the tree before calling here.
                boolean temLiderado = ReportaParaHierarquia.Singleton().getUsuariosArvore()
                        .get(res.getInt("CODUSULIDERADO")).hasLiderado();
                resultJson.addProperty("POSSUILIDERADO", Boolean.valueOf(temLiderado));

                resultJson.addProperty("CODLIDER", codUsuLider);
                resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
                resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
                resultJson.addProperty("CODFUNCLIDERADO", res.getString("CODFUNCLIDERADO"));
                resultJson.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
                resultJson.addProperty("LOGIN", res.getString("LOGIN"));
                // With useImage, the employee picture blob is converted by FileUtils.GetImage and
                // added as IMAGEM; otherwise the column is not read.
                if (useImage)
                    resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
                resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
                resultJson.addProperty("CODDEP", res.getString("CODDEP"));
                resultJson.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                resultJson.addProperty("DTADM", (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DTADM")));
                // Request and notification counts come from the query's own columns here, not from
                // the per-row helper methods used by getTodosFuncionarios and
                // getLideradosPorLider.
                if (res.getString("QTDREQ") != null && !res.getString("QTDREQ").isEmpty()) {
                    resultJson.addProperty("QTDREQ", res.getString("QTDREQ"));
                } else {
                    resultJson.addProperty("QTDREQ", "");
                }

                if (res.getString("QTDNOT") != null && !res.getString("QTDNOT").isEmpty()) {
                    resultJson.addProperty("QTDNOT", res.getString("QTDNOT"));
                } else {
                    resultJson.addProperty("QTDNOT", "");
                }

                if (res.getString("QTDDEP") != null && !res.getString("QTDDEP").isEmpty()) {
                    resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
                } else {
                    resultJson.addProperty("QTDDEP", "");
                }

                if (res.getString("SEXO") != null && !res.getString("SEXO").isEmpty()) {
                    resultJson.addProperty("SEXO", res.getString("SEXO"));
                } else {
                    resultJson.addProperty("SEXO", "");
                }

                if (res.getString("MATRICULA") != null && !res.getString("MATRICULA").isEmpty()) {
                    resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                } else {
                    resultJson.addProperty("MATRICULA", "");
                }

                if (res.getString("SITUACAO") != null && !res.getString("SITUACAO").isEmpty()) {
                    resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                } else {
                    resultJson.addProperty("SITUACAO", "");
                }

                if (res.getString("SALBASE") != null) {
                    resultJson.addProperty("SALBASE", res.getString("SALBASE"));
                } else {
                    resultJson.addProperty("SALBASE", "");
                }
                if (res.getString("EMAIL") != null) {
                    resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                } else {
                    resultJson.addProperty("EMAIL", "");
                }

                if (res.getDate("DT_ULTIMO_AUMENTO") != null) {
                    resultJson.addProperty("DT_ULTIMO_AUMENTO",
                            (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DT_ULTIMO_AUMENTO")));
                } else {
                    resultJson.addProperty("DT_ULTIMO_AUMENTO", "");
                }

                resultJson.addProperty("DTDEM", TimeUtils.formataDDMMYYYY(res.getDate("DTDEM")));

                result.add(resultJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        JsonObject funcs = new JsonObject();
        funcs.add("LIDERADOS", result);
        funcs.addProperty("totalSize", sqlProvider.getSqlRowCount());
        JsonObject pksResult = sqlProvider.getResultFromPks();

        if (pksResult != null) {
            funcs.add("pksResult", pksResult);
        }
        return funcs;
    }

    /**
     * Joins the names of all leaders of a user, from TCSRUS rows with VINCULO 'S' linked to an
     * employee through TSIUSU, with ' e ' between them. Example: two leaders X and Y give 'X e Y';
     * no leader gives an empty string. The inner joins leave out a leader without a matching
     * employee record.
     */
    private static String getNomeLider(JdbcWrapper jdbc, String codLiderado) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        String nomeLider = "";

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql(" FUN.NOMEFUNC AS NOMELIDER ");
            sql.appendSql(" FROM TCSRUS REL ");
            sql.appendSql(" INNER JOIN TSIUSU USU ON USU.CODUSU = REL.CODUSU ");
            sql.appendSql(" INNER JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP");
            sql.appendSql(" WHERE REL.CODUSUREL = :CODUSU AND REL.VINCULO = 'S'");

            sql.setNamedParameter("CODUSU", codLiderado);
            res = sql.executeQuery();
            JsonArray result = new JsonArray();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("NOMELIDER", res.getString("NOMELIDER"));
                result.add(resultJson);
            }
            // Names are first gathered in a JsonArray and then concatenated, with the separator
            // added after every name except the last.
            for (int i = 0; i < result.size(); ++i) {
                nomeLider = nomeLider + result.get(i).getAsJsonObject().get("NOMELIDER").getAsString();
                if (i != result.size() - 1)
                    nomeLider = nomeLider + " e ";
            }
        } catch (Exception e) {
            e.printStackTrace();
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
        return nomeLider;
    }

    /**
     * Linear scan for an exact string match. A null codUsu never matches, and the array [""]
     * matches only an empty code.
     */
    private boolean ehUsuarioImediato(String codUsu, String[] listaCodUsu) {

        for (int i = 0; i < listaCodUsu.length; ++i) {
            if (listaCodUsu[i].equals(codUsu))
                return true;
        }

        return false;
    }

    /**
     * Builds a one-element array describing the logged-in user from queInfoLider.sql, or an empty
     * array when that query yields no row. QTDIMEDIATO counts the user's TCSRUS subordinates with
     * VINCULO 'S' whose TSIUSU row points to an existing employee. EHDP echoes the flag from the
     * caller.
     */
    private JsonArray getInformacoesLider(JdbcWrapper jdbc, BigDecimal codUsu, boolean funcEhDp) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        NativeSql sqlLider = null;
        ResultSet resLider = null;

        JsonArray result = new JsonArray();

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInfoLider.sql"));
            sql.setNamedParameter("CODUSU", codUsu);

            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            res = sql.executeQuery();
            if (res.next()) {
                JsonObject resultJson = new JsonObject();

                sqlLider = new NativeSql(jdbc);
                sqlLider.appendSql("SELECT COUNT(1) AS NUMLIDERADOS FROM TCSRUS RUS ");
                sqlLider.appendSql("INNER JOIN TSIUSU USU ON USU.CODUSU = RUS.CODUSUREL ");
                sqlLider.appendSql(
                        "WHERE RUS.CODUSU = :CODUSU AND RUS.VINCULO = 'S' AND EXISTS(SELECT 1 FROM TFPFUN FUN WHERE FUN.CODEMP = USU.CODEMP AND FUN.CODFUNC = USU.CODFUNC)");
                sqlLider.setNamedParameter("CODUSU", codUsu);
                resLider = sqlLider.executeQuery();
                // COUNT without GROUP BY returns exactly one row, so next() is called without
                // checking its result.
                resLider.next();

                resultJson.addProperty("QTDIMEDIATO", resLider.getBigDecimal("NUMLIDERADOS"));
                resultJson.addProperty("LOGIN", res.getString("NOMEUSU"));
                resultJson.addProperty("EHDP", Boolean.valueOf(funcEhDp));
                resultJson.addProperty("CODUSU", res.getString("CODUSU"));
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));

                result.add(resultJson);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (sqlLider != null) {
                NativeSql.releaseResources(sqlLider);
                sqlLider = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            if (resLider != null) {
                resLider.close();
                resLider = null;
            }
        }

        return result;
    }

    /**
     * Loads one employee card by company and code. The query starts from TSIUSU with a RIGHT JOIN
     * to TFPFUN, so the employee is returned even without a user; CODUSULIDERADO is then null and
     * the leader fields are blanked. It requires codHistList to hold the code list, which is
     * concatenated into the DT_ULTIMO_AUMENTO subselect.
     */
    private JsonObject getFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            StringBuffer query = new StringBuffer();
            query.append(
                    "SELECT FUN.NOMEFUNC AS NOMELIDERADO, USU.CODUSU  AS CODUSULIDERADO, USU.NOMEUSU AS LOGIN, FUN.CODFUNC AS CODFUNCLIDERADO, ");
            query.append(
                    "FUN.CODEMP, EMP.NOMEFANTASIA AS NOMEEMPRESA, FUN.IMAGEM, FUN.SITUACAO, FUN.SEXO, FUN.MATRICULA, FUN.DTADM, ");
            // SALBASE falls back to REMUNBASE and then to 0 through the nullvalue macro, which
            // MacroTranslator rewrites for the dialect further down.
            query.append(
                    "nullvalue(nullvalue(SALBASE, REMUNBASE),0) AS SALBASE, FUN.EMAIL, CAR.DESCRCARGO, DEP.CODDEP, DEP.DESCRDEP, FUN.CPF, ");
            query.append("(SELECT MAX(DTINICOCOR) FROM TFPOCO OCO WHERE CODHISTOCOR IN (" + codHistList.get() + ") ");
            query.append("AND OCO.CODEMP = FUN.CODEMP AND OCO.CODFUNC = FUN.CODFUNC) AS DT_ULTIMO_AUMENTO, ");
            // QTDDEP counts TFPDPD rows of the employee where DEPENDIRF, SALFAM or CONVENIO is
            // 'S'.
            query.append(
                    "(SELECT COUNT(SEQUENCIA) FROM TFPDPD DPD WHERE DPD.CODEMP = FUN.CODEMP AND DPD.CODFUNC = FUN.CODFUNC AND (DEPENDIRF='S' OR SALFAM='S' OR CONVENIO='S')) AS QTDDEP, ");
            query.append(
                    "(SELECT COUNT(ID) FROM TFPREQ REQ WHERE REQ.CODEMP = FUN.CODEMP AND REQ.CODFUNC = FUN.CODFUNC AND REQ.STATUS NOT IN (2,3)) AS QTDREQ, ");
            query.append(
                    "(SELECT (CASE WHEN COUNT(*)=0 THEN 0 ELSE 1 END) FROM TCSRUS RUS WHERE RUS.CODUSU = USU.CODUSU) AS EHLEADER, ");
            query.append(
                    "(SELECT (CASE WHEN COUNT(*)=0 THEN 0 ELSE 1 END) FROM TCSRUS RUS WHERE RUS.CODUSU = :CODUSU) AS LIDERADO ");
            query.append("FROM TSIUSU USU ");
            query.append("RIGHT JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP ");
            query.append("INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP ");
            query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
            query.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
            query.append("WHERE FUN.CODFUNC=:CODFUNC AND FUN.CODEMP=:CODEMP ");

            // Translation happens on the raw buffer before the text is handed to NativeSql.
            MacroTranslator.translate(jdbc.getDialect(), query);

            sql = new NativeSql(jdbc);
            sql.appendSql(query.toString());

            // CODUSU is the logged-in user, while CODEMP and CODFUNC select the employee.
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            if (!res.next())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00927", new Exception("Nenhum funcionário encontrado"));

            JsonObject func = new JsonObject();
            // As in getTodosFuncionarios, a missing user code blanks the leader fields and sets
            // QTDNOT to 0. Otherwise the leader code, the leader names and the unread count are
            // looked up, and POSSUILIDERADO is added only when the tree node has subordinates.
            if (res.getBigDecimal("CODUSULIDERADO") == null) {
                func.addProperty("NOMELIDER", "");
                func.addProperty("CODLIDER", "");
                func.addProperty("CODUSULIDERADO", "");
                func.addProperty("POSSUILIDERADO", Boolean.valueOf(false));
                func.addProperty("QTDNOT", Integer.valueOf(0));
            } else {
                String codUsuLider = getCodLider(jdbc, res.getString("CODUSULIDERADO"));
                func.addProperty("CODUSULIDERADO", res.getBigDecimal("CODUSULIDERADO"));
                func.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
                func.addProperty("CODLIDER", codUsuLider);
                func.addProperty("QTDNOT",
                        getQtdNotificacao(jdbc, res.getString("CODFUNCLIDERADO"), res.getString("CODEMP")));
                UsuarioNode usuarioNode = ReportaParaHierarquia.Singleton().getUsuariosArvore()
                        .get(res.getInt("CODUSULIDERADO"));
                if (usuarioNode != null && usuarioNode.hasLiderado())
                    func.addProperty("POSSUILIDERADO", Boolean.valueOf(true));
            }
            func.addProperty("CODFUNCLIDERADO", res.getBigDecimal("CODFUNCLIDERADO"));
            func.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
            func.addProperty("LOGIN", res.getString("LOGIN"));
            func.addProperty("MATRICULA", res.getString("MATRICULA"));
            func.addProperty("CARGO", res.getString("DESCRCARGO"));
            func.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
            func.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
            func.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
            func.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
            func.addProperty("DTADM", (new SimpleDateFormat("dd/MM/yyyy")).format(res.getDate("DTADM")));
            // CODEMP, CODDEP and QTDDEP are added as BigDecimal numbers here, whereas the list
            // builders send the same keys as strings.
            func.addProperty("QTDDEP", res.getBigDecimal("QTDDEP"));
            func.addProperty("SEXO", res.getString("SEXO"));
            func.addProperty("SITUACAO", res.getString("SITUACAO"));
            func.addProperty("QTDREQ",
                    getQtdRequisicao(jdbc, res.getString("CODEMP"), res.getString("CODFUNCLIDERADO")));
            func.addProperty("CPF", res.getString("CPF"));
            if (res.getBigDecimal("SALBASE") != null) {
                func.addProperty("SALBASE", res.getString("SALBASE"));
            } else {
                func.addProperty("SALBASE", "");
            }

            if (res.getString("EMAIL") != null) {
                func.addProperty("EMAIL", res.getString("EMAIL"));
            } else {
                func.addProperty("EMAIL", "");
            }

            // DT_ULTIMO_AUMENTO is formatted with TimeUtils.formataDDMMYYYY here, and an empty
            // string is sent when no event exists.
            if (res.getDate("DT_ULTIMO_AUMENTO") != null) {
                func.addProperty("DT_ULTIMO_AUMENTO", TimeUtils.formataDDMMYYYY(res.getDate("DT_ULTIMO_AUMENTO")));
            } else {
                func.addProperty("DT_ULTIMO_AUMENTO", "");
            }

            return func;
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
     * Endpoint returning the stored geolocation and the photo of one punch. DTMOV must be text in
     * the form yyyy-MM-dd HH:mm:ss, and HORA a timestamp whose time of day identifies the punch.
     */
    public void getGeolocalizacao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Timestamp date = new Timestamp(format.parse(JsonUtils.getString(requestBody, "DTMOV")).getTime());
            Timestamp horaAux = new Timestamp(JsonUtils.getTimestamp(requestBody, "HORA").getTime());
            // HORA is matched as the decimal produced by TimeUtils.getHoraDecimal. Without a
            // matching row, geolocalizacao is sent as an empty string and the photo lookup still
            // runs.
            BigDecimal hora = TimeUtils.getHoraDecimal(horaAux);

            sql = new NativeSql(jdbc);
            sql.appendSql(
                    "SELECT GEOLOC FROM TFPAFDT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV = :DTMOV AND HORA = :HORA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTMOV", date);
            sql.setNamedParameter("HORA", hora);

            String geoloc = "";
            res = sql.executeQuery();
            if (res.next())
                geoloc = res.getString("GEOLOC");

            GregorianCalendar calHora = new GregorianCalendar();
            calHora.setTime(horaAux);

            // combina a data do movimento com a hora (0-23) e os minutos da batida
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(date);
            cal.set(GregorianCalendar.HOUR_OF_DAY, calHora.get(GregorianCalendar.HOUR_OF_DAY));
            cal.set(GregorianCalendar.MINUTE, calHora.get(GregorianCalendar.MINUTE));

            // Seconds and milliseconds come from DTMOV, not from HORA. Example: DTMOV at 00:00:00
            // and HORA at 14:35:20 give a punch moment of 14:35:00 on the DTMOV day, and this is
            // the moment getFotoBatida receives.
            Timestamp batida = new Timestamp(cal.getTimeInMillis());
            String foto = ExtratoPontoHelper.getFotoBatida(jdbc, codEmp, codFunc, batida);

            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("geolocalizacao", geoloc);
            result.addProperty("foto", foto);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a geolocalização e foto da batida.",
                    e);
            if (context != null)
                context.setRollbackOnly();
        } finally {
            // The response is set before the session handle closes and before the statement and
            // result set are released.
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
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
