/*
 * Session-bean service that lists, updates, deletes and creates LocalBatidaPonto records, each
 * holding an id, description, geolocation, company, department and radius. Each method opens a
 * JapeSession, takes the JdbcWrapper from the DWF EntityFacade and opens it through
 * JdbcWrapperFolha. It then works only through LocalBatidaPonto: findByCriteria for the list, and
 * updateByPk, deleteByPK or save for the writes. Results return as a FolhaReturnObject set on the
 * ServiceContext in finally. On failure the transaction is marked rollback-only, and the three
 * write methods also rethrow the exception after setting the error response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.LocalBatidaPonto;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

public class LocaisPontoPessoalMaisSPBean extends BaseSPBean implements SessionBean {

    /**
     * Lists locations, optionally narrowed by "codEmp" and/or "codDep" from the request body. Each
     * location becomes a JSON object with upper-case keys ID, DESCRICAO, GEOLOC, CODDEP, DESCRDEP,
     * CODEMP and RAIO, all under "locais".
     */
    public void getLocaisPermitidos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray locais = new JsonArray();
        JsonObject result = new JsonObject();

        boolean filtrar = false;
        BigDecimal codEmp = null;
        BigDecimal codDep = null;

        final JsonObject requestBody = ctx.getJsonRequestBody();

        // has() only checks that the key exists. filtrar becomes true for either key, but each
        // condition below is still added only when its value is non-null.
        if (requestBody.has("codEmp")) {
            codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            filtrar = true;
        }

        if (requestBody.has("codDep")) {
            codDep = JsonUtils.getBigDecimal(requestBody, "codDep");
            filtrar = true;
        }

        try {
            hnd = JapeSession.open();

            final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            final NativeSql sql = new NativeSql(jdbc);
            Map<String, Object> params = new HashMap<>();

            // first tracks whether a condition was already added, so "AND " goes only between
            // conditions. With no filters, where stays empty and every place is listed.
            boolean first = true;

            String where = "";

            // With codEmp 10 and codDep 3, the clause becomes "RAI.CODEMP = :CODEMP AND RAI.CODDEP
            // = :CODDEP " with both values in params. With only codDep 3, it is "RAI.CODDEP =
            // :CODDEP ". Values are bound by name, not concatenated into the text.
            if(filtrar) {
                if(codEmp != null) {
                    where += "RAI.CODEMP = :CODEMP ";
                    params.put("CODEMP", codEmp);
                    first = false;
                }

                if(codDep != null) {
                    if(!first) where += "AND ";
                    where += "RAI.CODDEP = :CODDEP ";
                    params.put("CODDEP", codDep);
                    first = false;
                }
            }

            List<LocalBatidaPonto> listBP = new ArrayList<>();
            // The clause carries no WHERE keyword. An empty clause is replaced by "1 = 1" so
            // findByCriteria always gets a condition. The conditions refer to columns through the
            // alias RAI.
            listBP = LocalBatidaPonto.findByCriteria(jdbc, where.isEmpty() ? "1 = 1" : where, params);

            // These key names and values are exactly what the caller receives. An empty list still
            // yields success with an empty "locais" array.
            for (LocalBatidaPonto localBatida : listBP) {
                JsonObject local = new JsonObject();
                local.addProperty("ID", localBatida.getId());
                local.addProperty("DESCRICAO", localBatida.getDescricao());
                local.addProperty("GEOLOC", localBatida.getGeoLoc());
                local.addProperty("CODDEP", localBatida.getCodDep());
                local.addProperty("DESCRDEP", localBatida.getDescrDep());
                local.addProperty("CODEMP", localBatida.getCodEmp());
                local.addProperty("RAIO", localBatida.getRaio());

                locais.add(local);
            }
            result = FolhaReturnObject.createSuccessReturnObject("locais", locais);
            NativeSql.releaseResources(sql);
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os locais permitidos para o ponto.", e);
            if(context != null){
                context.setRollbackOnly();
            }
        }finally {
            ctx.setJsonResponse(result);
            // The response is set first, so it exists whatever closing does. The JDBC session is
            // then closed before the JapeSession.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Updates an existing location. The "informacoes" object supplies ID plus five editable
     * fields, and updateByPk writes those fields to the row with that ID.
     */
    public void alterarInformacoesLocal(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            final JsonObject requestBody = ctx.getJsonRequestBody();
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            final JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");

            BigDecimal id = JsonUtils.getBigDecimal(informacoes, "ID");
            String descricao = JsonUtils.getString(informacoes, "DESCRICAO");
            String geoloc = JsonUtils.getString(informacoes, "GEOLOC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(informacoes, "CODEMP");
            BigDecimal codDep = JsonUtils.getBigDecimal(informacoes, "CODDEP");
            BigDecimal raio = JsonUtils.getBigDecimal(informacoes, "RAIO");

            // The constructor takes codEmp, codDep, raio, descricao, geoloc in that order, which
            // differs from the order they are read. The id is not part of the object and is passed
            // to updateByPk separately.
            LocalBatidaPonto local = new LocalBatidaPonto(codEmp, codDep, raio, descricao, geoloc);
            local.updateByPk(jdbc, id);

            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar local.", e);
            if(context != null){
                context.setRollbackOnly();
            }
            // Rethrowing means the caller gets the exception too. The finally block still sets the
            // error response and closes both sessions.
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Deletes the location whose ID comes from "informacoes". Only the ID is read, and a
     * LocalBatidaPonto holding just that id calls deleteByPK.
     */
    public void excluiLocal(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            final JsonObject requestBody = ctx.getJsonRequestBody();
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            final JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");

            BigDecimal id = JsonUtils.getBigDecimal(informacoes, "ID");

            LocalBatidaPonto local = new LocalBatidaPonto(id);
            local.deleteByPK(jdbc);

            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir local.", e);
            if(context != null){
                context.setRollbackOnly();
            }
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates a location from the same five fields that alterarInformacoesLocal reads. No ID is
     * read from the request, and save is called with the wrapper.
     */
    public void incluiNovoLocal(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            final JsonObject requestBody = ctx.getJsonRequestBody();
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            final JsonObject informacoes = JsonUtils.getJsonObject(requestBody, "informacoes");

            String descricao = JsonUtils.getString(informacoes, "DESCRICAO");
            String geoloc = JsonUtils.getString(informacoes, "GEOLOC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(informacoes, "CODEMP");
            BigDecimal codDep = JsonUtils.getBigDecimal(informacoes, "CODDEP");
            BigDecimal raio = JsonUtils.getBigDecimal(informacoes, "RAIO");

            LocalBatidaPonto local = new LocalBatidaPonto(codEmp, codDep, raio, descricao, geoloc);
            local.save(jdbc);

            result = FolhaReturnObject.createSuccessReturnObject();
        } catch (final Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao incluir novo local.", e);
            if(context != null){
                context.setRollbackOnly();
            }
            throw e;
        } finally {
            ctx.setJsonResponse(result);
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }
}
