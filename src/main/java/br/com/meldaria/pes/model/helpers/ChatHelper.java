/*
 * Forwards user chat text to a remote chat function and runs database queries built from JSON
 * requests. The chamaChat overloads build headers with an access type and a JSON credentials
 * string, taken either from the logged-in user or from a given employee. callChat normalizes the
 * text, attaches the session's last kept response as history, calls the remote function through
 * LambdaHelper, and then stores or drops that response in a static map keyed by session id.
 * searchEntity and pythonSearch build or receive SQL, bind parameters through getValue, and turn
 * each row into a JSON object according to its column type name. getTableMetaData, appendWhere and
 * addFieldToWhere turn filter params into a WHERE clause whose operator depends on the column
 * type.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An instance holds only the optional current user type; the history map is static, so every
 * instance and every caller shares it.
 */
public class ChatHelper {
    /**
     * When this is null, getAccessType asks the database whether the user is a leader or in DP;
     * setCurrentUser avoids that lookup.
     */
    private EmployeeType crrUser = null;
    // last chat response per session id, sent back as history on the next call
    private static final HashMap<String, JsonObject> history = new HashMap<>();

    public ChatHelper() {
    }

    /**
     * Passes getAccessType both as the body context and, through the three-argument overload, as
     * the Accesstype header. When crrUser is null, this runs the leader/DP lookup twice, and each
     * run opens and closes its own JDBC session.
     */
    public JsonObject chamaChat(ServiceContext ctx, String text) throws Exception {
        return this.chamaChat(ctx, text, this.getAccessType());
    }

