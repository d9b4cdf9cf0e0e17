/*
 * Picks the key whose first value is largest and returns it as a one-item chart in reais. evaluate
 * opens a JapeSession and a payroll JDBC session and runs getResultSet.
 * AnalyticUtils.getHashMapFromResultSet turns the rows into a map from key to a list of values,
 * and getChartItems scans that map. The titles, chart type, score and sequence come from the
 * analysis metadata row, and both sessions are closed in the finally block.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AbstractAnalise;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Qual chave tem o maior valor de horas extras?
 */
public class MaxHoraExtra extends AbstractAnalise {

    /**
     * Builds a one-item chart for the key with the largest overtime value. The JDBC session and the
     * JapeSession are closed in finally. Any exception is printed and null is returned.
     */
    @Override
    public AnalyticData evaluate(BigDecimal id, JsonObject params) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            ResultSet dadosRes = getResultSet(id, params, jdbc);

            HashMap<String, ArrayList<BigDecimal>> preMap = AnalyticUtils.getHashMapFromResultSet(dadosRes);


            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = getChartItems(preMap);

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            // Only two axis labels are used here: the analysis detail text and the unit.
            String[] eixos = new String[2];
            eixos[0] = analiseRes.getString("DETALHEANALISE");
            eixos[1] = "Reais";
            String[] series = new String[1];
            series[0] = "Média";
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), analiseRes.getString("DETALHEANALISE"),
                    "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"),
                    chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return null;
    }

    /**
     * Compares only the first value of each key's list, and replaces the best key only when the
     * value is strictly greater. On a tie, the first key met in HashMap iteration order wins. The
     * scan starts at zero, so when no value is positive the item has an empty key and a value of
     * 0. Example: {A=[5], B=[8], C=[8]} yields B or C with value 8, whichever is iterated first.
     */
    private ArrayList<ChartItem> getChartItems(HashMap<String, ArrayList<BigDecimal>> preMap) {
        ArrayList<ChartItem> chartItems = new ArrayList<>();

        ArrayList<BigDecimal> list = new ArrayList<>();
        BigDecimal maiorHoraExtra = BigDecimal.ZERO;
        String maiorKey = "";

        for (String key : preMap.keySet()) {
            list.clear();

            list = preMap.get(key);
            // compareTo returns -1, 0 or 1, so == 1 means strictly greater.
            if(list.get(0).compareTo(maiorHoraExtra) == 1){
                maiorKey = key;
                maiorHoraExtra = list.get(0);
            }
        }

        JsonArray array = new JsonArray();
        JsonObject object = new JsonObject();
        object.addProperty("value", maiorHoraExtra);
        array.add(object);
        // The count passed is the size of the list visited last in the loop.
        ChartItem chartItem = new ChartItem(maiorKey, array, list.size(), "Reais", null);
        chartItems.add(chartItem);

        return chartItems;
    }
}
