/*
 * Charts the projected hour-bank settlement hours of a chosen group of employees for the two
 * months after the current one, and only for analysis id 92. getChartItems steps through both
 * references. For each one, CalculaHorasExtras asks BancoHorasHelper.previsaoAcertoBancoHoras for
 * each employee's hours, and getChartItems sums the results. Only references with a positive sum
 * become chart items. Each item carries extra data with a flag, the reference as dd/MM/yyyy, and
 * type H. evaluate then reads the analysis record for id, logs to standard error and returns null
 * if it is absent, and always closes the session and connection in finally.
 */
package br.com.meldaria.pes.model.folha.analises.ponto;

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
import br.com.meldaria.pes.model.helpers.ponto.BancoHorasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ProvisaoHorasExtrasLideradosReferenciasPost {

    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

            // getChartItems returns null for any id other than 92, for an empty employee list, or
            // when no reference has a positive total.
            chartItems = getChartItems(id, requestBody, jdbc);

            if (chartItems == null || chartItems.isEmpty()) {
                return null;
            }

            String tela = JsonUtils.getString(requestBody, "TELA");

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);

            // When id has no analysis row, the method logs the id and falls through to the null
            // return.
            if (analiseRes.next()) {

                String nomeAnalise = analiseRes.getString("NOMEANALISE");

                String detalheAnalise = analiseRes.getString("DETALHEANALISE");

                if ("PendenciasPonto".equals(tela)) {
                    // The replacement text already starts with "dos", and no prefix is added
                    // below, so the stored detail is passed unchanged on other screens.
                    detalheAnalise = "dos Colaboradores";
                }

                String[] eixos = new String[] {"Referência", "Horas", "Horas"};
                String[] series = new String[] {"Horas"};
                String[] unidades = new String[] {"hora(s)"};

                ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);

                return new AnalyticData(nomeAnalise, detalheAnalise, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.HORAS.getValor());

            } else {

                System.err.println("[Ponto W] Análise: " + id + " não encontrada.");

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }

        return null;

    }

    private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {

        NativeSql sql = null;
        ResultSet res = null;

        ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
        
        JsonArray itensCalculados = new JsonArray();

        // Only analysis 92 is computed here; any other id gives no items.
        if (id.compareTo(BigDecimal.valueOf(92)) == 0) {

            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

            if (codEmpsCodFuncs.size() == 0) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }

            // This is the first day of next month, the first of the two references charted.
            Timestamp referencia = TimeUtils.getMonthStart(TimeUtils.dataAdd(TimeUtils.getNow(), 1, Calendar.MONTH));
            Timestamp refMaisUm = null;

            boolean cancelaAnalise = true;

            // The first pass (count 2) uses next month itself. The second pass (count 1) adds one
            // month, giving the month after next, so items go in date order.
            for (int count = 2; count > 0; count--) {

                try {
                    
                    if (count == 2) {
                        refMaisUm = referencia;
                    } else {
                        refMaisUm = TimeUtils.dataAdd(referencia, count, Calendar.MONTH);
                    }
                    
                    // Each pass replaces the previous list, so the sum covers only the current
                    // reference.
                    itensCalculados = CalculaHorasExtras(jdbc, codEmpsCodFuncs, refMaisUm);

                    Timestamp chave = null;
                    BigDecimal sum = BigDecimal.ZERO;

                    // Every item has the same reference, so chave is the same whichever item comes
                    // last.
                    for (JsonElement sel : itensCalculados) {

                        JsonObject item = (JsonObject) sel;

                        chave = JsonUtils.getTimestamp(item, "REFERENCIA");
                        sum = sum.add(JsonUtils.getBigDecimal(item, "VALOR"));

                    }

                    // A zero or negative month adds no item, so the chart can end up with one or
                    // two columns. If neither month is positive, the method returns null after the
                    // loop.
                    if (sum.compareTo(BigDecimal.ZERO) > 0) {

                        cancelaAnalise = false;

                        JsonArray coluna = new JsonArray();

                        JsonObject object = new JsonObject();
                        object.addProperty("value", sum);

                        JsonObject aux = new JsonObject();
                        aux.addProperty("fromGestaoPresenca", true);
                        aux.addProperty("REFERENCIA", new SimpleDateFormat("dd/MM/yyyy").format(chave));
                        aux.addProperty("TIPO", "H");

                        coluna.add(object);

                        // The column is labelled MM/yyyy. Its count is passed as 0, because the
                        // number of employees is not tracked.
                        ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), coluna, 0, "Horas", null, aux);
                        chartItems.add(chartItem);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Setting count to -100 ends the loop, so a failure in the first month also
                    // skips the second.
                    count = -100;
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

            if (cancelaAnalise) {
                return null;
            }

            return chartItems;

        }

        return null;

    }

    /**
     * Returns one item per employee of every company pair, in input order. Each item holds the
     * reference formatted as dd/MM/yyyy and the helper's projected hours as VALOR. A company with
     * no employees adds nothing.
     */
    private JsonArray CalculaHorasExtras(JdbcWrapper jdbc, JsonArray codEmpsCodFuncs, Timestamp referencia) throws Exception {

        JsonArray itens = new JsonArray();

        for (JsonElement iteroa : codEmpsCodFuncs) {

            JsonArray empresas = (JsonArray) iteroa;

            // The company code is read as a BigDecimal here because the helper takes BigDecimal
            // codes.
            BigDecimal codEmp = empresas.get(0).getAsBigDecimal();

            JsonArray funcs = empresas.get(1).getAsJsonArray();

            for (JsonElement funio : funcs) {

                JsonObject func = (JsonObject) funio;

                BigDecimal codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");

                BigDecimal horas = BancoHorasHelper.previsaoAcertoBancoHoras(jdbc, codEmp, codFunc, referencia);

                JsonObject item = new JsonObject();

                item.addProperty("REFERENCIA", StringUtils.formatTimestamp(referencia, "dd/MM/yyyy"));
                item.addProperty("VALOR", horas);

                itens.add(item);

            }

        }

        return itens;

    }

}