    /**
     * A null context leaves the body without a context property. Credentials always describe the
     * authenticated user here.
     */
    public JsonObject chamaChat(ServiceContext ctx, String text, String context) throws Exception {
        try {
            JsonObject body = new JsonObject();
            // Only a non-null context is written, so the remote function sees the property missing
            // rather than null.
            if (context != null) {
                body.addProperty("context", context);
            }

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accesstype", this.getAccessType());
            headers.put("Credentials", this.getCredentials());
            return this.callChat(ctx, text, body, headers);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Chats on behalf of the employee identified by company and employee code. Access type is
     * fixed to employee whatever crrUser holds, and no body is passed, so callChat creates one
     * without context.
     */
    public JsonObject chamaChat(ServiceContext ctx, String text, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accesstype", "employee");
            headers.put("Credentials", this.getCredentials(codEmp, codFunc));
            return this.callChat(ctx, text, null, headers);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Call this before chamaChat to skip the database lookup. Only DP and Leader map to the global
     * access type.
     */
    public void setCurrentUser(EmployeeType type) {
        this.crrUser = type;
    }

    /**
     * The headers map passed in is mutated, because Origin is added to it. The text is lower-cased
     * with the default locale and stripped of question and exclamation marks. For example, "Qual
     * meu SALARIO?" becomes "qual meu salario", and that normalized form is also what gets stored
     * back into history.
     */
    private JsonObject callChat(ServiceContext ctx, String text, JsonObject body, HashMap<String, String> headers) throws Exception {
        headers.put("Origin", "skw");
        text = text.toLowerCase().replace("?", "").replace("!", "");
        // The session id is the key into the shared history map, so each session keeps at most one
        // previous response.
        String jsession = LambdaHelper.getJsessionId(ctx);
        JsonObject local_history = null;
        if (history.containsKey(jsession)) {
            local_history = history.get(jsession);
        }

        // The components member is removed from the stored object itself, not from a copy, so the
        // map entry loses it as well.
        if (local_history != null && local_history.has("components")) {
            local_history.remove("components");
        }

        if (body == null) {
            body = new JsonObject();
        }

        body.addProperty("text", text);
        // Gson stores a null value as JsonNull, so a session with no kept response still sends a
        // history property whose value is null.
        body.add("history", local_history);
        String lambda_url = LambdaHelper.getUrl("ChatMain");
        JsonObject json = LambdaHelper.callLambda(ctx, lambda_url, headers, body);
        // Both error branches only add a texts array and leave the history map untouched, so the
        // previous kept response survives a failed call. An errorMessage member is echoed back as
        // the text; a bare message member is replaced by a fixed Portuguese text.
        if (json.has("errorMessage")) {
            this.buildErrorMessage(json, null);
        } else if (json.has("message")) {
            this.buildErrorMessage(json, "Ocorreu um erro ao tentar buscar a sua resposta");
        } else {
            // A missing keepHistory counts as false, so the session's history is cleared unless
            // the remote function asks to keep it.
            boolean keepHistory = json.has("keepHistory") ? JsonUtils.getBoolean(json, "keepHistory") : false;
            if (keepHistory) {
                // The normalized question is added to the response before it is stored, so the
                // next call sends both the question and the answer as history.
                json.addProperty("text", text);
                history.put(jsession, json);
            } else {
                history.remove(jsession);
            }
        }

        return json;
    }

    /**
     * With crrUser set, no database access happens. Otherwise a JDBC wrapper is obtained for the
     * ProcessoManager checks and closed in finally. Being a leader or being in DP is enough for
     * global; anything else yields employee.
     */
    private String getAccessType() throws Exception {
        JdbcWrapper jdbc = null;
        try {
            if (this.crrUser == null) {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                if (!ProcessoManager.isLeader(jdbc) && !ProcessoManager.isDP(jdbc)) {
                    return "employee";
                }

                return "global";
            }

            if (this.crrUser == EmployeeType.DP || this.crrUser == EmployeeType.Leader) {
                return "global";
            }

            return "employee";
        } catch (Exception e) {
            throw e;
        } finally {
            if (jdbc != null) {
                jdbc.closeSession();
            }

        }
    }

    /**
     * Mutates the response in place by adding a texts array with exactly one string. A null error
     * copies the errorMessage member; any other value is used as given.
     */
    private void buildErrorMessage(JsonObject json, String error) {
        JsonArray texts = new JsonArray();
        if (error == null) {
            texts.add(new JsonPrimitive(JsonUtils.getString(json, "errorMessage")));
        } else {
            texts.add(new JsonPrimitive(error));
        }

        json.add("texts", texts);
    }

    /**
     * Builds a JSON credentials string for the authenticated user. UserId and UserName come from
     * AuthenticationInfo, and the IsLeader and IsDp flags come from ProcessoManager. The employee
     * linked to the user through TSIUSU is then looked up. Without a linked employee, codEmp,
     * codFunc, LastName and FullName are absent and UserName stays the login name.
     */
    private String getCredentials() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The payroll session is opened on the wrapper before ProcessoManager and the native
            // query use it.
            JdbcWrapperFolha.openSession(jdbc);
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            JsonObject credentials = new JsonObject();
            credentials.addProperty("UserId", codUsu.toString());
            credentials.addProperty("UserName", AuthenticationInfo.getCurrent().getName());
            credentials.addProperty("IsLeader", ProcessoManager.isLeader(jdbc));
            credentials.addProperty("IsDp", ProcessoManager.isDP(jdbc));
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FUN.NOMEFUNC, USU.CODEMP, USU.CODFUNC FROM TSIUSU USU INNER JOIN TFPFUN FUN ");
            sql.appendSql("ON FUN.CODEMP=USU.CODEMP AND FUN.CODFUNC=USU.CODFUNC WHERE USU.CODUSU=:CODUSU");
            sql.setNamedParameter("CODUSU", codUsu);
            res = sql.executeQuery();
            // Only the first matching row is read. buildUserName then replaces the login-based
            // UserName with the first word of the employee name.
            if (res.next()) {
                credentials.addProperty("codEmp", res.getBigDecimal("CODEMP"));
                credentials.addProperty("codFunc", res.getBigDecimal("CODFUNC"));
                this.buildUserName(credentials, res.getString("NOMEFUNC"));
            }

            return credentials.toString();
        } catch (Exception e) {
            throw e;
        } finally {
            // The statement is released before the result set is closed, and the JapeSession is
            // closed last, whether the method returned or threw.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                try {
                    res.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                res = null;
            }

            JapeSession.close(hnd);
        }
    }

