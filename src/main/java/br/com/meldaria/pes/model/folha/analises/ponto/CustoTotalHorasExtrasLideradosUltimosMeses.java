/*
 * Charts the overtime cost of a chosen group of employees over thirteen monthly references, ending
 * with the current month. evaluate opens a session and a connection, and asks getChartItems for
 * one item per reference. It then fills the title, chart type, score and sequence from the
 * analysis record for id, with the REAIS unit. getChartItems queries TFPFOL joined to TFPEVE once
 * per month. It keeps the non-zero lines of events flagged INFCOMPLRAIS2 = 1 for the requested
 * employees and sums their values. The result is null when no employees are given, when no month
 * sums to a positive value, or when an exception is caught; finally always closes the session and
 * connection.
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
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

public class CustoTotalHorasExtrasLideradosUltimosMeses {

    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

            // The placeholder list is replaced; getChartItems returns null when there is nothing
            // to chart.
            chartItems = getChartItems(id, requestBody, jdbc);

            if (chartItems == null || chartItems.isEmpty()) {
                return null;
            }

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);

            // Positions on the analysis row that supplies the title, detail, chart type, score and
            // sequence.
            analiseRes.next();

            String tela = JsonUtils.getString(requestBody, "TELA");

            String nomeAnalise = analiseRes.getString("NOMEANALISE");
            String detalheAnalise = analiseRes.getString("DETALHEANALISE");

            // The PendenciasPonto screen gets a fixed subtitle instead of the stored detail.
            if ("PendenciasPonto".equals(tela)) {
                detalheAnalise = "Colaboradores nas Últimas Referências";
            }

            String[] eixos = new String[] {"Referência", "Reais", "Qtd."};
            String[] series = new String[] {"Valor"};

            // This ChartData call passes no units array; the unit is given only as REAIS in the
            // AnalyticData below.
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

            return new AnalyticData(nomeAnalise, "dos " + detalheAnalise, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after every return inside try, so the session and connection are always closed.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }

        return null;

    }

    /**
     * CODEMPCODFUNC is an array of pairs [codEmp, [{CODFUNC: n}, ...]]. The result is a list of
     * thirteen items, oldest first, or null.
     */
    private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {

        NativeSql sql = null;
        ResultSet res = null;

        ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

        JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

        // With an empty list, this method closes the connection itself and returns null before any
        // query runs.
        if (codEmpsCodFuncs.size() == 0) {
            JdbcWrapper.closeSession(jdbc);
            jdbc = null;
            return null;
        }

        // Clearing the time gives midnight on the first day of the current month, so each date
        // stepped back from it is also the first of a month at midnight. This matters for the
        // equality test on REFERENCIA.
        Timestamp referencia = TimeUtils.getMonthStart(TimeUtils.getNow());
        referencia = TimeUtils.clearTime(referencia);
        Timestamp refAnterior = null;
        
        int mesInt = 0, ano = 0;
        
        boolean cancelaAnalise = true;

        // count runs from 12 down to 0, thirteen passes: twelve months back first, then the
        // current month last.
        for (int count = 12; count >= 0; count--) {

            try {

                refAnterior = TimeUtils.dataAdd(referencia, -count, Calendar.MONTH);

                sql = new NativeSql(jdbc);

                sql.appendSql(" SELECT ");
                sql.appendSql("   EVE.CODEVENTO ");
                sql.appendSql("   ,EVE.DESCREVENTO AS CHAVE ");
                sql.appendSql("   ,FOL.VLREVENTO AS VALOR ");
                sql.appendSql("   ,FOL.UNIDADE ");
                sql.appendSql("   ,FOL.CODFUNC ");
                sql.appendSql("   ,FOL.CODEMP ");
                sql.appendSql("   ,FOL.REFERENCIA ");
                sql.appendSql("   ,FOL.TIPFOLHA ");
                sql.appendSql(" FROM");
                sql.appendSql("   TFPFOL FOL");
                sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO");
                sql.appendSql(" WHERE");
                // Zero-valued lines are excluded, so they count neither in the sum nor in
                // quantidade.
                sql.appendSql("   FOL.REFERENCIA = :REFERENCIA AND FOL.VLREVENTO <> 0 ");
                sql.appendSql("   AND (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");

                sql.appendSql(" AND ( ");

                // Each company becomes one OR-ed group, (FOL.CODEMP = e AND FOL.CODFUNC IN ( f1,
                // f2 )). For example, [[3,[{CODFUNC:7}]]] yields ( (FOL.CODEMP = 3 AND FOL.CODFUNC
                // IN ( 7 )) ).
                for (int i = 0; i < codEmpsCodFuncs.size(); i++) {

                    String or = i != 0 ? " OR " : "";
                    String codFunc = "";

                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();

                    Integer codEmp = total.get(0).getAsInt();

                    sql.appendSql(or + " (FOL.CODEMP = " + codEmp.toString());

                    JsonArray codFuncs = total.get(1).getAsJsonArray();

                    for (int j = 0; j < codFuncs.size(); j++) {

                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();

                        // only numeric codes go into the SQL text
                        codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();

                        if (j != (codFuncs.size() - 1)) {
                            codFunc += ", ";
                        }

                    }

                    sql.appendSql(" AND FOL.CODFUNC IN ( " + codFunc + " ))");

                }

                sql.appendSql(" )");

                // The order does not change the sum. chave ends as the REFERENCIA of the last row,
                // which equals the bound reference.
                sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA");

                sql.setNamedParameter("REFERENCIA", refAnterior);
                res = sql.executeQuery();

                Timestamp chave = null;
                // Each value is read as a float and added into a double, and that double becomes
                // the item's value.
                double sum = 0;
                int quantidade = 0;

                while (res.next()) {

                    chave = res.getTimestamp("REFERENCIA");
                    sum += res.getFloat("VALOR");

                    quantidade++;
                }

                // A month with no rows still gets an item with value 0, labelled from the month
                // that was queried.
                if (chave == null) {
                    chave = refAnterior;
                }

                // The analysis is kept only if at least one month is positive; otherwise null is
                // returned after the loop.
                if (sum > 0) {

                    cancelaAnalise = false;

                }

                JsonArray array = new JsonArray();

                JsonObject object = new JsonObject();
                object.addProperty("value", sum);
                array.add(object);

                mesInt = TimeUtils.getMonth(chave);
                ano = TimeUtils.getYear(chave);

                String anoS = String.valueOf(ano);
                // Keeps the last two digits of the year, so the label is the abbreviated month, a
                // slash, and two digits.
                anoS = anoS.substring(anoS.length() - 2);
                
                String mesAbreviado = FolhaDateUtils.getMesStringAbrev(mesInt);
                String label = mesAbreviado + "/" + anoS;

                // quantidade is the number of event lines counted for the month.
                ChartItem chartItem = new ChartItem(label, array, quantidade, "Reais", null);
                chartItems.add(chartItem);

            } catch (Exception e) {
                e.printStackTrace();
                // Setting count to -100 stops the loop after the failing month. Items already
                // built remain, and the cancelaAnalise check still applies.
                count = -100;
            } finally {

                // Each month's statement and result set are released before the next month is
                // queried.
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

}
