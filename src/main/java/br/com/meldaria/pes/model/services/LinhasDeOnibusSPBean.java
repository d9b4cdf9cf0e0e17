/*
 * Session-bean service for bus route records in table TFPLIN. One call lists the routes of type
 * 'T' as a JSON array. Four others pass a JSON payload to LinhasDeOnibusHelper to insert, update,
 * delete or re-price routes. Each public method follows the same sequence: open a JapeSession, get
 * the JdbcWrapper from the DWF EntityFacade, open it through JdbcWrapperFolha, do the work and
 * build a FolhaReturnObject. In finally, it closes the JapeSession, writes the response into the
 * ServiceContext and closes the JDBC session. Caught exceptions become an error response and mark
 * the transaction rollback-only; none of the methods rethrows them.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.LinhasDeOnibusHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class LinhasDeOnibusSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    /**
     * Returns codLinha, descrLinha, vlrTarifa, dtAlter and tipo for each TFPLIN row with TIPO =
     * 'T', under the "result" key. The request's "jsonInfo" object and the Oracle flag go into
     * FolhaSqlProvider. The SQL actually executed is therefore whatever the provider builds around
     * the fixed query below.
     */
    public void getLinhas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray linhas = new JsonArray();
        FolhaSqlProvider sqlProvider = null;
        JsonObject result = new JsonObject();
        JsonObject json = new JsonObject();
        ResultSet res = null;
        NativeSql sql = null;

        try {

            hnd = JapeSession.open();

            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            final JsonObject requestBody = ctx.getJsonRequestBody();
            final JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .useAsSubSelect()
                    .setOracle(jdbc.isOracle())
                    .build();

            // The type filter is part of the literal text; this query binds no parameters.
            final String query = "SELECT CODLINHA, DESCRLINHA, VLRTARIFA, DTALTER, TIPO FROM TFPLIN WHERE TIPO = 'T'";
            sqlProvider.setSqlStatement(query);

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            // Each column is read with getString, so the tariff and the date reach the JSON as the
            // driver's string forms, not as numbers. A NULL column becomes a JSON null through
            // addProperty. A new JsonObject per row keeps the array entries from sharing one
            // instance.
            while(res.next()) {
                json = new JsonObject();
                json.addProperty("codLinha", res.getString("CODLINHA"));
                json.addProperty("descrLinha", res.getString("DESCRLINHA"));
                json.addProperty("vlrTarifa", res.getString("VLRTARIFA"));
                json.addProperty("dtAlter", res.getString("DTALTER"));
                json.addProperty("tipo", res.getString("TIPO"));
                linhas.add(json);
            }

            // An empty result set still gives a success response, with an empty array under
            // "result".
            result = FolhaReturnObject.createSuccessReturnObject("result", linhas, sqlProvider);
        } catch (final Exception e) {
            // Any exception from the steps above replaces the response with an error object
            // carrying that exception. When the inherited context is present, it is also marked
            // rollback-only so this call's work is not committed.
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar as informações de linhas.", e);
            if(context != null){
                context.setRollbackOnly();
            }
        } finally {
            // The JapeSession is closed and the response is set before the ResultSet and NativeSql
            // are released. This way the response is already in place even if releasing them
            // throws.
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            ctx.setJsonResponse(result);

            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            jdbc.closeSession();
        }
    }

    /**
     * Reads the "linha" object from the request and hands it to helperSaveLinha; on success the
     * result is the string "created". The method declares no checked exceptions, so errors reach
     * the caller only through the JSON response.
     */
    public void salvarLinha(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try{
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            final JsonObject requestBody = ctx.getJsonRequestBody();
            final JsonObject linha = JsonUtils.getJsonObject(requestBody, "linha");
            final LinhasDeOnibusHelper helper = new LinhasDeOnibusHelper(jdbc, dwfFacade);
            helper.helperSaveLinha(linha);

            result = FolhaReturnObject.createSuccessReturnObject("result", "created");
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar a nova linha.", e);
            if(context != null){
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            ctx.setJsonResponse(result);

            // The null check covers failures that happen before the wrapper was obtained, such as
            // in JapeSession.open, when there is no JDBC session to close.
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Same flow as salvarLinha, but the "linha" object goes to helperUpdateLinha and success
     * reports "updated".
     */
    public void updateLinha(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            final JsonObject requestBody = ctx.getJsonRequestBody();
            final JsonObject linha = JsonUtils.getJsonObject(requestBody, "linha");
            final LinhasDeOnibusHelper helper = new LinhasDeOnibusHelper(jdbc, dwfFacade);
            helper.helperUpdateLinha(linha);
            result = FolhaReturnObject.createSuccessReturnObject("result", "updated");
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# atualizar a linha existente.", e);
            if(context != null){
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            ctx.setJsonResponse(result);

            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * The request carries an array under "linhas" and a decimal under "newTarifa", and both go
     * unchanged to the helper's atualizaTarifas. For example, {"linhas": [...], "newTarifa": 4.40}
     * hands the helper those routes and the value 4.40 in a single call.
     */
    public void atualizaTarifas(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();

            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            final JsonObject requestBody = ctx.getJsonRequestBody();
            final JsonArray linhas = JsonUtils.getJsonArray(requestBody, "linhas");
            final BigDecimal newTarifa = JsonUtils.getBigDecimal(requestBody, "newTarifa");

            final LinhasDeOnibusHelper helper = new LinhasDeOnibusHelper(jdbc, dwfFacade);

            helper.atualizaTarifas(linhas, newTarifa);

            result = FolhaReturnObject.createSuccessReturnObject("result", "updated");
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# atualizar a linha existente.", e);
            if(context != null){
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            ctx.setJsonResponse(result);

            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

    /**
     * Reads a JSON array, not a single object, under the key "linha" and passes it to
     * helperDeleteLinha, so one request can carry several entries. Success reports "deleted".
     */
    public void deleteLinha(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();

            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            final JsonObject requestBody = ctx.getJsonRequestBody();
            final JsonArray linhas = JsonUtils.getJsonArray(requestBody, "linha");
            final LinhasDeOnibusHelper helper = new LinhasDeOnibusHelper(jdbc, dwfFacade);
            helper.helperDeleteLinha(linhas);

            result = FolhaReturnObject.createSuccessReturnObject("result", "deleted");
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# deletar a linha existente.", e);
            if(context != null){
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            ctx.setJsonResponse(result);

            if (jdbc != null) {
                jdbc.closeSession();
            }
        }
    }

}