    /**
     * Builds credentials for a specific employee instead of the logged-in user. UserId is resolved
     * from the employee's CPF through PortalRhMaisHelper, and both flags come from the same query
     * row. If no row matches, a registered error is thrown instead of returning partial
     * credentials.
     */
    private String getCredentials(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            // PERTENCEDP drives IsDp, and the subquery result LIDERADOS drives IsLeader.
            sql.appendSql("SELECT FUN.PERTENCEDP, FUN.NOMEFUNC, FUN.CPF, (");
            // Counts TCSRUS rows for every user account linked to the same company and employee
            // code. For example, two linked users with three rows in total give LIDERADOS 3.
            sql.appendSql("    SELECT COUNT(*) FROM TCSRUS WHERE CODUSU IN (SELECT CODUSU FROM TSIUSU WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC)");
            sql.appendSql(") AS LIDERADOS ");
            sql.appendSql("FROM TFPFUN FUN WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            if (res.next()) {
                PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
                JsonObject credentials = new JsonObject();
                credentials.addProperty("UserId", helper.getCodUsu(res.getString("CPF"), codFunc, codEmp));
                // Any positive count marks the employee as a leader; zero means not a leader.
                credentials.addProperty("IsLeader", res.getInt("LIDERADOS") > 0);
                // Only the exact value "S" marks DP membership; a null or any other value gives
                // false.
                credentials.addProperty("IsDp", "S".equals(res.getString("PERTENCEDP")));
                credentials.addProperty("codEmp", codEmp);
                credentials.addProperty("codFunc", codFunc);
                this.buildUserName(credentials, res.getString("NOMEFUNC"));
                return credentials.toString();
            }

            // Thrown inside the try, so the catch rethrows it and finally still releases the
            // statement, result set and session.
            throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E00930", new Exception("Nenhum funcion\u00e1rio ativo encontrado!"));
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                try {
                    res.close();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }

                res = null;
            }

