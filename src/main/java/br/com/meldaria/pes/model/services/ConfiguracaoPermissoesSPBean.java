/*
 * Backs a permissions-configuration screen: it lists users, contractor (TFPVPJ) entries and
 * leaders for selection, and maintains groups, group permissions and group companies. Every public
 * handler takes a ServiceContext, reads its JSON body, opens a JapeSession and the folha JDBC
 * session, hands the work to a private helper and writes the outcome with ctx.setJsonResponse in a
 * finally block. Read helpers build SQL text with a StringBuilder and run it through either a
 * plain NativeSql or a FolhaSqlProvider, depending on whether the request carried jsonInfo. Write
 * helpers put their statements in a body passed to JapeSession.execWithAutonomousTX. Group
 * creation and deletion also add or remove ProcessoManager settings for that group code.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.PermissoesHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider.FolhaSqlProviderBuilder;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * The public handlers share one frame: the session is opened first and closed in finally, and a
 * caught exception becomes a FolhaReturnObject error object. When the inherited context is set,
 * they also call setRollbackOnly. A return inside catch does not skip finally, so the error object
 * is still written to the response.
 */
public class ConfiguracaoPermissoesSPBean extends BaseSPBean implements SessionBean {
    /**
     * Builds a comma-separated CODUSU list from the optional USUS array and passes it to the
     * helper as an exclusion list. For example, [{CODUSU:5},{CODUSU:12}] yields "5,12". A missing
     * or empty USUS leaves the list null, which the helper reads as "exclude nobody". The json
     * variable serves as the loop's scratch object before it holds the result.
     */
    public void loadUsers(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray usus = null;
            String usuList = null;
            if (JsonUtils.getJsonElement(requestBody, "USUS") != null) {
                usus = JsonUtils.getJsonElement(requestBody, "USUS").getAsJsonArray();

                if (usus.size() > 0) {
                    // The list starts as "" only once at least one entry exists, so an empty array
                    // still gives null rather than an empty NOT IN list.
                    usuList = "";
                    for (int i = 0; i < usus.size(); i++) {
                        json = usus.get(i).getAsJsonObject();
                        // toPlainString avoids exponent notation; a BigDecimal built as 1E+2 is
                        // written as "100", not "1E+2". This keeps the SQL fragment numeric.
                        usuList += json.get("CODUSU").getAsBigDecimal().toPlainString();
                        // A comma follows every element except the last, so three entries give
                        // "a,b,c" with no trailing separator.
                        if (i < usus.size() - 1)
                            usuList += ",";
                    }
                }
            }
            // Gson's getAsJsonObject returns null for a missing member, so without jsonInfo the
            // helper falls back to a plain NativeSql query.
            json = loadUsers(jdbc, usuList, requestBody.getAsJsonObject("jsonInfo"));
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is swallowed here and never rethrown. The caller only sees the error
            // object that finally writes.
            json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# usuários para seleção", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(json);
            JapeSession.close(hnd);
        }
    }

    /**
     * Same request handling as loadUsers, but it delegates to the helper that also returns TFPVPJ
     * rows and NOMEFUNC.
     */
    public void loadUsersWithPJs(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray usus = null;
            String usuList = null;
            if (JsonUtils.getJsonElement(requestBody, "USUS") != null) {
                usus = JsonUtils.getJsonElement(requestBody, "USUS").getAsJsonArray();

                if (usus.size() > 0) {
                    usuList = "";
                    for (int i = 0; i < usus.size(); i++) {
                        json = usus.get(i).getAsJsonObject();
                        usuList += json.get("CODUSU").getAsBigDecimal().toPlainString();
                        if (i < usus.size() - 1)
                            usuList += ",";
                    }
                }
            }
            json = loadUsersWithPJs(jdbc, usuList, requestBody.getAsJsonObject("jsonInfo"));
        } catch (Exception e) {
            e.printStackTrace();
            json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# usuários para seleção", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(json);
            JapeSession.close(hnd);
        }
    }

    /**
     * Resolves the requester's CODUSU from codEmp/codFunc and lists the users related to it. When
     * no user maps to that pair, it answers {"USUARIOS": []} without querying.
     */
    public void loadLeaders(ServiceContext ctx) throws Exception{
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            // FolhaUtils.getCodUsu may return null; the branch below treats that as "no related
            // users" instead of passing null to the query.
            BigDecimal codUsu = FolhaUtils.getCodUsu(jdbc, codEmp, codFunc);

            if (codUsu != null) {
                json = loadLeaders(jdbc, requestBody.getAsJsonObject("jsonInfo"), codUsu);
            } else {
                // Mirrors the helper's USUARIOS key so the screen reads the same shape whether or
                // not a user was found.
                json = new JsonObject();
                JsonArray usuarios = new JsonArray();
                json.add("USUARIOS", usuarios);
            }
        } catch (Exception e) {
            e.printStackTrace();
            json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# usuários para seleção", e);
            if (context != null) {
                context.setRollbackOnly();
            }
            // Unlike most handlers here, this one rethrows after building the error object.
            // finally still sets that object as the response before the exception propagates.
            throw e;
        } finally {
            ctx.setJsonResponse(json);
            JapeSession.close(hnd);
        }

    }

    /**
     * Collects the CODUSU of every employee in funcionariosSelecionados and lists the users
     * related to any of them. For example, two employees mapping to users 3 and 7 produce "3,7"
     * for loadLeaders2.
     */
    public void loadLeaders2(ServiceContext ctx) throws Exception{
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject json = null, jsonItem = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            // The array is iterated with no null check, so the request has to carry
            // funcionariosSelecionados.
            JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionariosSelecionados");
            Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();
            json = new JsonObject();
            BigDecimal codUsu;

            String codUsuLideresString = "";
            int i = 0;
            while(funcionariosIterator.hasNext()){
                // Each element is cast straight to JsonObject, so every entry must be an object
                // carrying CODEMP and CODFUNC.
                json = (JsonObject) funcionariosIterator.next();
                codEmp = JsonUtils.getBigDecimal(json, "CODEMP");
                codFunc = JsonUtils.getBigDecimal(json, "CODFUNC");
                // codEmp and codFunc are overwritten per element; the CODUSU lookup uses the
                // element's values, not the top-level ones.
                codUsu = FolhaUtils.getCodUsu(jdbc, codEmp, codFunc);
                codUsuLideresString += codUsu;
                // The separator test compares the running index with the array size, giving the
                // same "a,b,c" layout as the loops above.
                if(i != (funcionarios.size()-1))
                    codUsuLideresString += ",";
                i++;
            }

            // The result goes into jsonItem, so if anything fails first, jsonItem stays null and
            // finally writes a null response.
            jsonItem = loadLeaders2(jdbc, requestBody.getAsJsonObject("jsonInfo"), codUsuLideresString);
        } catch (Exception e) {
            e.printStackTrace();
            if (context != null) {
                context.setRollbackOnly();
            }
            throw e;
        } finally {
            ctx.setJsonResponse(jsonItem);
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the current user's permissions for one screen as {error:false, permissions} or
     * {error:true, errorMsg}. It builds its own flag object instead of using FolhaReturnObject, so
     * callers check "error" here rather than the shared return-object fields.
     */
    public void getUserPermissions(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String tela = JsonUtils.getString(requestBody, "TELA");
            // The user id comes from AuthenticationInfo, not from the request body, so the body
            // chooses only the screen.
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            JsonObject permissions = PermissoesHelper.getPermissions(codUsu, tela);

            result = new JsonObject();
            result.addProperty("error", false);
            result.add("permissions", permissions);
        } catch (Exception e) {
            result = new JsonObject();
            result.addProperty("error", true);
            result.addProperty("errorMsg",
                    "#Não foi possível# carregar as configurações das permissões do usuário: " + e.getMessage());
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Answers with the permission catalogue for one screen together with every group, so the
     * configuration screen gets both in a single call.
     */
    public void getPermissionList(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String tela = JsonUtils.getString(requestBody, "TELA");
            // ID is the numeric screen id matched against TELA_ID; TELA is the dotted screen name
            // that getPermissionList narrows by its last segment.
            int id = JsonUtils.getInt(requestBody, "ID");

            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("PERMISSIONS", getPermissionList(jdbc, tela, id));
            result.add("GRUPOS", getGrupos(jdbc));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# tela para configurar permissão",
                    e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    public void getGrupos(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // Puts the group array under GRUPOS, the same key getPermissionList uses, so both
            // answers share one layout.
            result = FolhaReturnObject.createSuccessReturnObject("GRUPOS", getGrupos(jdbc));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# grupos", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    public void addNewGrupo(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            String nome = JsonUtils.getString(requestBody, "NOME");

            // The GRUPO value is {CODGRU, NOMEGRU} for the row just inserted, which lets the
            // screen add the group without reloading.
            result = FolhaReturnObject.createSuccessReturnObject("GRUPO", addNewGrupo(jdbc, nome));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao adicionar grupo", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists the members of one group. A failure inside the inner try is reported as ERR true on
     * the success object and does not mark rollback. The outer catch covers failures before that
     * point, such as reading the body.
     */
    public void getUsusInGroup(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codGru = JsonUtils.getBigDecimal(requestBody, "CODGRU");

            // This success object is only the fallback for the inner catch. On success the
            // helper's return object replaces it, and that object has no ERR key.
            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("ERR", false);
            try {
                // Null exclusion list and null jsonInfo: every member of the group is returned
                // through a plain NativeSql query.
                result = loadUsersWithPJs(jdbc, null, null, codGru);
            } catch (Exception e) {
                result.addProperty("ERR", true);
                e.printStackTrace();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# usuários do grupo", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }


    /**
     * Returns TFPGRUPER rows of one group for one screen under PERMS. A query failure leaves PERMS
     * absent and sets ERR true without marking rollback.
     */
    public void getPermissionsInGroup(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codGru = JsonUtils.getBigDecimal(requestBody, "CODGRU");
            // Here TELA is read as an int screen id, unlike getPermissionList where TELA is the
            // screen name.
            int tela = JsonUtils.getInt(requestBody, "TELA");

            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("ERR", false);
            try {
                result.add("PERMS", getGroupPermissions(jdbc, codGru, tela));
            } catch (Exception e) {
                result.addProperty("ERR", true);
                e.printStackTrace();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# os grupos", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes a group and its dependent rows. A failure in the helper is reported as ERR true on a
     * success object, and this handler's context is not marked for rollback.
     */
    public void deleteGrupo(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codgru = JsonUtils.getBigDecimal(requestBody, "CODGRU");

            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("ERR", false);
            try {
                deleteGrupo(jdbc, codgru);
            } catch (Exception e) {
                e.printStackTrace();
                result.addProperty("ERR", true);
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao deletar grupo", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Saves a group's membership and companies. Each pair, ORG_/SEL_ for users and for companies,
     * is applied only when both of its arrays are present and not JSON null, so the screen may
     * send either pair alone.
     */
    public void saveGrupo(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codGru = JsonUtils.getBigDecimal(requestBody, "CODGRU");

            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("ERR", false);

            if (isJsonNotNull(requestBody, "ORG_USU") && isJsonNotNull(requestBody, "SEL_USU")) {
                JsonArray orgUsu = JsonUtils.getJsonElement(requestBody, "ORG_USU").getAsJsonArray();
                JsonArray selUsu = JsonUtils.getJsonElement(requestBody, "SEL_USU").getAsJsonArray();

                // User membership changes are done by PermissoesHelper.updateGroupUsers; company
                // changes are done by updateGroupEmpresas in this class.
                PermissoesHelper.updateGroupUsers(jdbc, orgUsu, selUsu, codGru);
            }
            if (isJsonNotNull(requestBody, "ORG_EMP") && isJsonNotNull(requestBody, "SEL_EMP")) {
                JsonArray orgEmp = JsonUtils.getJsonElement(requestBody, "ORG_EMP").getAsJsonArray();
                JsonArray selEmp = JsonUtils.getJsonElement(requestBody, "SEL_EMP").getAsJsonArray();

                updateGroupEmpresas(jdbc, orgEmp, selEmp, codGru);
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao salvar grupo", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Replaces the group's permissions from the original (ORG_PROP) and selected (SEL_PROP) lists.
     * A helper failure is reported as ERR true without marking rollback.
     */
    public void saveGroupSettings(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // Both arrays are read with no presence check; if one is missing, getJsonElement's
            // result is dereferenced and the outer catch answers with the error object.
            JsonArray orgProp = JsonUtils.getJsonElement(requestBody, "ORG_PROP").getAsJsonArray();
            JsonArray selProp = JsonUtils.getJsonElement(requestBody, "SEL_PROP").getAsJsonArray();
            BigDecimal codGru = JsonUtils.getBigDecimal(requestBody, "CODGRU");

            result = FolhaReturnObject.createSuccessReturnObject();
            result.addProperty("ERR", false);
            try {
                updateGroupPermissions(jdbc, orgProp, selProp, codGru);
            } catch (Exception e) {
                result.addProperty("ERR", true);
                e.printStackTrace();
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar alterações", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Grants the whole permission catalogue to every group in the "grupos" array, whose entries
     * are {CODGRU} objects.
     */
    public void setAllPermissions(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray codGrus = requestBody.getAsJsonArray("grupos");

            setAllPermissions(jdbc, codGrus);

            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar alterações", e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /**
     * Works only on the request body: it returns, under ADDFUNCS, the selected entries whose
     * CODUSU is not already in usuAntigos. The first occurrence is kept and first-seen order is
     * preserved. Example: selected CODUSU [5,7,5,9] with old [7] returns the objects for 5 and 9.
     */
    public void validaUsus(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        List<BigDecimal> ususNovos = new ArrayList<>();
        List<BigDecimal> ususAntigos = new ArrayList<>();
        Map<BigDecimal, JsonObject> ususAdicionados = new HashMap<>();
        JsonArray funcsAdd = new JsonArray();
        BigDecimal codAtual = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // Gson's getAsJsonArray returns null for a missing member. A missing selFuncsArray
            // therefore fails in the loop below and is answered with the error object.
            JsonArray selectedUsus = requestBody.getAsJsonArray("selFuncsArray");
            JsonArray usuAntigos = requestBody.getAsJsonArray("usuAntigos");

            if (ususNovos != null) {
                for (int i = 0; i < selectedUsus.size(); i++) {
                    codAtual = selectedUsus.get(i).getAsJsonObject().get("CODUSU").getAsBigDecimal();
                    // List.contains and the HashMap key rely on BigDecimal.equals, which also
                    // compares scale, so 5 and 5.0 count as different users.
                    if (!ususNovos.contains(codAtual)) {
                        ususNovos.add(codAtual);
                        // The map keeps the first JSON object seen for each code, and that object
                        // is what ADDFUNCS returns.
                        ususAdicionados.put(codAtual, selectedUsus.get(i).getAsJsonObject());
                    }
                }
            }

            // usuAntigos is optional; without it every distinct selected user is returned.
            if (usuAntigos != null) {
                for (int i = 0; i < usuAntigos.size(); i++) {
                    codAtual = usuAntigos.get(i).getAsJsonObject().get("CODUSU").getAsBigDecimal();
                    if (!ususAntigos.contains(codAtual)) {
                        ususAntigos.add(codAtual);
                    }
                }
            }

            for (int i = 0; i < ususNovos.size(); i++) {
                // Only codes absent from the old list are emitted, so re-selecting an existing
                // member adds nothing.
                if (!ususAntigos.contains(ususNovos.get(i))) {
                    funcsAdd.add(ususAdicionados.get(ususNovos.get(i)));
                }
            }

            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("ADDFUNCS", funcsAdd);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# adicionar o(s) usuario(s).",
                    e);
            if (context != null) {
                context.setRollbackOnly();
                return;
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    /*HELPERS*/
    private JsonObject addNewGrupo(final JdbcWrapper jdbc, final String nome) throws Exception {
        // grupo is final so the anonymous transaction body can fill it; the method returns it once
        // execWithAutonomousTX has finished.
        final JsonObject grupo = new JsonObject();
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
            public Object run() throws Exception {
                NativeSql sql = new NativeSql(jdbc);

                // SELECT LAST
                BigDecimal codGru = BigDecimal.ZERO;
                sql = new NativeSql(jdbc);
                // The new code is MAX(CODGRU)+1: a highest code of 7 gives 8, and an empty table
                // gives MAX = NULL, which is mapped to 0 and becomes 1.
                sql.appendSql("SELECT MAX(CODGRU) AS LAST_NUMBER FROM TFPGRU");

                ResultSet res = sql.executeQuery();

                // An aggregate without GROUP BY returns exactly one row even on an empty table, so
                // next() is called without checking its result.
                res.next();
                codGru = res.getBigDecimal("LAST_NUMBER");
                if (codGru == null) {
                    codGru = BigDecimal.ZERO;
                }
                codGru = codGru.add(BigDecimal.ONE);

                // The select statement and its result set are released before the variable is
                // reused for the insert.
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                if (res != null) {
                    res.close();
                    res = null;
                }

                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPGRU (CODGRU, NOMEGRU) VALUES (:CODGRU, :NOMEGRU) ");
                sql.setNamedParameter("CODGRU", codGru);
                sql.setNamedParameter("NOMEGRU", nome);

                sql.executeUpdate();
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }

                // CODGRU is set only after the insert has run, so the returned object reflects the
                // row that was written.
                grupo.addProperty("CODGRU", codGru);
                grupo.addProperty("NOMEGRU", nome);

                //Adiciona as configurações iniciais
                ProcessoManager.RequestType[] procs = ProcessoManager.RequestType.values();
                // Seeds the new group with one settings entry per ProcessoManager.RequestType
                // constant, copying getProcesso's current data as JSON. A new constant therefore
                // adds one more saved entry for every group created afterwards.
                for (ProcessoManager.RequestType proc : procs) {
                    Processo data = ProcessoManager.singleton().getProcesso(proc);
                    ProcessoManager.singleton().saveProcesso(codGru, data.toJson());
                }

                // The NewTXBody result is not used; the group data travels back through the
                // captured grupo object.
                return null;
            }
        });
        return grupo;
    }

    /**
     * Replaces a group's permission rows. It deletes the rows for every CODPERM in orgProp, then
     * inserts a row for each selProp entry whose value is true. Example: orgProp codes 3 and 4
     * build "DELETE ... IN (3,4) AND CODGRU=2"; selProp
     * [{CODPERM:3,value:true},{CODPERM:4,value:false}] reinserts only 3.
     */
    private void updateGroupPermissions(final JdbcWrapper jdbc, final JsonArray orgProp, final JsonArray selProp,
                                        final BigDecimal codGru) throws Exception {
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
            public Object run() throws Exception {
                StringBuilder orgCods = new StringBuilder();
                NativeSql sql = new NativeSql(jdbc);

                // The delete is skipped for an empty orgProp, because an empty "IN ()" list is not
                // valid SQL.
                if (orgProp.size() > 0) {
                    for (int i = 0; i < orgProp.size(); i++) {
                        JsonObject prop = orgProp.get(i).getAsJsonObject();
                        // numeric conversion keeps request text out of the SQL
                        orgCods.append(JsonUtils.getBigDecimal(prop, "CODPERM"));
                        if (i != orgProp.size() - 1)
                            orgCods.append(",");
                    }
                    // The codes and codGru are written into the statement text rather than bound,
                    // so this statement takes no named parameters.
                    sql.appendSql("DELETE FROM TFPGRUPER WHERE CODPERM IN " + "(" +
                            orgCods + ") " + "AND CODGRU=" + codGru.toString());

                    sql.executeUpdate();
                    if (sql != null) {
                        NativeSql.releaseResources(sql);
                        sql = null;
                    }
                }
                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPGRUPER (CODGRU, CODPERM, TELA_ID, FUNCAO, CODUSU) " +
                        "VALUES (:CODGRU, :CODPERM, :TELA_ID, :FUNCAO, :CODUSU)");
                // Statement reuse lets one prepared INSERT run once per selected item, with only
                // the parameters changing.
                sql.setReuseStatements(true);

                for (int i = 0; i < selProp.size(); i++) {
                    JsonObject nProp = selProp.get(i).getAsJsonObject();
                    // Entries with no "value" member, or with value false, are skipped, so only
                    // ticked permissions are stored.
                    if (nProp.get("value") != null && nProp.get("value").getAsBoolean()) {
                        sql.setNamedParameter("CODGRU", codGru);
                        sql.setNamedParameter("CODPERM", JsonUtils.getBigDecimal(nProp, "CODPERM"));
                        sql.setNamedParameter("TELA_ID", JsonUtils.getInt(nProp, "TELA_ID"));
                        sql.setNamedParameter("FUNCAO", JsonUtils.getString(nProp, "FUNCAO"));
                        // Every inserted row records the authenticated user id in CODUSU.
                        sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

                        sql.executeUpdate();
                    }

                }
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                return null;
            }
        });
    }

    /**
     * Lists users joined to their TFPFUN row, filtered to SITUACAO 1 or null, VINCULO other than
     * 99 and CODUSU other than 0. It can restrict the list to one group and exclude the codes in
     * ususList. EMAIL falls back from USU.EMAIL to USUARIOSMTP to FUN.EMAIL. Only the first codGru
     * vararg is used.
     */
    private JsonObject loadUsers(JdbcWrapper jdbc, String ususList, JsonObject jsonInfo, BigDecimal... codGru)
            throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        // Calling with no varargs gives an empty array and an explicit null gives null; both mean
        // "no group filter".
        boolean hasCodGru = codGru != null && codGru.length > 0;
        stringBuilder.append("SELECT USU.CODUSU, USU.CODFUNC, USU.CODEMP, USU.NOMEUSU, FUN.NOMEFUNC, FUN.IMAGEM, (CASE ");
        stringBuilder.append("  WHEN USU.EMAIL IS NOT NULL THEN USU.EMAIL ");
        stringBuilder.append("  WHEN USU.USUARIOSMTP IS NOT NULL THEN USU.USUARIOSMTP ");
        stringBuilder.append("  ELSE FUN.EMAIL END ");
        stringBuilder.append(") AS EMAIL ");
        stringBuilder.append("FROM TSIUSU USU INNER JOIN TFPFUN FUN ");
        stringBuilder.append("ON USU.CODFUNC=FUN.CODFUNC AND USU.CODEMP=FUN.CODEMP ");
        // With a group, the TFPUSUGRU join keeps only members of :CODGRU; the exclusion list is
        // applied in both branches.
        if (hasCodGru) {
            stringBuilder.append("INNER JOIN TFPUSUGRU GRU ");
            stringBuilder.append("ON GRU.CODUSU=USU.CODUSU ");
            stringBuilder.append("WHERE (FUN.SITUACAO=1 OR FUN.SITUACAO IS NULL) AND FUN.VINCULO<>99 AND USU.CODUSU <> 0 ");
            stringBuilder.append("AND USU.CODUSU <> 0 AND GRU.CODGRU=:CODGRU");
            if (ususList != null)
                stringBuilder.append(" AND USU.CODUSU NOT IN (" + ususList + ")");
        } else {
            stringBuilder.append("WHERE (FUN.SITUACAO=1 OR FUN.SITUACAO IS NULL) AND FUN.VINCULO<>99 AND USU.CODUSU <> 0");
            if (ususList != null) {
                stringBuilder.append(" AND USU.CODUSU NOT IN (" + ususList + ")");
            }
        }

        // When the FPUSUCONSULTOR parameter holds a code list, those users are appended with UNION
        // ALL. These rows carry CODFUNC -1, CODEMP 1, NOMEUSU as NOMEFUNC and no image. They
        // bypass the group, status and exclusion filters above. A user matched by both branches
        // appears twice.
        String consultores = (String) FolhaUtils.getParameterByKey("FPUSUCONSULTOR");
        if (consultores != null && !"".equals(consultores)) {
            stringBuilder.append(" UNION ALL ");
            // The column count and order must match the first SELECT, because UNION ALL lines them
            // up by position.
            stringBuilder.append("SELECT USU2.CODUSU, -1, 1, USU2.NOMEUSU, USU2.NOMEUSU AS NOMEFUNC, NULL, (CASE ");
            stringBuilder.append("  WHEN USU2.EMAIL IS NOT NULL THEN USU2.EMAIL ");
            stringBuilder.append("  WHEN USU2.USUARIOSMTP IS NOT NULL THEN USU2.USUARIOSMTP ");
            stringBuilder.append("  ELSE '' END ");
            stringBuilder.append(") AS EMAIL ");
            stringBuilder.append("FROM TSIUSU USU2 WHERE USU2.CODUSU IN (" + consultores + ") ");
        }
        ResultSet res = null;

        // With jsonInfo, FolhaSqlProvider takes the statement as a subselect and is told whether
        // the database is Oracle. Its instance is passed to createSuccessReturnObject at the end;
        // without jsonInfo, that argument is null.
        if (jsonInfo != null) {
            sqlProvider = new FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();
            sqlProvider.setSqlStatement(stringBuilder.toString());
            // :CODGRU sits in the statement text whenever hasCodGru is true, so each path has to
            // bind it on the object that runs the query.
            if (hasCodGru)
                sqlProvider.setNamedParameter("CODGRU", codGru[0]);
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();
        } else {
            sql = new NativeSql(jdbc);
            sql.appendSql(stringBuilder.toString());
            if (hasCodGru)
                sql.setNamedParameter("CODGRU", codGru[0]);
            res = sql.executeQuery();
        }

        JsonArray result = new JsonArray();

        // Each row becomes CODUSU, NOMEUSU passed through upperCaseFirsts, CODFUNC as text, EMAIL
        // trimmed (or "" when null) and IMAGEM from FileUtils.GetImage of the blob.
        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
            resultJson.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEUSU")));
            resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
            if (res.getString("EMAIL") != null) {
                resultJson.addProperty("EMAIL", res.getString("EMAIL").trim());
            } else {
                resultJson.addProperty("EMAIL", "");
            }
            resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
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

        JsonObject funcionarios = new JsonObject();
        // The first object built above is discarded; the return object wraps the USUARIOS array
        // and the provider, which is null on the plain path.
        funcionarios = FolhaReturnObject.createSuccessReturnObject("USUARIOS", result, sqlProvider);
        return funcionarios;
    }

    /**
     * Same user query as loadUsers, without the consultant branch but always with a UNION ALL over
     * TFPVPJ rows whose DTFIM is null, joined to TSIUSU. Those rows carry CODFUNC 0 and VPJ.NOME
     * as NOMEFUNC. Their EMAIL falls back from VPJ.EMAIL to USU2.EMAIL to USUARIOSMTP to ''. The
     * output also includes NOMEFUNC.
     */
    private JsonObject loadUsersWithPJs(JdbcWrapper jdbc, String ususList, JsonObject jsonInfo, BigDecimal... codGru)
            throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;
        boolean hasCodGru = codGru != null && codGru.length > 0;
        stringBuilder.append("SELECT USU.CODUSU, USU.CODFUNC, USU.CODEMP, USU.NOMEUSU, FUN.NOMEFUNC, FUN.IMAGEM, (CASE ");
        stringBuilder.append("  WHEN USU.EMAIL IS NOT NULL THEN USU.EMAIL ");
        stringBuilder.append("  WHEN USU.USUARIOSMTP IS NOT NULL THEN USU.USUARIOSMTP ");
        stringBuilder.append("  ELSE FUN.EMAIL END ");
        stringBuilder.append(") AS EMAIL ");
        stringBuilder.append("FROM TSIUSU USU INNER JOIN TFPFUN FUN ");
        stringBuilder.append("ON USU.CODFUNC=FUN.CODFUNC AND USU.CODEMP=FUN.CODEMP ");
        if (hasCodGru) {
            stringBuilder.append("INNER JOIN TFPUSUGRU GRU ");
            // With a group, :CODGRU appears in the join, in the WHERE and in the TFPVPJ subquery.
            // Each path binds it with one setNamedParameter call.
            stringBuilder.append("ON GRU.CODUSU=USU.CODUSU AND GRU.CODGRU=:CODGRU ");
            stringBuilder.append("WHERE (FUN.SITUACAO=1 OR FUN.SITUACAO IS NULL) AND FUN.VINCULO<>99 AND USU.CODUSU <> 0 ");
            stringBuilder.append("AND USU.CODUSU <> 0 AND GRU.CODGRU=:CODGRU ");
            if (ususList != null)
                stringBuilder.append(" AND USU.CODUSU NOT IN (" + ususList + ")");
        } else {
            stringBuilder.append("WHERE (FUN.SITUACAO=1 OR FUN.SITUACAO IS NULL) AND FUN.VINCULO<>99 AND USU.CODUSU <> 0");
            if (ususList != null) {
                stringBuilder.append(" AND USU.CODUSU NOT IN (" + ususList + ") ");
            }
        }
        stringBuilder.append(" UNION ALL ");
        // The second SELECT must keep the first one's seven columns in the same order: code,
        // CODFUNC, CODEMP, user name, display name, image, email.
        stringBuilder.append(" SELECT VPJ.CODUSU, 0, VPJ.CODEMP, USU2.NOMEUSU, VPJ.NOME, VPJ.IMAGEM, (CASE  ");
        stringBuilder.append("   WHEN VPJ.EMAIL IS NOT NULL THEN VPJ.EMAIL");
        stringBuilder.append("   WHEN USU2.EMAIL IS NOT NULL THEN USU2.EMAIL");
        stringBuilder.append("   WHEN USU2.USUARIOSMTP IS NOT NULL THEN USU2.USUARIOSMTP");
        stringBuilder.append("   ELSE '' END");
        stringBuilder.append(" ) AS EMAIL FROM TFPVPJ VPJ, TSIUSU USU2 WHERE VPJ.DTFIM IS NULL AND VPJ.CODUSU = USU2.CODUSU");
        // With a group, TFPVPJ rows are limited to group members and ususList is not applied to
        // them; without a group, the exclusion list filters them instead.
        if (hasCodGru) {
            stringBuilder.append(" AND VPJ.CODUSU IN (SELECT CODUSU FROM TFPUSUGRU WHERE CODGRU = :CODGRU) ");
        } else if (ususList != null) {
            stringBuilder.append(" AND VPJ.CODUSU NOT IN (" + ususList + ")");
        }
        ResultSet res = null;

        if (jsonInfo != null) {
            sqlProvider = new FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();
            sqlProvider.setSqlStatement(stringBuilder.toString());
            if (hasCodGru)
                sqlProvider.setNamedParameter("CODGRU", codGru[0]);
            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();
        } else {
            sql = new NativeSql(jdbc);
            sql.appendSql(stringBuilder.toString());
            if (hasCodGru)
                sql.setNamedParameter("CODGRU", codGru[0]);
            res = sql.executeQuery();
        }

        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
            resultJson.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEUSU")));
            // NOMEFUNC is the employee name for TFPFUN rows and VPJ.NOME for TFPVPJ rows, both
            // passed through upperCaseFirsts.
            resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
            resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
            if (res.getString("EMAIL") != null) {
                resultJson.addProperty("EMAIL", res.getString("EMAIL").trim());
            } else {
                resultJson.addProperty("EMAIL", "");
            }
            resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));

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

        JsonObject funcionarios = new JsonObject();
        funcionarios = FolhaReturnObject.createSuccessReturnObject("USUARIOS", result, sqlProvider);
        return funcionarios;
    }
    /**
     * Lists users linked to codUsu through TCSRUS rows with TIPO 'G' and VINCULO 'S'. TFPFUN is
     * left-joined, so a related user without an employee row still comes back with no image and
     * only the user-level email fallbacks.
     */
    private JsonObject loadLeaders(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codUsu) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;



        stringBuilder.append("SELECT USU.CODUSU, USU.CODFUNC, USU.CODEMP, USU.NOMEUSU, FUN.NOMEFUNC, FUN.IMAGEM, (CASE");
        stringBuilder.append(" WHEN USU.EMAIL IS NOT NULL THEN USU.EMAIL");
        stringBuilder.append(" WHEN USU.USUARIOSMTP IS NOT NULL THEN USU.USUARIOSMTP");
        stringBuilder.append(" ELSE FUN.EMAIL");
        stringBuilder.append(" END) AS EMAIL");
        stringBuilder.append(" FROM	TSIUSU USU");
        stringBuilder.append(" LEFT JOIN TFPFUN FUN ON USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC");
        stringBuilder.append(" LEFT JOIN TCSRUS RUS ON USU.CODUSU = RUS.CODUSU");
        stringBuilder.append(" LEFT JOIN TFPVPJ VPJ ON USU.CODUSU = VPJ.CODUSU");
        // Filtering on RUS columns in the WHERE drops users with no matching TCSRUS row, so the
        // left join to TCSRUS acts as an inner join here.
        stringBuilder.append(" WHERE RUS.CODUSUREL = :CODUSU");
        stringBuilder.append(" AND RUS.TIPO = 'G' AND RUS.VINCULO = 'S'");
        ResultSet res = null;

        if (jsonInfo != null) {
            sqlProvider = new FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();
            sqlProvider.setSqlStatement(stringBuilder.toString());
            sqlProvider.setNamedParameter("CODUSU", codUsu);
            sql = sqlProvider.getNativeSql(jdbc);
        } else {
            sql = new NativeSql(jdbc);
            sql.appendSql(stringBuilder.toString());
            sql.setNamedParameter("CODUSU", codUsu);
        }

        // Both branches prepare sql with :CODUSU bound, so one executeQuery serves either path.
        res = sql.executeQuery();

        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
            resultJson.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEUSU")));
            resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
            if (res.getString("EMAIL") != null) {
                resultJson.addProperty("EMAIL", res.getString("EMAIL").trim());
            } else {
                resultJson.addProperty("EMAIL", "");
            }
            resultJson.addProperty("IMAGEM", FileUtils.GetImage(res.getBlob("IMAGEM")));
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

        JsonObject funcionarios = new JsonObject();
        funcionarios = FolhaReturnObject.createSuccessReturnObject("USUARIOS", result, sqlProvider);
        return funcionarios;
    }

    /**
     * Like loadLeaders but for several related codes at once. It uses DISTINCT, EMAIL falls back
     * only from USU.EMAIL to FUN.EMAIL, and the output adds CODEMP but has no IMAGEM.
     */
    JsonObject loadLeaders2(JdbcWrapper jdbc, JsonObject jsonInfo, String codUsus) throws Exception{
        StringBuilder stringBuilder = new StringBuilder();
        NativeSql sql = null;
        FolhaSqlProvider sqlProvider = null;



        // DISTINCT collapses the duplicate rows produced when a user is related to more than one
        // of the given codes.
        stringBuilder.append("SELECT DISTINCT USU.CODUSU, USU.CODFUNC, USU.CODEMP, USU.NOMEUSU, FUN.NOMEFUNC, (CASE");
        stringBuilder.append(" WHEN USU.EMAIL IS NOT NULL THEN USU.EMAIL");
        stringBuilder.append(" ELSE FUN.EMAIL");
        stringBuilder.append(" END) AS EMAIL");
        stringBuilder.append(" FROM	TSIUSU USU");
        stringBuilder.append(" LEFT JOIN TFPFUN FUN ON USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC");
        stringBuilder.append(" LEFT JOIN TCSRUS RUS ON USU.CODUSU = RUS.CODUSU");
        stringBuilder.append(" LEFT JOIN TFPVPJ VPJ ON USU.CODUSU = VPJ.CODUSU");
        stringBuilder.append(" WHERE ");
        // The comma list is split into separate values for SQLUtils.buildINClauseByValues; "3,7"
        // becomes ["3","7"].
        stringBuilder.append(SQLUtils.buildINClauseByValues("RUS.CODUSUREL", Arrays.asList( codUsus.split(","))));
        stringBuilder.append(" AND RUS.TIPO = 'G' AND RUS.VINCULO = 'S'");
        ResultSet res = null;

        if (jsonInfo != null) {
            sqlProvider = new FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();
            sqlProvider.setSqlStatement(stringBuilder.toString());
            sql = sqlProvider.getNativeSql(jdbc);
        } else {
            sql = new NativeSql(jdbc);
            sql.appendSql(stringBuilder.toString());
        }

        res = sql.executeQuery();

        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
            resultJson.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEUSU")));
            resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
            resultJson.addProperty("CODEMP", res.getString("CODEMP"));
            if (res.getString("EMAIL") != null) {
                resultJson.addProperty("EMAIL", res.getString("EMAIL").trim());
            } else {
                resultJson.addProperty("EMAIL", "");
            }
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

        JsonObject funcionarios = new JsonObject();
        funcionarios = FolhaReturnObject.createSuccessReturnObject("USUARIOS", result, sqlProvider);
        return funcionarios;
    }

    /**
     * Returns TFPTELASPERM rows for one screen id whose TELA contains the last dot-separated
     * segment of the given name, ordered by CODPERM. For example, "a.b.Tela" is matched as LIKE
     * '%Tela%'.
     */
    private JsonArray getPermissionList(JdbcWrapper jdbc, String tela, int id) throws Exception {

        NativeSql sql = new NativeSql(jdbc);

        JsonArray result = new JsonArray();

        String telaAux[] = tela.split("\\.");

        // String.split drops trailing empty strings, so a name made only of dots such as "..."
        // yields no segments and an empty array without querying.
        if (telaAux.length == 0)
            return result;

        sql.appendSql("SELECT * FROM TFPTELASPERM WHERE TELA LIKE :TELA AND TELA_ID=:TELA_ID ORDER BY CODPERM");
        sql.setNamedParameter("TELA", "%" + telaAux[telaAux.length - 1] + "%");
        sql.setNamedParameter("TELA_ID", id);
        ResultSet res = sql.executeQuery();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();

            resultJson.addProperty("CODPERM", res.getBigDecimal("CODPERM"));
            resultJson.addProperty("TELA", res.getString("TELA"));
            resultJson.addProperty("TELA_ID", res.getBigDecimal("TELA_ID"));
            resultJson.addProperty("FUNCAO", res.getString("FUNCAO"));
            resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));
            // The full catalogue row is returned, including DESCRICAO and CLIPPING, so the screen
            // can label each permission.
            resultJson.addProperty("CLIPPING", res.getString("CLIPPING"));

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

    private JsonArray getGrupos(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        // Groups are ordered by name; both getGrupos handlers and getPermissionList use this
        // helper.
        sql.appendSql("SELECT * FROM TFPGRU ORDER BY NOMEGRU");

        ResultSet res = sql.executeQuery();

        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();

            resultJson.addProperty("CODGRU", res.getBigDecimal("CODGRU"));
            resultJson.addProperty("NOMEGRU", res.getString("NOMEGRU"));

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

    private JsonArray getGroupPermissions(JdbcWrapper jdbc, BigDecimal codGru, int tela) throws Exception {
        NativeSql sql = new NativeSql(jdbc);

        // Filters by both group and screen id, so PERMS holds only the stored permissions for the
        // screen being edited.
        sql.appendSql("SELECT * FROM TFPGRUPER WHERE CODGRU=:CODGRU AND TELA_ID=:TELA_ID");

        sql.setNamedParameter("TELA_ID", tela);
        sql.setNamedParameter("CODGRU", codGru);

        ResultSet res = sql.executeQuery();

        JsonArray result = new JsonArray();

        while (res.next()) {
            JsonObject resultJson = new JsonObject();


            resultJson.addProperty("CODPERM", res.getBigDecimal("CODPERM"));
            // TELA_ID is read as an int here, while getPermissionList reads it as BigDecimal; both
            // values end up as JSON numbers.
            resultJson.addProperty("TELA_ID", res.getInt("TELA_ID"));
            resultJson.addProperty("FUNCAO", res.getString("FUNCAO"));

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
     * Removes every TFPGRUPER, TFPUSUGRU and TFPPGE row carrying the group code before the TFPGRU
     * row itself, then drops the group's ProcessoManager settings. This mirrors what addNewGrupo
     * creates.
     */
    private void deleteGrupo(final JdbcWrapper jdbc, final BigDecimal codgru) throws Exception {
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
            public Object run() throws Exception {
                NativeSql sql = new NativeSql(jdbc);

                sql.appendSql("DELETE FROM TFPGRUPER WHERE CODGRU=:CODGRU");
                sql.setNamedParameter("CODGRU", codgru);
                sql.executeUpdate();
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }

                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TFPUSUGRU WHERE CODGRU=:CODGRU");
                sql.setNamedParameter("CODGRU", codgru);
                sql.executeUpdate();
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }

                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TFPPGE WHERE CODGRU=:CODGRU");
                sql.setNamedParameter("CODGRU", codgru);
                sql.executeUpdate();
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }


                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TFPGRU WHERE CODGRU=:CODGRU");
                sql.setNamedParameter("CODGRU", codgru);
                sql.executeUpdate();
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                // The settings are removed after the table rows, inside the same
                // execWithAutonomousTX body, so a failing delete above stops before this call.
                ProcessoManager.singleton().removeGroupSettings(codgru);
                return null;
            }
        });

    }

    /**
     * Replaces a group's companies. It deletes the (CODEMP, group) pair for every orgEmp entry,
     * then inserts every selEmp entry. There is no value flag, unlike the permissions. Example:
     * orgEmp [1,2] and selEmp [2,3] delete 1 and 2 and insert 2 and 3, leaving {2,3}.
     */
    private void updateGroupEmpresas(final JdbcWrapper jdbc, final JsonArray orgEmp, final JsonArray selEmp,
                                     final BigDecimal codGru) throws Exception {
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
            public Object run() throws Exception {

                NativeSql sql = null;

                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TFPPGE WHERE CODEMP=:CODEMP AND CODGRU=:CODGRU");
                // Statement reuse runs the same prepared DELETE once per original company; an
                // empty orgEmp runs none.
                sql.setReuseStatements(true);
                for (int i = 0; i < orgEmp.size(); i++) {
                    JsonObject emp = orgEmp.get(i).getAsJsonObject();
                    sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(emp, "CODEMP"));
                    sql.setNamedParameter("CODGRU", codGru);
                    sql.executeUpdate();
                }
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }


                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPPGE (CODGRU, CODEMP, CODUSU)" + " VALUES (:CODGRU, :CODEMP, :CODUSU)");
                sql.setReuseStatements(true);

                for (int i = 0; i < selEmp.size(); i++) {
                    JsonObject nEmp = selEmp.get(i).getAsJsonObject();
                    sql.setNamedParameter("CODGRU", codGru);
                    sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(nEmp, "CODEMP"));
                    // Every inserted row records the authenticated user id in CODUSU, as the
                    // permission inserts do.
                    sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                    sql.executeUpdate();
                }

                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                return null;
            }
        });
    }
    /**
     * Reads the TFPTELASPERM catalogue once, excluding TELA_ID 10. For each listed group it then
     * deletes all TFPGRUPER rows and inserts one row per catalogue entry. With 2 groups and 30
     * catalogue rows, that is 2 deletes and 60 inserts.
     */
    private void setAllPermissions(final JdbcWrapper jdbc, final JsonArray codGrus) throws Exception {

        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
            @Override
            public Object run() throws Exception {
                NativeSql delete_sql = null;
                NativeSql insert_sql = null;
                NativeSql select_sql = null;
                ResultSet res = null;

                try {
                    select_sql = new NativeSql(jdbc);
                    select_sql.appendSql("SELECT * FROM TFPTELASPERM WHERE TELA_ID <> 10 ");

                    JsonArray telas_perm = new JsonArray();
                    res = select_sql.executeQuery();

                    // The catalogue is copied into memory before any delete runs, so every group
                    // is rebuilt from the same list.
                    while (res.next()) {
                        JsonObject tela = new JsonObject();
                        tela.addProperty("CODPERM", res.getBigDecimal("CODPERM"));
                        tela.addProperty("TELA_ID", res.getBigDecimal("TELA_ID"));
                        tela.addProperty("FUNCAO", res.getString("FUNCAO"));

                        telas_perm.add(tela);
                    }

                    delete_sql = new NativeSql(jdbc);
                    delete_sql.appendSql("DELETE FROM TFPGRUPER WHERE CODGRU=:CODGRU");
                    // Both statements are prepared once with reuse enabled and rerun with new
                    // parameters for every group and catalogue entry.
                    delete_sql.setReuseStatements(true);

                    insert_sql = new NativeSql(jdbc);
                    insert_sql.appendSql(
                            "INSERT INTO TFPGRUPER (CODPERM, CODGRU, TELA_ID, FUNCAO, CODUSU) VALUES (:CODPERM, :CODGRU, :TELA_ID, :FUNCAO, :CODUSU)");
                    insert_sql.setReuseStatements(true);

                    for (JsonElement je : codGrus) {
                        JsonObject json = je.getAsJsonObject();

                        BigDecimal codGru = JsonUtils.getBigDecimal(json, "CODGRU");

                        // The delete runs before the inserts for each group, so repeating the call
                        // leaves one row per catalogue entry rather than duplicates.
                        delete_sql.setNamedParameter("CODGRU", codGru);
                        delete_sql.executeUpdate();

                        for (JsonElement tl : telas_perm) {
                            JsonObject tela = tl.getAsJsonObject();

                            insert_sql.setNamedParameter("CODPERM", JsonUtils.getBigDecimal(tela, "CODPERM"));
                            insert_sql.setNamedParameter("TELA_ID", JsonUtils.getBigDecimal(tela, "TELA_ID"));
                            insert_sql.setNamedParameter("FUNCAO", JsonUtils.getString(tela, "FUNCAO"));
                            insert_sql.setNamedParameter("CODGRU", codGru);
                            insert_sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

                            insert_sql.executeUpdate();
                        }
                    }

                } catch (Exception e) {
                    // The exception is rethrown unchanged; the catch exists only alongside the
                    // finally that releases the delete and insert statements.
                    throw e;
                } finally {
                    if (delete_sql != null) {
                        NativeSql.releaseResources(delete_sql);
                        delete_sql = null;
                    }
                    if (insert_sql != null) {
                        NativeSql.releaseResources(insert_sql);
                        insert_sql = null;
                    }
                }
                return null;
            }
        });
    }

    /**
     * True only when the key exists and is not JSON null: {} and {"A":null} give false, while
     * {"A":[]} gives true.
     */
    private boolean isJsonNotNull(JsonObject json, String key) {
        return (json.get(key) != null && !json.get(key).isJsonNull());
    }

}
