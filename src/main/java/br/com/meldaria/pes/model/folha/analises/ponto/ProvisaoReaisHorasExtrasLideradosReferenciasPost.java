/*
 * Sums, per reference month, each listed employee's valorHora times the hours given by
 * BancoHorasHelper, and charts the positive totals in reais. evaluate opens the Jape session and a
 * JDBC wrapper that every helper call shares, and closes both in its finally block. It builds the
 * chart items first and only then reads the analysis row for titles, score and chart type.
 * getChartItems makes two passes over consecutive references and calls CalculaHorasExtrasEmReais
 * once per pass.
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
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;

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
import java.util.Iterator;

public class ProvisaoReaisHorasExtrasLideradosReferenciasPost {
    /**
     * Returns null in three cases: when no reference has a positive total, when the analysis row
     * for id is missing (after logging it), or on any exception. The chart items are built before
     * the analysis lookup, so an id without data never reaches it.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = this.getChartItems(id, requestBody, jdbc);
            if (chartItems == null || chartItems.isEmpty()) return null;

            String tela = JsonUtils.getString(requestBody, "TELA");

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            if (analiseRes.next()) {
                String nomeAnalise = analiseRes.getString("NOMEANALISE");
                String detalheAnalise = analiseRes.getString("DETALHEANALISE");

                // On the PendenciasPonto screen only the detail text is replaced; the name, score
                // and sequence still come from the analysis row.
                if ("PendenciasPonto".equals(tela)) {
                    detalheAnalise = "dos Colaboradores";
                }

                ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, new String[]{"Referência", "Reais", null}, new String[]{"Custo"});

                return new AnalyticData(nomeAnalise, detalheAnalise, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
            } else {
                System.err.println("[Ponto W] Análise: " + id + " não encontrada.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

            hnd = null;
            jdbc = null;
        }

        return null;
    }


    /**
     * Only analysis id 91 is handled, and any other id yields null. compareTo ignores scale, so
     * 91.00 also matches. CODEMPCODFUNC is read as an array of [codEmp, [{CODFUNC: ...}, ...]]
     * pairs.
     */
    private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        ArrayList<ChartItem> chartItems = new ArrayList<>();
        JsonArray itensCalculados = new JsonArray();

        if (id.compareTo(BigDecimal.valueOf(91)) == 0) {

            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
            // An empty employee list ends the analysis with null, and the wrapper session is
            // closed before returning.
            if (codEmpsCodFuncs.size() == 0) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }



            Timestamp referencia = TimeUtils.getMonthStart(TimeUtils.dataAdd(TimeUtils.getNow(), 1, 2));
            Timestamp refMaisUm = null;
            boolean cancelaAnalise = true;

            // Two passes run. Count 2 uses referencia as is, and count 1 uses dataAdd(referencia,
            // 1, 2). So the base reference's item, if any, comes first in the list.
            for (int count = 2; count > 0; count--) {
                try {
                    if (count == 2) {
                        refMaisUm = referencia;
                    } else {
                        refMaisUm = TimeUtils.dataAdd(referencia, count, 2);
                    }
                    itensCalculados = CalculaHorasExtrasEmReais(jdbc, codEmpsCodFuncs, refMaisUm);


                    Timestamp chave = null;
                    Iterator<JsonElement> selIterator = itensCalculados.iterator();
                    JsonObject item;
                    // VALOR is summed as a double. Every item of one call carries the same
                    // REFERENCIA, so chave ends up as that date.
                    double sum = 0;
                    while (selIterator.hasNext()) {
                        item = (JsonObject) selIterator.next();
                        chave = JsonUtils.getTimestamp(item, "REFERENCIA");
                        sum += JsonUtils.getDouble(item, "VALOR");
                    }

                    // A zero or negative total adds no item. A positive sum means at least one
                    // item was read, so chave is not null here.
                    if (sum > 0) {
                        cancelaAnalise = false;

                        JsonArray coluna = new JsonArray();
                        JsonObject object = new JsonObject();
                        object.addProperty("value", sum);

                        JsonObject aux = new JsonObject();
                        aux.addProperty("fromGestaoPresenca", true);
                        // aux holds the full dd/MM/yyyy date next to the MM/yyyy label, together
                        // with the fromGestaoPresenca and TIPO R flags.
                        aux.addProperty("REFERENCIA", new SimpleDateFormat("dd/MM/yyyy").format(chave));
                        aux.addProperty("TIPO","R");
                        coluna.add(object);


                        ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), coluna, 0, "Reais", null, aux);
                        chartItems.add(chartItem);
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                    // Setting count to -100 ends the loop after the decrement. A failure therefore
                    // skips any later pass but keeps the items already added.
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
            if(cancelaAnalise) return null;
        }else{
            return null;
        }

        return chartItems;
    }

    /**
     * Returns one {REFERENCIA, VALOR} object per listed employee, in input order, with REFERENCIA
     * formatted dd/MM/yyyy from the given reference.
     */
    private JsonArray CalculaHorasExtrasEmReais(JdbcWrapper jdbc, JsonArray codEmpsCodFuncs, Timestamp referencia) throws Exception{
        JsonArray itens = new JsonArray();
        Iterator<JsonElement> iteIterator = codEmpsCodFuncs.iterator();
        JsonArray empresas;
        JsonObject obj;
        BigDecimal codEmp, codFunc, horas, horaReal ;
        JsonArray funcs;

        while (iteIterator.hasNext()) {
            empresas = (JsonArray) iteIterator.next();
            codEmp = empresas.get(0).getAsBigDecimal();
            funcs = empresas.get(1).getAsJsonArray();

            Iterator<JsonElement> funIterator = funcs.iterator();
            while (funIterator.hasNext()) {
                horaReal = BigDecimal.ZERO;
                try {
                    codFunc = JsonUtils.getBigDecimal((JsonObject) funIterator.next(), "CODFUNC");
                    obj = CargaHorariaUtils.getHorasATrabalharPeriodo(jdbc, codEmp, codFunc, referencia);
                    horas = BancoHorasHelper.previsaoAcertoBancoHoras(jdbc, codEmp, codFunc, referencia);
                    // A null or empty valorHora leaves the rate at zero, so that employee adds 0.
                    // For example, valorHora 25.50 and 4 hours give 102.00.
                    if(!(JsonUtils.getString(obj, "valorHora") == null || "".equals(JsonUtils.getString(obj, "valorHora")))){
                        horaReal = JsonUtils.getBigDecimal(obj, "valorHora");
                    }

                    horaReal = horaReal.multiply(horas);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                // The entry is added in finally, so each employee yields one entry even if a
                // lookup throws. VALOR is then whatever horaReal held at the failure, which is
                // zero if the rate was not yet read.
                JsonObject item = new JsonObject();
                item.addProperty("REFERENCIA", StringUtils.formatTimestamp(referencia, "dd/MM/yyyy"));
                item.addProperty("VALOR", horaReal);
                itens.add(item);}

            }

        }
        return itens;
    }
}