            JapeSession.close(hnd);
        }

    }

    /**
     * Splits the name on single whitespace characters. For example, "Ana Maria Souza" gives
     * UserName "Ana", LastName "Souza" and FullName "Ana Maria Souza". A one-word name gives the
     * same UserName and LastName, and a null name adds nothing.
     */
    private void buildUserName(JsonObject json, String name) {
        if (name != null) {
            String[] nomes = name.split("\\s");
            json.addProperty("UserName", nomes[0]);
            json.addProperty("LastName", nomes[nomes.length - 1]);
            json.addProperty("FullName", name);
        }
    }

    /**
     * Reads the searchEntity object from the request body. It runs either a query assembled from
     * select_table, select_field, params and select_criteria, or a manual_query with named
     * parameters. The response is written in finally, so the caller always receives finalResult,
     * holding either the rows or the exception object.
     */
    public void searchEntity(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject finalResult = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject searchEntity = requestBody.getAsJsonObject("searchEntity");
            // A fresh helper is used only for metadata, WHERE building and value conversion, none
            // of which read crrUser.
            ChatHelper helper = new ChatHelper();
            sql = new NativeSql(jdbc);
            StringBuffer query = new StringBuffer();
            StringBuilder fields = new StringBuilder();
            String manual_query = JsonUtils.getString(searchEntity, "manual_query");
            String tableName = JsonUtils.getString(searchEntity, "select_table");
            JsonArray result;
            if (manual_query == null) {
                String alias = null;
                // Column type names of the table let each param be bound with the right Java type
                // and operator.
                HashMap<String, String> tableInfo = helper.getTableMetaData(jdbc, tableName);
                if (searchEntity.has("select_alias")) {
                    alias = JsonUtils.getString(searchEntity, "select_alias");
                }

                // Fields are joined with commas and prefixed by the alias when one is given. For
                // example, ["CODEMP","NOME"] with alias "F" becomes "F.CODEMP,F.NOME".
                JsonArray selectFields = searchEntity.getAsJsonArray("select_field");
                Iterator<JsonElement> fieldIterator = selectFields.iterator();

                while(fieldIterator.hasNext()) {
                    JsonElement je = fieldIterator.next();
                    // A comma is added only once something has already been written, so the first
                    // field has no leading separator.
                    if (!fields.toString().equals("")) {
                        fields.append(",");
                    }

                    String field = je.getAsJsonPrimitive().getAsString();
                    if (alias == null) {
                        fields.append(field);
                    } else {
                        fields.append(alias + "." + field);
                    }
                }

                query.append("SELECT ");
                query.append(fields.toString());
                query.append(" FROM ");
                query.append(tableName);
                if (alias != null) {
                    query.append(" ");
                    query.append(alias);
                }

                // A WHERE clause is written only for a non-empty params array; each param is
                // joined with AND and formatted by appendWhere.
                if (searchEntity.has("params") && searchEntity.getAsJsonArray("params").size() > 0) {
                    query.append(" WHERE ");
                    StringBuilder where = new StringBuilder();
                    JsonArray paramsArray = searchEntity.getAsJsonArray("params");
                    Iterator<JsonElement> paramIterator = paramsArray.iterator();

                    while(paramIterator.hasNext()) {
                        JsonElement je = paramIterator.next();
                        if (!where.toString().equals("")) {
                            where.append(" AND ");
                        }

                        JsonObject param = je.getAsJsonObject();
                        helper.appendWhere(where, sql, param, tableInfo);
                    }

                    query.append(where.toString());
                }

                // select_criteria is appended as raw SQL. It is joined with AND when params
                // already opened a WHERE clause, and otherwise starts the WHERE itself.
                if (searchEntity.has("select_criteria")) {
                    if (searchEntity.has("params") && searchEntity.getAsJsonArray("params").size() > 0) {
                        query.append(" AND ");
                    } else {
                        query.append(" WHERE ");
                    }

                    query.append(JsonUtils.getString(searchEntity, "select_criteria"));
                }
            } else {
                // In manual mode the query text is used as given. Each parameter is bound by its
                // param name, with its value converted by getValue using the supplied type.
                JsonArray manual_query_parameters = searchEntity.getAsJsonArray("manual_query_parameters");
                query.append(manual_query);
                if (manual_query_parameters != null) {
                    Iterator<JsonElement> paramIterator = manual_query_parameters.iterator();

                    while(paramIterator.hasNext()) {
                        JsonElement je = paramIterator.next();
                        JsonObject json = je.getAsJsonObject();
                        sql.setNamedParameter(JsonUtils.getString(json, "param"), helper.getValue(JsonUtils.getString(json, "value"), JsonUtils.getString(json, "type")));
                    }
                }
            }

            // Macros in the query are translated in place for the connection's dialect before the
            // text is handed to NativeSql.
            MacroTranslator.translate(jdbc.getDialect(), query);
            sql.appendSql(query.toString());
            res = sql.executeQuery();
            result = new JsonArray();
            ResultSetMetaData meta = res.getMetaData();
            int columnCount = meta.getColumnCount();

            // Each row becomes a JSON object keyed by the upper-case column name. Columns whose
            // type name is not listed here are left out. Null TEXT, VARCHAR and VARCHAR2 values
            // are omitted, while null DATE, DATETIME and TIMESTAMP values become empty strings.
            while(res.next()) {
                JsonObject json = new JsonObject();

                for(int i = 1; i <= columnCount; ++i) {
                    // Values are read back by column name, so each column needs a distinct name in
                    // the select list.
                    String column = meta.getColumnName(i).toUpperCase();
                    String type = meta.getColumnTypeName(i).toUpperCase();
                    if ("NUMBER".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("FLOAT".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("MONEY".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("NUMERIC".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("INT".equals(type)) {
                        json.addProperty(column, res.getInt(column));
                    } else if ("SMALLINT".equals(type)) {
                        json.addProperty(column, res.getInt(column));
                    } else if ("CHAR".equals(type)) {
                        json.addProperty(column, res.getString(column));
                    } else if ("TEXT".equals(type)) {
                        if (res.getString(column) != null) {
                            json.addProperty(column, new String(res.getString(column).getBytes("UTF-8")));
                        }
                    } else if ("BLOB".equals(type)) {
                        json.addProperty(column, FileUtils.GetImage(res.getBlob(column)));
                    } else if ("DATE".equals(type)) {
                        if (res.getDate(column) != null) {
                            json.addProperty(column, TimeUtils.formataDDMMYYYY(res.getDate(column)));
                        } else {
                            json.addProperty(column, "");
                        }
                    } else if ("DATETIME".equals(type)) {
                        if (res.getTimestamp(column) != null) {
                            json.addProperty(column, TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp(column)));
                        } else {
                            json.addProperty(column, "");
                        }
                    } else if ("TIMESTAMP".equals(type)) {
                        if (res.getTimestamp(column) != null) {
                            json.addProperty(column, TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp(column)));
                        } else {
                            json.addProperty(column, "");
                        }
                    } else if ("VARCHAR".equals(type)) {
                        if (res.getString(column) != null) {
                            json.addProperty(column, new String(res.getString(column).getBytes("UTF-8")));
                        }
                    } else if ("VARCHAR2".equals(type) && res.getString(column) != null) {
                        json.addProperty(column, new String(res.getString(column).getBytes("UTF-8")));
                    }
                }

                result.add(json);
            }

            // Rows are wrapped under the result key of a success object.
            finalResult = FolhaReturnObject.createSuccessReturnObject("result", result);
        } catch (Exception e) {
            finalResult = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel fazer a busca.", e);
            // The return still passes through finally, which sends this exception object as the
            // response and closes the session.
            return;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                res = null;
            }

            // Setting the response here covers the success path, the exception path and the early
            // return alike.
            ctx.setJsonResponse(finalResult);
            JapeSession.close(hnd);
        }

    }

    /**
     * Takes its request JSON from the HTTP header named payload instead of the body. The JSON
     * carries a query string and optional params, which are bound by name after the macro
     * translation. A missing header yields an empty success object and runs no query.
     */
    public void pythonSearch(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject finalResult = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            String payload = ctx.getHttpRequest().getHeader("payload");
            if (payload == null) {
                finalResult = FolhaReturnObject.createSuccessReturnObject();
                // Returning inside try still runs finally, which sends the empty success object
                // and closes the session.
                return;
            }

            JsonParser parser = new JsonParser();
            JsonObject requestBody = parser.parse(payload).getAsJsonObject();
            ChatHelper helper = new ChatHelper();
            sql = new NativeSql(jdbc);
            StringBuffer query = new StringBuffer();
            query.append(JsonUtils.getString(requestBody, "query"));
            MacroTranslator.translate(jdbc.getDialect(), query);
            sql.appendSql(query.toString());
            // Parameter objects here use the key name, where manual parameters in searchEntity use
            // param. Both are converted by getValue.
            if (requestBody.has("params")) {
                JsonArray params = requestBody.getAsJsonArray("params");
                Iterator<JsonElement> paramIterator = params.iterator();

                while(paramIterator.hasNext()) {
                    JsonElement je = paramIterator.next();
                    JsonObject json = je.getAsJsonObject();
                    sql.setNamedParameter(JsonUtils.getString(json, "name"), helper.getValue(JsonUtils.getString(json, "value"), JsonUtils.getString(json, "type")));
                }
            }

            res = sql.executeQuery();
            JsonArray result = new JsonArray();
            ResultSetMetaData meta = res.getMetaData();
            int columnCount = meta.getColumnCount();

            // Unlike searchEntity, every listed column is added even when its value is null, and
            // Gson stores a null string or number as JsonNull.
            while(res.next()) {
                JsonObject json = new JsonObject();

                for(int i = 1; i <= columnCount; ++i) {
                    String column = meta.getColumnName(i).toUpperCase();
                    String type = meta.getColumnTypeName(i).toUpperCase();
                    if ("NUMBER".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("FLOAT".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("MONEY".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("NUMERIC".equals(type)) {
                        json.addProperty(column, res.getBigDecimal(column));
                    } else if ("INT".equals(type)) {
                        json.addProperty(column, res.getInt(column));
                    } else if ("SMALLINT".equals(type)) {
                        json.addProperty(column, res.getInt(column));
                    } else if ("VARCHAR".equals(type)) {
                        json.addProperty(column, res.getString(column));
                    } else if ("VARCHAR2".equals(type)) {
                        json.addProperty(column, res.getString(column));
                    } else if ("CHAR".equals(type)) {
                        json.addProperty(column, res.getString(column));
                    } else if ("TEXT".equals(type)) {
                        json.addProperty(column, res.getString(column));
                    } else if ("DATE".equals(type)) {
                        // Date and timestamp values go straight to TimeUtils with no null check
                        // first.
                        json.addProperty(column, TimeUtils.formataDDMMYYYY(res.getDate(column)));
                    } else if ("DATETIME".equals(type)) {
                        json.addProperty(column, TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp(column)));
                    } else if ("TIMESTAMP".equals(type)) {
                        json.addProperty(column, TimeUtils.formataDDMMYYYYHHMMSS(res.getTimestamp(column)));
                    } else if ("BLOB".equals(type)) {
                        json.addProperty(column, FileUtils.GetImage(res.getBlob(column)));
                    }
                }

                result.add(json);
            }

            finalResult = FolhaReturnObject.createSuccessReturnObject("result", result);
        } catch (Exception e) {
            finalResult = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel fazer a busca.", e);
            return;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                res = null;
            }

            ctx.setJsonResponse(finalResult);
            JapeSession.close(hnd);
        }

    }

    /**
     * Runs SELECT * on the table only to read its metadata; no row is fetched. It returns a map
     * from upper-case column name to upper-case type name, for example CODEMP mapped to NUMBER.
     */
    public HashMap<String, String> getTableMetaData(JdbcWrapper jdbc, String table) throws Exception {
        HashMap<String, String> metaData = new HashMap<String, String>();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM " + table);
            res = sql.executeQuery();
            ResultSetMetaData meta = res.getMetaData();
            int columnCount = meta.getColumnCount();

            for(int i = 1; i <= columnCount; ++i) {
                String column = meta.getColumnName(i).toUpperCase();
                String type = meta.getColumnTypeName(i).toUpperCase();
                metaData.put(column, type);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                res = null;
            }

        }

        // Column names are upper-case keys, so a param name that differs in case gets no type.
        return metaData;
    }

    /**
     * A field missing from the metadata gets a null type. An array value then takes the range
     * branch and a single value takes the equality branch, and getValue returns null for a null
     * type.
     */
    public void appendWhere(StringBuilder where, NativeSql sql, JsonObject param, HashMap<String, String> metaData) throws Exception {
        String field = JsonUtils.getString(param, "name");
        JsonElement value = param.get("value");
        String type = metaData.get(field);
        this.addFieldToWhere(where, sql, field, value, type);
    }

    /**
     * Chooses the operator from the value shape and column type. A numeric array becomes a literal
     * IN list. A text array becomes an IN list of bound parameters named field + "IN" + index. Any
     * other array becomes a strict range over its first two elements. A single text value uses
     * LIKE, and any other single value uses equality.
     */
    public void addFieldToWhere(StringBuilder where, NativeSql sql, String field, JsonElement value, String type) throws Exception {
        if (value.isJsonArray()) {
            if (this.isNumeric(type) || this.isText(type)) {
                String in = "(";
                int index = 0;
                Iterator<JsonElement> elemIterator = value.getAsJsonArray().iterator();

                while(elemIterator.hasNext()) {
                    JsonElement elem = elemIterator.next();
                    // The list still equal to "(" means no element has been written yet, so no
                    // comma is needed.
                    if (!in.equals("(")) {
                        in = in + ",";
                    }

                    // Numeric values are written into the SQL text as the string form of
                    // getValue's result. For example, [1,2] on a NUMBER column gives "CODEMP IN
                    // (1.0,2.0)", and on an INT column gives "(1,2)".
                    if (this.isNumeric(type)) {
                        in = in + this.getValue(elem.getAsString(), type);
                    } else {
                        // text values are bound as parameters
                        String paramName = field + "IN" + index;
                        in = in + ":" + paramName;
                        sql.setNamedParameter(paramName, this.getValue(elem.getAsString(), type));
                    }

                    // The index only keeps parameter names distinct. For example, NOME with two
                    // values binds NOMEIN0 and NOMEIN1.
                    index++;
                }

                in = in + ")";
                where.append(field + " IN " + in);
            } else {
                // non numeric and non text values in an array are a range
                where.append(field + " > :" + field + "1" + " AND " + field + " < :" + field + "2");
                // Needs at least two elements; a shorter array makes JsonArray.get throw. Bounds
                // are strict, so values equal to either end are excluded.
                sql.setNamedParameter(field + "1", this.getValue(value.getAsJsonArray().get(0).getAsString(), type));
                sql.setNamedParameter(field + "2", this.getValue(value.getAsJsonArray().get(1).getAsString(), type));
            }
        } else if (this.isText(type)) {
            where.append(field + " LIKE :" + field);
            // The value is bound unchanged, so any LIKE wildcards must already be in the value the
            // caller sends.
            sql.setNamedParameter(field, this.getValue(value.getAsString(), type));
        } else {
            where.append(field + "= :" + field);
            sql.setNamedParameter(field, this.getValue(value.getAsString(), type));
        }

    }

    /**
     * Converts a string to the Java type matching a database type name. Parsing failures throw, as
     * NumberFormatException or ParseException from the date parser.
     */
    public Object getValue(String value, String type) throws Exception {
        if ("NUMBER".equals(type)) {
            // The value is parsed as a double first. For example, "10" becomes BigDecimal 10.0
            // with scale 1, and MONEY, NUMERIC and SMALLINT are handled the same way.
            return BigDecimal.valueOf(Double.parseDouble(value));
        } else if ("FLOAT".equals(type)) {
            return Float.parseFloat(value);
        } else if ("MONEY".equals(type)) {
            return BigDecimal.valueOf(Double.parseDouble(value));
        } else if ("NUMERIC".equals(type)) {
            return BigDecimal.valueOf(Double.parseDouble(value));
        } else if ("INT".equals(type)) {
            // INT accepts only an integer string, so "10.0" throws here even though NUMBER would
            // accept it.
            return Integer.parseInt(value);
        } else if ("SMALLINT".equals(type)) {
            return BigDecimal.valueOf(Double.parseDouble(value));
        } else if ("VARCHAR".equals(type)) {
            return value;
        } else if ("VARCHAR2".equals(type)) {
            return value;
        } else if ("CHAR".equals(type)) {
            return value;
        } else if ("TEXT".equals(type)) {
            return value;
        } else {
            // The date types expect day/month/year text, with time of day added for DATETIME and
            // TIMESTAMP, and all three return a Timestamp.
            SimpleDateFormat sdf;
            Date dhAjuste;
            if ("DATE".equals(type)) {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                dhAjuste = sdf.parse(value);
                return new Timestamp(dhAjuste.getTime());
            } else if ("DATETIME".equals(type)) {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                dhAjuste = sdf.parse(value);
                return new Timestamp(dhAjuste.getTime());
            } else if ("TIMESTAMP".equals(type)) {
                sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                dhAjuste = sdf.parse(value);
                return new Timestamp(dhAjuste.getTime());
            } else {
                // An unknown or null type gives null, which the caller then binds as the parameter
                // value.
                return null;
            }
        }
    }

    /**
     * Matches only these exact upper-case names, so a null or lower-case type is never numeric.
     */
    public boolean isNumeric(String type) {
        return "NUMBER".equals(type) || "FLOAT".equals(type) || "MONEY".equals(type) || "NUMERIC".equals(type) || "INT".equals(type) || "SMALLINT".equals(type);
    }

    /**
     * Date types are neither text nor numeric, which sends date arrays in addFieldToWhere to the
     * range branch.
     */
    public boolean isText(String type) {
        return "VARCHAR".equals(type) || "VARCHAR2".equals(type) || "CHAR".equals(type) || "TEXT".equals(type);
    }
}
