/*
 * Sums the payroll event values (TFPFOL.VLREVENTO) for one company, payroll type and reference
 * whose event in TFPEVE has INFCOMPLRAIS2 = 1, optionally limited to one department, and returns
 * the total as a one-bar analytic. evaluate opens the Jape and JDBC sessions, getResultSet runs
 * the aggregate query, getChartItems turns the first result row into a single ChartItem, and
 * AnalyticUtils.getAnalise supplies the chart type, name, detail, score and sequence for the given
 * id. Any missing data or exception yields null, and the sessions are closed in every case.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class CustosHorasExtrasPorEmpresaNaReferencia {

    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        // Both handles are opened inside the try so the finally block closes them on the early
        // null returns as well as on success.
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            ResultSet dadosRes, analiseRes;

            dadosRes = getResultSet(id, requestBody, jdbc);
            if (dadosRes == null){
                return null;
            }
            // No row means no matching events for that company and reference; the GROUP BY
            // aggregate then returns nothing, so no analytic is produced.
            if (!dadosRes.isBeforeFirst()){
                dadosRes.close();
                dadosRes = null;
                return null;
            }

            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = getChartItems(dadosRes);

            // The metadata row for this analysis id is read from its first row, so next() must be
            // called before any getString.
            analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();

            // The axis labels are the analysis detail, "Reais" and "Qtd.", with a single series
            // named "Média".
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems,
                    new String[]{analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd."}, new String[]{"Média"});

            return new AnalyticData(analiseRes.getString("NOMEANALISE"),
                    "da "+analiseRes.getString("DETALHEANALISE")+" nesta Referência", "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"),
                    chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

        } catch (Exception e) {
            // Failures in the query, the metadata lookup or the request parsing all end up here
            // and become a null result.
            e.printStackTrace();
            return null;
        } finally {
            // Runs for every return path, including the nulls returned before the chart is built.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }
    }

    /**
     * Only the first row is read: with chave still null, that row's CHAVE is always taken and its
     * VALOR added. For a row ("Empresa X", 1500.00) the result is one ChartItem labelled "Empresa
     * X" with value 1500.00 and count 1.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
        ArrayList<ChartItem> analyticItems = new ArrayList<>();
        String chave = null;
        ArrayList<BigDecimal> arrayList = new ArrayList<>();

        try {
            if (dadosRes.next()){
                if (chave == null){
                    chave = dadosRes.getString("CHAVE");
                }
                if (dadosRes.getString("CHAVE").equals(chave)){
                    arrayList.add(dadosRes.getBigDecimal("VALOR"));
                }
            }

            JsonArray array = new JsonArray();
            JsonObject object = new JsonObject();
            // If no row was read, get(0) throws; the catch then leaves the returned list empty.
            object.addProperty("value", arrayList.get(0));
            array.add(object);

            // The third argument is the number of values collected, which is at most 1 here.
            ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null);
            analyticItems.add(chartItem);

        } catch (Exception e){
            e.printStackTrace();
        }
        return analyticItems;
    }

    /**
     * Returns null after closing the JDBC session when CODEMP is empty or REFERENCIA is missing,
     * and also returns null when the query fails.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        String codEmp, tipFolha;
        BigDecimal codDepto = null;
        Timestamp referencia;

        // A missing CODEMP or TIPFOLHA key makes get return null, so getAsString throws outside
        // this method's try; evaluate's catch turns that into null.
        codEmp = requestBody.get("CODEMP").getAsString();
        referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
        tipFolha = requestBody.get("TIPFOLHA").getAsString();

        // CODDEP is optional, and a JSON null counts as absent.
        if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()){
            codDepto = requestBody.get("CODDEP").getAsBigDecimal();
        }

        if (codEmp == null || referencia == null || codEmp.isEmpty()){
            JdbcWrapper.closeSession(jdbc);
            jdbc = null;
            return null;
        }

        try {
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            // The company name used as the bar label comes from a scalar subquery that reuses the
            // :CODEMP parameter.
            sql.appendSql("   (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS CHAVE,");
            sql.appendSql("   SUM(FOL.VLREVENTO) AS VALOR");
            sql.appendSql(" FROM");
            sql.appendSql("   TFPFOL FOL");
            sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO");
            sql.appendSql(" WHERE");
            sql.appendSql("   (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO)");
            sql.appendSql("   AND (FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA = :TIPFOLHA AND FOL.REFERENCIA = :REFERENCIA)");

            if (codDepto != null){
                sql.appendSql(" AND FOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
            }

            // The WHERE clause fixes a single company and reference, so this grouping yields at
            // most one row.
            sql.appendSql(" GROUP BY FOL.REFERENCIA, FOL.CODEMP, FOL.REFERENCIA");

            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            // CODDEP is bound only when its clause was appended, so the named parameters always
            // match the SQL text.
            if (codDepto != null){
                sql.setNamedParameter("CODDEP", codDepto);
            }

            return sql.executeQuery();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
