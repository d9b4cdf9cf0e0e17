/*
 * Serves HR portal messages as JSON service calls. Each public entry point opens a JapeSession,
 * takes a JDBC wrapper from the DWF facade and prepares it through JdbcWrapperFolha, then writes
 * its reply to the ServiceContext and closes the sessions in a finally block. getMensagens builds
 * a filtered SELECT on TFPMRH. salvar creates one message, or hands a list of companies to
 * sendMessageMoreEmps; both paths add a timeline entry and push notifications to the users that
 * getCodUsuList finds. deletar removes a message together with its linked TFPDPT timeline rows,
 * and carregatEmpresas lists active companies through getEmpresas.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.NotificacoesAppHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

/**
 * Session bean whose methods read the request from the ServiceContext and write the reply back to
 * it. When getMensagens, salvar or carregatEmpresas fail, they mark the container transaction for
 * rollback through the inherited context, if one is present.
 */
public class MensagensPortalRhSPBean extends BaseSPBean implements SessionBean {
    /**
     * Returns messages from TFPMRH, optionally filtered by company, department, employee and a
     * DTENVIO date range. Every key is optional, and each one that is present sets filtrar so that
     * a WHERE clause gets built.
     */
    public void getMensagens(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray mensagens = new JsonArray();
        JsonObject result = new JsonObject();
        JsonObject requestBody = ctx.getJsonRequestBody();
        boolean filtrar = false;
        BigDecimal codEmp = null, codDep = null, codFunc = null;
        Timestamp dhAlterDe = null, dhAlterAte = null;
        // A missing key becomes an empty string, which the checks below treat as no filter on that
        // bound.
        String dhAlterDeString = requestBody.has("dhAlterDe") ? requestBody.get("dhAlterDe").getAsString() : "";
        String dhAlterAteString = requestBody.has("dhAlterAte") ? requestBody.get("dhAlterAte").getAsString() : "";
        // The end date arrives as a bare day. Appending 23:59:59 makes the range cover that whole
        // day, so dd/MM/yyyy becomes dd/MM/yyyy 23:59:59 and still matches messages sent late that
        // evening.
        if(!dhAlterAteString.equals("")){
            dhAlterAteString = dhAlterAteString + " 23:59:59";
        }

        // These conversions run before the try block, so a non-numeric value is thrown to the
        // caller instead of being turned into an error response.
        if (requestBody.has("codEmp")) {
            codEmp = requestBody.get("codEmp").getAsBigDecimal();
            filtrar = true;
        }

        if (requestBody.has("codDep")) {
            codDep = requestBody.get("codDep").getAsBigDecimal();
            filtrar = true;
        }

        if (requestBody.has("codFunc")) {
            codFunc = requestBody.get("codFunc").getAsBigDecimal();
            filtrar = true;
        }

        if (!dhAlterDeString.equals("")) {
            // The start date goes through TimeUtils.toDate. The end date is parsed with the
            // explicit dd/MM/yyyy HH:mm:ss pattern, which matches the suffix added above.
            dhAlterDe = new Timestamp(TimeUtils.toDate(dhAlterDeString));
            filtrar = true;
        }

        if (!dhAlterAteString.equals("")) {
            dhAlterAte = TimeUtils.toDateTimestamp(dhAlterAteString, "dd/MM/yyyy HH:mm:ss");
            filtrar = true;
        }

        // The order is checked only when both bounds exist. An inverted range replies with an
        // error object and returns before any session is opened, so no query runs.
        if(dhAlterAte != null && dhAlterDe != null){
            if(dhAlterAte.before(dhAlterDe)){
                JsonObject erroFiltro = new JsonObject();
                erroFiltro.addProperty("error", "A data final não pode ser anterior a data inicial.");
                ctx.setJsonResponse(erroFiltro);
                return;
            }
        }

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            NativeSql sql = new NativeSql(jdbc);
            ResultSet rsMensagens = null;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            sql.appendSql("SELECT * FROM TFPMRH ");
            // first records whether a condition has already been written, so AND goes only between
            // conditions. The clause is appended only when filtrar is set, which guarantees at
            // least one condition follows WHERE.
            boolean first = true;
            if (filtrar) {
                // For example, with only codEmp and codFunc present, criteria becomes WHERE CODEMP
                // = :CODEMP AND CODFUNC = :CODFUNC, and both parameters are bound.
                String criteria = "WHERE ";
                if (codEmp != null) {
                    criteria += "CODEMP = :CODEMP ";
                    sql.setNamedParameter("CODEMP", codEmp);
                    first = false;
                }

                if (codDep != null) {
                    if (!first) {
                        criteria += "AND ";
                    }

                    criteria += "CODDEP = :CODDEP ";
                    sql.setNamedParameter("CODDEP", codDep);
                    first = false;
                }

                if (codFunc != null) {
                    if (!first) {
                        criteria += "AND ";
                    }

                    criteria += "CODFUNC = :CODFUNC ";
                    sql.setNamedParameter("CODFUNC", codFunc);
                    first = false;
                }

                if (dhAlterDe != null) {
                    if (!first) {
                        criteria += "AND ";
                    }

                    // Both DTENVIO bounds are inclusive, so a message sent exactly at the start
                    // instant or at 23:59:59 of the end day is returned.
                    criteria += "DTENVIO >= :INICIO ";
                    sql.setNamedParameter("INICIO", dhAlterDe);
                    first = false;
                }

                if (dhAlterAte != null) {
                    if (!first) {
                        criteria += "AND ";
                    }

                    criteria += "DTENVIO <= :FIM ";
                    sql.setNamedParameter("FIM", dhAlterAte);
                    first = false;
                }

                sql.appendSql(criteria);
            }
            rsMensagens = sql.executeQuery();
            JsonObject mensagem;

            // Each row becomes one JSON object with camelCase keys. DTENVIO is rendered in the
            // same dd/MM/yyyy HH:mm:ss pattern that salvar uses when storing it.
            while (rsMensagens.next()) {
                mensagem = new JsonObject();
                mensagem.addProperty("codMensagem", rsMensagens.getBigDecimal("CODMENSAGEM"));
                mensagem.addProperty("codEmp", rsMensagens.getBigDecimal("CODEMP"));
                mensagem.addProperty("codFunc", rsMensagens.getBigDecimal("CODFUNC"));
                mensagem.addProperty("codDep", rsMensagens.getBigDecimal("CODDEP"));
                mensagem.addProperty("titulo", rsMensagens.getString("TITULO"));
                mensagem.addProperty("descricao", rsMensagens.getString("DESCRICAO"));
                mensagem.addProperty("dtEnvio", sdf.format(rsMensagens.getTimestamp("DTENVIO")));
                mensagem.addProperty("codUsu", rsMensagens.getBigDecimal("CODUSU"));

                mensagens.add(mensagem);
            }

            result = FolhaReturnObject.createSuccessReturnObject("mensagens", mensagens);
            NativeSql.releaseResources(sql);
            rsMensagens.close();
        } catch (Exception e) {
            // Any failure, including one inside the row loop, replaces the response with an error
            // object and marks the transaction for rollback.
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as mensagens.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            // Setting the response in finally means the caller receives either the list or the
            // error object before the sessions are closed.
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates a message sent by the logged-in user at the current time. When moreEmps is true, the
     * empresas array goes to sendMessageMoreEmps and codEmp, codFunc and codDep from the request
     * are not used. Otherwise one row is created through the entity facade.
     */
    public void salvar(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        JsonObject result = new JsonObject();
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            String titulo = JsonUtils.getString(requestBody, "titulo");
            String descricao = JsonUtils.getString(requestBody, "mensagem");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
            // The sender is taken from the authenticated user, never from the request body.
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            Timestamp dtEnvio = TimeUtils.getNow();
            JsonArray empresas = JsonUtils.getJsonArray(requestBody, "empresas");
            JsonObject mensagem = new JsonObject();
            boolean moreEmps = JsonUtils.getBoolean(requestBody, "moreEmps");
            if(moreEmps){
                mensagem = this.sendMessageMoreEmps(empresas, codUsu, titulo, descricao, dtEnvio);
            } else {
                DynamicVO novaMensagem = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MensagemPortalRh");
                novaMensagem.setProperty("CODEMP", codEmp);
                novaMensagem.setProperty("CODFUNC", codFunc);
                novaMensagem.setProperty("CODDEP", codDep);
                novaMensagem.setProperty("TITULO", titulo);
                novaMensagem.setProperty("DESCRICAO", descricao);
                // DTENVIO is stored as text in dd/MM/yyyy HH:mm:ss, the same pattern getMensagens
                // uses to format it on the way out.
                novaMensagem.setProperty("DTENVIO", sdf.format(dtEnvio));
                novaMensagem.setProperty("CODUSU", codUsu);
                // CODMENSAGEM is not set on the value object here, so the message code is read
                // back from the created entity's primary key.
                PersistentLocalEntity entidadeMensagem = dwfFacade.createEntity("MensagemPortalRh", (EntityVO) novaMensagem);
                // Strip the "PK[...]" wrapper to keep only the key value
                String pk = entidadeMensagem.getPrimaryKey().toString();
                // For example, a key that prints as PK[123] is left as 123, which is then used as
                // the timeline key and as codMensagem in the reply and in the push data.
                pk = pk.replace("PK[", "");
                pk = pk.replace("]", "");
                // The timeline entry stores the message code under CODMENSAGEM. deletar later
                // finds it by matching PKS against CODMENSAGEM:<code>| followed by anything.
                new DPManager().addToTimeline().setTitulo("Mensagens: *" + titulo + "*").setDescricao(descricao).setTimelineItemType(TimelineItem.TimelineItemType.Mensagens).appendPk("CODMENSAGEM", pk).build();
                // The reply echoes the saved fields. Here codMensagem is a string and dtEnvio uses
                // Timestamp.toString rather than the stored pattern.
                mensagem.addProperty("codMensagem", pk);
                mensagem.addProperty("codEmp", codEmp);
                mensagem.addProperty("codFunc", codFunc);
                mensagem.addProperty("codDep", codDep);
                mensagem.addProperty("titulo", titulo);
                mensagem.addProperty("descricao", descricao);
                mensagem.addProperty("dtEnvio", dtEnvio.toString());
                mensagem.addProperty("codUsu", codUsu);
                // A null description becomes an empty string before tag stripping, so replaceAll
                // is never called on null.
                while (descricao == null) {
                    descricao = "";
                }
                // Plain text content for the push notification, without HTML tags
                String conteudo = descricao.replaceAll("<[^>]+>", "");
                // The notification text keeps at most 500 characters. A 620-character plain text,
                // for example, is cut to its first 500.
                if (conteudo.length() > 500) {
                    conteudo = conteudo.substring(0, 500);
                }

                Map<String, String> parametros = new HashMap<>();
                parametros.put("codMensagem", String.valueOf(pk));
                if (conteudo.length() > 2500){
                    parametros.put("incompleto", "true");
                    conteudo = conteudo.substring(0, 2500);
                }
                parametros.put("descricao", conteudo);
                // html carries the original description with its tags, while descricao carries the
                // stripped and shortened text shown in the notification.
                parametros.put("html", descricao);
                // The push date uses minute precision, unlike the seconds-precision pattern stored
                // in DTENVIO.
                parametros.put("dtEnvio", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtEnvio));
                // Recipients are users linked to active employees of codEmp, narrowed by codFunc
                // and codDep when given. A null codEmp gives an empty list, so no push is sent.
                List<BigDecimal> codUsuList = getCodUsuList(codEmp, codFunc, codDep, jdbc);
                for (BigDecimal codUsuMsg : codUsuList) {
                    // Each recipient gets one asynchronous push carrying the same title, text and
                    // parameter map.
                    NotificacoesAppHelper.sendAsyncPushNotification(codUsuMsg, titulo, conteudo, parametros);
                }
            }
            result = FolhaReturnObject.createSuccessReturnObject("novaMensagem", mensagem);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a mensagem.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes the message whose code is codMensagem. Only when that delete reports success does it
     * also delete the timeline rows pointing to the message. A missing codMensagem does nothing.
     * Errors are printed and rethrown instead of becoming an error object, and the reply is the
     * empty result object.
     */
    public void deletar(ServiceContext ctx) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sqlMHR = null;
        NativeSql sqlDPT = null;
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codMensagem = JsonUtils.getBigDecimal(requestBody, "codMensagem");
            boolean deletado = false;
            if(codMensagem != null){
                sqlMHR = new NativeSql(jdbc);
                sqlMHR.appendSql("DELETE FROM TFPMRH WHERE CODMENSAGEM=:CODMENSAGEM");
                sqlMHR.setNamedParameter("CODMENSAGEM", codMensagem);
                deletado = sqlMHR.executeUpdate();
                if(deletado){
                    // Also remove the timeline entries linked to this message
                    String codM = codMensagem.toString();
                    sqlDPT = new NativeSql(jdbc);
                    sqlDPT.appendSql("DELETE FROM TFPDPT WHERE TIPO = 'N' AND PKS LIKE :PKS");
                    // The pattern includes the trailing bar. Deleting code 12 therefore matches
                    // PKS starting with CODMENSAGEM:12| but not CODMENSAGEM:123|.
                    sqlDPT.setNamedParameter("PKS", "CODMENSAGEM:" + codM + "|%");
                    sqlDPT.executeUpdate();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            throw e;
        } finally {
            // Each statement is released only if it was created. sqlDPT exists only after a
            // successful first delete, and neither statement exists when codMensagem is absent.
            if(sqlDPT != null){
                NativeSql.releaseResources(sqlDPT);
                sqlDPT = null;
            }

            if(sqlMHR != null){
                NativeSql.releaseResources(sqlMHR);
                sqlMHR = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Creates one message row per company code in empresas, each with its own CODMENSAGEM and its
     * own timeline entry, and notifies that company's users. It opens its own JapeSession and JDBC
     * session. Each pass overwrites the same properties of mensagem, so the returned object holds
     * the last company's fields, and an empty array returns an empty object.
     */
    public JsonObject sendMessageMoreEmps(JsonArray empresas, BigDecimal codUsu, String titulo, String descricao, Timestamp dtEnvio) throws Exception{
        JapeSession.SessionHandle hnd = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        JsonObject mensagem = new JsonObject();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            // A single value object is reused for every company. Each pass sets the properties it
            // uses before createEntity, while CODFUNC and CODDEP keep whatever the default
            // instance holds.
            DynamicVO
                    novaMensagem = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MensagemPortalRh");
            // Message codes are assigned from the current maximum, one per company
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT MAX(CODMENSAGEM) AS ID FROM TFPMRH");
            res = sql.executeQuery();
            // Counting starts from zero when the table is empty or MAX is null, so the first code
            // is 1. With a current maximum of 40 and three companies, the new codes are 41, 42 and
            // 43.
            BigDecimal id = BigDecimal.ZERO;
            if(res.next() && res.getBigDecimal("ID") != null){
                id = res.getBigDecimal("ID");
            }
            Iterator<JsonElement> itEmps = empresas.iterator();
            JsonPrimitive cod;
            while(itEmps.hasNext()){
                // Each element must be a JSON primitive holding a numeric company code. Anything
                // else fails the cast or the conversion, and that exception reaches salvar's
                // catch.
                cod = (JsonPrimitive) itEmps.next();
                id = id.add(new BigDecimal(1));
                BigDecimal codEmp = cod.getAsBigDecimal();
                novaMensagem.setProperty("CODMENSAGEM", id);
                novaMensagem.setProperty("CODEMP", codEmp);
                novaMensagem.setProperty("TITULO", titulo);
                novaMensagem.setProperty("DESCRICAO", descricao);
                novaMensagem.setProperty("DTENVIO", sdf.format(dtEnvio));
                novaMensagem.setProperty("CODUSU", codUsu);
                dwfFacade.createEntity("MensagemPortalRh", (EntityVO) novaMensagem);
                new DPManager().addToTimeline().setTitulo("Mensagens: *" + titulo + "*").setDescricao(descricao).setTimelineItemType(TimelineItem.TimelineItemType.Mensagens).appendPk("CODMENSAGEM", id).build();
                mensagem.addProperty("codMensagem", id);
                mensagem.addProperty("codEmp", codEmp);
                mensagem.addProperty("titulo", titulo);
                mensagem.addProperty("descricao", descricao);
                mensagem.addProperty("dtEnvio", dtEnvio.toString());
                mensagem.addProperty("codUsu", codUsu);
                while (descricao == null) {
                    descricao = "";
                }
                String conteudo = descricao.replaceAll("<[^>]+>", "");

                if (conteudo.length() > 500) {
                    conteudo = conteudo.substring(0, 500);
                }

                Map<String, String> parametros = new HashMap<>();
                parametros.put("codMensagem", String.valueOf(id));
                if (conteudo.length() > 2500){
                    parametros.put("incompleto", "true");
                    conteudo = conteudo.substring(0, 2500);
                }
                parametros.put("descricao", conteudo);
                parametros.put("dtEnvio", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(dtEnvio));

                // Only the company filter applies here, so every user linked to an active employee
                // of that company is notified.
                List<BigDecimal> codUsuList = this.getCodUsuList(codEmp, null, null, jdbc);
                for (BigDecimal codUsuMsg : codUsuList) {
                    NotificacoesAppHelper.sendAsyncPushNotification(codUsuMsg, titulo, conteudo, parametros);
                }
            }
        } catch (Exception e){
            // Rethrowing lets salvar turn the failure into its error response and mark the
            // transaction for rollback.
            throw e;
        } finally {
            JapeSession.close(hnd);
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if(res != null){
                res.close();
                res = null;
            }
            JdbcWrapper.closeSession(jdbc);
        }
        return mensagem;
    }

    /**
     * Replies with the active companies under the key EMPRESAS, or with an error object, using the
     * same session handling as the other entry points.
     */
    public void carregatEmpresas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject empresas = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", getEmpresas(jdbc));
        } catch (Exception e) {
            empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar empresas", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(empresas);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Reads the code, trade name and CGC (returned as INSCRICAO) of TSIEMP companies that also
     * exist in TFPEMP and have ATIVO = 'S'. Every value is added as a string. The caller owns the
     * JDBC wrapper; this method releases only its own statement and result set.
     */
    public JsonArray getEmpresas(JdbcWrapper jdbc) throws Exception {
        JsonArray result = new JsonArray();
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT TSI.CODEMP");
        sql.appendSql(", TSI.NOMEFANTASIA");
        sql.appendSql(", TSI.CGC AS INSCRICAO");
        sql.appendSql(" FROM TSIEMP TSI");
        sql.appendSql(" INNER JOIN TFPEMP EMP ON EMP.CODEMP = TSI.CODEMP");
        sql.appendSql(" WHERE ATIVO = 'S'");
        ResultSet res = sql.executeQuery();
        while (res.next()) {
            JsonObject resultJson = new JsonObject();
            resultJson.addProperty("CODEMP", res.getString("CODEMP"));
            resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
            resultJson.addProperty("INSCRICAO", res.getString("INSCRICAO"));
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
     * Returns the distinct user codes of TSIUSU users whose company and employee codes match a
     * TFPFUN employee of codEmp with SITUACAO other than 0. The list is narrowed to one employee
     * and/or one department when those arguments are given. A null codEmp returns an empty list
     * without querying.
     */
    private List<BigDecimal> getCodUsuList(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codDep, JdbcWrapper jdbc) throws Exception{
        StringBuilder query = new StringBuilder("SELECT DISTINCT(USU.CODUSU) FROM TSIUSU USU INNER JOIN TFPFUN FUN ON USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC WHERE USU.CODEMP=:CODEMP ");
        NativeSql sql = null;
        ResultSet rs = null;
        List<BigDecimal> list = new ArrayList<>();

        try {
            if (codEmp == null) {
                return list;
            }

            // Parameters are bound first. The optional conditions go into the builder, and the
            // finished text is appended in a single appendSql call once every condition is known.
            sql = new NativeSql(jdbc);
            sql.setNamedParameter("CODEMP", codEmp);
            if (codFunc != null) {
                query.append(" AND FUN.CODFUNC=:CODFUNC ");
                sql.setNamedParameter("CODFUNC", codFunc);
            }

            if (codDep != null) {
                query.append(" AND FUN.CODDEP=:CODDEP ");
                sql.setNamedParameter("CODDEP", codDep);
            }

            // This condition is always added, so employees with SITUACAO 0 never receive
            // notifications, whichever optional filters apply.
            query.append(" AND FUN.SITUACAO != 0 ");
            sql.appendSql(query.toString());
            rs = sql.executeQuery();
            BigDecimal codUsu;
            while (rs.next()) {
                codUsu = rs.getBigDecimal("CODUSU");
                list.add(codUsu);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Closing the result set has its own try, so a close failure is printed rather than
            // stopping the statement from being released.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return list;
    }
}
