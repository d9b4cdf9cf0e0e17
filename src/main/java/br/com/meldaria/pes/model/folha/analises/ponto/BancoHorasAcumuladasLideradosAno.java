/*
 * Charts the hour-bank balances of a chosen group of employees for each month of the current year.
 * evaluate opens a session and a connection, then asks getChartItems for the monthly items.
 * getChartItems runs one query on TFPBHS per month, January to December, sums the opening-of-month
 * balance in minutes for the requested employees and turns it into hours. evaluate then reads the
 * analysis record for id to get its title, chart type, score and sequence. The result is null when
 * no employees are given, when no month has a positive total, or when an exception is caught;
 * finally closes the session and connection in every case.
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
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

public class BancoHorasAcumuladasLideradosAno {

    /**
     * requestBody must hold CODEMPCODFUNC, and may hold TELA. The caller gets null both for
     * "nothing to show" and for a caught exception, and cannot tell the two apart.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The connection is prepared before getChartItems runs its queries on it, and it is
            // closed again in finally.
            JdbcWrapperFolha.openSession(jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

            // The empty list built above is replaced. getChartItems returns null when the employee
            // list is empty or when every month totals zero or less.
            chartItems = getChartItems(id, requestBody, jdbc);

            if (chartItems == null || chartItems.isEmpty()) {
                return null;
            }

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);

            // Moves to the analysis row for id; its columns give the title, detail, chart type,
            // score and sequence used below.
            analiseRes.next();

            String tela = JsonUtils.getString(requestBody, "TELA");

            String nomeAnalise = analiseRes.getString("NOMEANALISE");
            String detalheAnalise = analiseRes.getString("DETALHEANALISE");

            // On the PendenciasPonto screen a fixed subtitle replaces the stored detail text.
            if ("PendenciasPonto".equals(tela)) {
                detalheAnalise = "Colaboradores nas Referências";
            }

            // The year is read from the clock again, not taken from getChartItems, and is used
            // only for the first axis label.
            int ano = TimeUtils.getYear(TimeUtils.getNow());
            String anoS = String.valueOf(ano);
            
            String[] eixos = new String[] {"Ano de " + anoS, "Acumulados em Horas", "Horas"};
            String[] series = new String[] {"Horas"};
            String[] unidades = new String[] {"hora(s)"};

            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);

            // The subtitle gets a "dos " prefix, and the unit option is HORAS.
            return new AnalyticData(nomeAnalise, "dos " + detalheAnalise, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.HORAS.getValor());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // finally also runs after the returns inside try, so the early null, the success path
            // and the exception path all close the session and connection.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }

        return null;

    }

    /**
     * CODEMPCODFUNC is an array of pairs [codEmp, [{CODFUNC: n}, ...]]. The result has one item
     * per month in calendar order, or is null.
     */
    private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {

        NativeSql sql = null;
        ResultSet res = null;

        ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

        JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

        // With no employees, this method closes the connection itself and returns null; evaluate
        // still reaches its own finally.
        if (codEmpsCodFuncs.size() == 0) {
            JdbcWrapper.closeSession(jdbc);
            jdbc = null;
            return null;
        }

        int anoAtual = TimeUtils.getYear(TimeUtils.getNow());

        // Stepping back 11 to 0 months from 1 December gives the first day of each month from
        // January to December.
        Timestamp referencia = TimeUtils.buildTimestamp("01/12/" + anoAtual);
        Timestamp refAnterior = null;

        int mesInt = 0;

        boolean cancelaAnalise = true;

        // count 11 gives January and count 0 gives December, so items are added oldest first.
        for (int count = 11; count >= 0; count--) {

            try {

                refAnterior = TimeUtils.dataAdd(referencia, -count, Calendar.MONTH);

                sql = new NativeSql(jdbc);

                sql.appendSql(" SELECT ");
                sql.appendSql("   REFERENCIA AS CHAVE ");
                sql.appendSql("   ,SALDOINICMESMIN AS VALOR_MINUTOS ");
                sql.appendSql(" FROM");
                sql.appendSql("   TFPBHS ");
                sql.appendSql(" WHERE");
                sql.appendSql("   REFERENCIA = :REFERENCIA ");

                // Each company adds one OR-ed group, e.g.
                // [[1,[{CODFUNC:10},{CODFUNC:20}]],[2,[{CODFUNC:5}]]] yields ( (CODEMP = 1 AND
                // CODFUNC IN ( 10, 20 )) OR (CODEMP = 2 AND CODFUNC IN ( 5 )) ).
                sql.appendSql(" AND ( ");

                for (int i = 0; i < codEmpsCodFuncs.size(); i++) {

                    String or = i != 0 ? " OR " : "";
                    String codFunc = "";

                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();

                    Integer codEmp = total.get(0).getAsInt();

                    sql.appendSql(or + " (CODEMP = " + codEmp.toString());

                    JsonArray codFuncs = total.get(1).getAsJsonArray();

                    for (int j = 0; j < codFuncs.size(); j++) {

                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();

                        // only numeric codes go into the SQL text
                        codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();

                        if (j != (codFuncs.size() - 1)) {
                            codFunc += ", ";
                        }

                    }

                    sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");

                }

                sql.appendSql(" )");

                sql.appendSql(" ORDER BY REFERENCIA");

                sql.setNamedParameter("REFERENCIA", refAnterior);
                res = sql.executeQuery();

                Timestamp chave = null;
                BigDecimal sum = BigDecimal.ZERO;
                BigDecimal valor = BigDecimal.ZERO;
                int quantidade = 0;

                while (res.next()) {

                    chave = res.getTimestamp("CHAVE");
                    // The balances are summed in minutes and the total is turned into decimal
                    // hours after the loop, so 90 minutes counts as 1.5 hours.
                    valor = BigDecimal.valueOf(res.getInt("VALOR_MINUTOS"));

                    sum = sum.add(valor);

                    quantidade++;
                }

                // Rounds to two decimals, half up: 125 minutes gives 2.08 hours, and -90 gives
                // -1.50, so negative balances keep their sign.
                sum = sum.divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_UP);

                // A month with no rows still gets an item. Its value is 0, and it is labelled from
                // the month that was queried.
                if (chave == null) {
                    chave = refAnterior;
                }

                // Only a positive month total keeps the analysis. If every month is zero or
                // negative, the method returns null after the loop.
                if (sum.compareTo(BigDecimal.ZERO) > 0) {

                    cancelaAnalise = false;

                }

                JsonArray array = new JsonArray();

                JsonObject object = new JsonObject();
                object.addProperty("value", sum);
                array.add(object);

                mesInt = TimeUtils.getMonth(chave);

                String mesAbreviado = FolhaDateUtils.getMesStringAbrev(mesInt);

                // quantidade is the number of balance rows found for the month.
                ChartItem chartItem = new ChartItem(mesAbreviado, array, quantidade, "Horas", null);
                chartItems.add(chartItem);

            } catch (Exception e) {
                e.printStackTrace();
                // Setting count to -100 ends the loop after the month that failed. Items already
                // added are kept, and cancelaAnalise still decides the result.
                count = -100;
            } finally {

                // The statement and result set are released after each month, before the next
                // month's query is built.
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
