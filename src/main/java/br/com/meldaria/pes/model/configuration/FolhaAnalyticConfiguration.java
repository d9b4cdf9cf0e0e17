/*
 * Builds the default analytic configuration from the database, not from constants.
 * getDefaultConfiguration calls getDataAnalytic, which opens a Jape session, reads every CODANA
 * from TFPANA and wraps each code in an entry of an analytics array. Every entry gets the same
 * starting values, so the result differs only by which codes exist. toJson and fromJson return
 * null.
 */
package br.com.meldaria.pes.model.configuration;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.ResultSet;

public class FolhaAnalyticConfiguration implements FolhaConfiguration {

    @Override
    public JsonObject toJson() {
        return null;
    }

    @Override
    public FolhaConfiguration fromJson(String string) {
        return null;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        JsonObject jsonObject = new JsonObject();
        // The empty object is kept as the result if getDataAnalytic throws, so callers always get
        // a non-null object.
        try {
            jsonObject = getDataAnalytic();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    private JsonObject getDataAnalytic() throws Exception {

        JsonObject data = new JsonObject();
        JsonObject analytic;
        JsonArray analytics = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The folha-specific session setup runs on the wrapper before the query is executed.
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODANA FROM TFPANA");

            res = sql.executeQuery();
            // Each row becomes {id: CODANA, score: 5, sequencia: 0, deslike: false}. For example,
            // code 12 yields id 12 with those same fixed values.
            while (res.next()) {
                analytic = new JsonObject();

                analytic.addProperty("id", res.getBigDecimal("CODANA"));
                analytic.addProperty("score", 5);
                analytic.addProperty("sequencia", 0);
                analytic.addProperty("deslike", false);

                analytics.add(analytic);
            }

            data.add("analytics", analytics);
        } catch (Exception e) {
            new Exception("Falha ao buscar configurações das requisições!");
        } finally {
            // Releases the session handle, statement, result set and JDBC session, in that order,
            // whether or not the query succeeded.
            JapeSession.close(hnd);
            if(sql != null) {
                NativeSql.releaseResources(sql); sql = null;
            }
            if(res != null) {
                res.close(); res = null;
            }
            if(jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        // If the query fails, data is returned without an analytics property, as an empty object.
        return data;
    }
}
