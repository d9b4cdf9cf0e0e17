/*
 * Builds a bar chart of summed payroll event values for events whose TFPEVE INFCOMPLRAIS2 is 2 or
 * 3, with one bar per reference over the requested reference and the six before it. Each reference
 * bar appears only when its total is positive. The analysis id picks the filter: 65 takes an
 * explicit list of company and employee codes, while 64 takes a company, payroll type and optional
 * department. evaluate manages the sessions and reads the chart metadata from
 * AnalyticUtils.getAnalise, and getChartItems runs seven queries, one per reference, oldest first.
 * When no reference has a positive total, the id is not handled, or an error occurs, the result is
 * null.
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
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DescontosFaltasColaboradoresUltimasReferencias {

    public AnalyticData evaluate (BigDecimal id, JsonObject requestBody){
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            ResultSet analiseRes;
            ArrayList<ChartItem> chartItems = new ArrayList<>();

            // getChartItems declares Exception, so failures such as a missing request key
            // propagate to the catch below and produce null.
            chartItems = getChartItems(id, requestBody, jdbc);

            // Covers an unhandled id, an empty CODEMPCODFUNC list and the case where every
            // reference totalled zero or less.
            if (chartItems == null || chartItems.isEmpty()){
                return null;
            }

            analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();

            // The axis labels are "Referência", "Reais" and "Qtd.", and the single series is
            // "Valor"; the subtitle prefixes the analysis detail with "dos ".
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems,
                    new String[]{"Referência", "Reais", "Qtd."}, new String[]{"Valor"});

            return new AnalyticData(analiseRes.getString("NOMEANALISE"),
                    "dos "+analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"),
                    chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
        } catch (Exception e){
            e.printStackTrace();
            return null;
        } finally {
            // Runs for every return path, including the nulls returned from getChartItems.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }
    }

    /**
     * Dispatches on the analysis id and returns items in chronological order, or null when nothing
     * qualifies.
     */
    private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        ArrayList<ChartItem> chartItems = new ArrayList<>();

        // BigDecimal.equals also compares scale, so an id of 65 matches but 65.0 does not.
        if (id.equals(BigDecimal.valueOf(65))) {
            // Each element is expected to be a pair [codEmp, [{CODFUNC: n}, ...]]. If the key is
            // missing, this returns null and size() throws.
            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

            if (codEmpsCodFuncs.size() == 0) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }

            Timestamp refAnterior, referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            boolean cancelaAnalise = true;

            // current reference and the six months before it
            for (int count = 6; count >= 0; count--) {
                try {
                    // count runs from 6 down to 0, giving offsets -6 to 0, so the oldest reference
                    // is queried first and the bars come out in date order.
                    refAnterior = TimeUtils.dataAdd(referencia, (-count), 2);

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
                    sql.appendSql("   INNER JOIN TFPFUN FUN ON FOL.CODFUNC = FUN.CODFUNC AND FOL.CODEMP = FUN.CODEMP");
                    sql.appendSql(" WHERE");
                    sql.appendSql("   FOL.REFERENCIA = :REFERENCIA AND FOL.VLREVENTO <> 0 ");
                    sql.appendSql("   AND (EVE.INFCOMPLRAIS2 IN (2,3) AND FOL.CODEVENTO = EVE.CODEVENTO) ");

                    sql.appendSql(" AND ( ");
                    // Each pair becomes one parenthesised condition joined with OR. For
                    // [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] the clause reads
                    // "(FOL.CODEMP = 1 AND FOL.CODFUNC IN ( 10, 11 )) OR (FOL.CODEMP = 2 AND
                    // FOL.CODFUNC IN ( 5 ))".
                    for (int i = 0; i < codEmpsCodFuncs.size(); i++){

                        String or = "";
                        if (i != 0){
                            or = " OR ";
                        }
                        String codFunc = "";

                        JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                        Integer codEmp = total.get(0).getAsInt();
                        sql.appendSql(or+" (FOL.CODEMP = "+codEmp.toString());
                        JsonArray codFuncs = total.get(1).getAsJsonArray();
                        for (int j = 0; j < codFuncs.size(); j++){
                            JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();

                            // toPlainString keeps the code free of exponent notation inside the
                            // SQL text.
                            codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                            if (j != codFuncs.size()-1){
                                codFunc += ", ";
                            }
                        }
                        sql.appendSql(" AND FOL.CODFUNC IN ( "+codFunc+" ))");
                    }
                    sql.appendSql(" )");

                    // Employees with a situation other than 0 or 8 are always kept. Those with
                    // situation 0 are kept only if DTDEM is on or after the reference, and those
                    // with 8 only if DTTRANSFERENCIA is on or after it.
                    sql.appendSql(" AND (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= FOL.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= FOL.REFERENCIA)))");
                    sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA ");
                    // REFERENCIA is the only bound parameter; the company and employee codes are
                    // already written into the SQL text.
                    sql.setNamedParameter("REFERENCIA", refAnterior);

                    res = sql.executeQuery();

                    ChartItem chartItem;
                    JsonArray array;
                    JsonObject object;

                    Timestamp chave = null;
                    double sum = 0;

                    // All rows are summed into one value. chave ends as the last row's REFERENCIA,
                    // which equals refAnterior because the query filters on it. getFloat narrows
                    // each value to float before it is added to the double.
                    while (res.next()) {
                        chave = res.getTimestamp("REFERENCIA");
                        sum += res.getFloat("VALOR");
                    }

                    // References with no rows or a non-positive total add no bar. This guard also
                    // keeps a null chave away from format().
                    if (sum > 0.00) {
                        cancelaAnalise = false;
                        array = new JsonArray();
                        object = new JsonObject();
                        object.addProperty("value", sum);
                        array.add(object);

                        // The bar label is the reference as MM/yyyy, and its count argument is
                        // fixed at 0.
                        chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), array, 0, "Reais", null);
                        chartItems.add(chartItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Setting count to -100 makes the loop condition fail after the decrement, so
                    // the remaining references are skipped but bars already collected are kept.
                    count = -100;
                } finally {
                    // Resources are released on each iteration, so every one of the seven queries
                    // frees its statement and result set before the next one starts.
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
            // The list is returned only when at least one reference produced a positive total.
            if (cancelaAnalise) {
                return null;
            } else {
                return chartItems;
            }
        } else if (id.equals(BigDecimal.valueOf(64))) {
            String codEmp, tipFolha;
            Timestamp refAnterior, referencia;
            BigDecimal codDepto = null;
            boolean cancelaAnalise = true;

            // As in the other branch, a missing CODEMP or TIPFOLHA key throws here and reaches
            // evaluate's catch.
            codEmp = requestBody.get("CODEMP").getAsString();
            referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            tipFolha = requestBody.get("TIPFOLHA").getAsString();

            // An empty CODEMP or a missing REFERENCIA closes the session and returns null before
            // any query runs.
            if (codEmp == null || referencia == null || codEmp.isEmpty()) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }

            for (int count = 6; count >= 0; count--) {
                try {

                    // CODDEP is read again on every iteration and yields the same value each time;
                    // a JSON null leaves the department filter off.
                    if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
                        codDepto = requestBody.get("CODDEP").getAsBigDecimal();
                    }

                    refAnterior = TimeUtils.dataAdd(referencia, -count, 2);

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
                    sql.appendSql("   (EVE.INFCOMPLRAIS2 IN( 2,3 ) AND FOL.CODEVENTO = EVE.CODEVENTO) ");
                    // Unlike id 65, this query filters by payroll type and does not join TFPFUN,
                    // so no employee situation filter applies.
                    sql.appendSql("   AND (FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA = :TIPFOLHA AND FOL.REFERENCIA = :REFERENCIA) ");

                    if (codDepto != null) {
                        sql.appendSql(" AND FOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
                    }

                    sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA ");

                    sql.setNamedParameter("REFERENCIA", refAnterior);
                    sql.setNamedParameter("CODEMP", codEmp);
                    sql.setNamedParameter("TIPFOLHA", tipFolha);
                    // CODDEP is bound only when the department clause was appended above, matching
                    // the SQL text.
                    if (codDepto != null) {
                        sql.setNamedParameter("CODDEP", codDepto);
                    }

                    res = sql.executeQuery();

                    ChartItem chartItem ;
                    JsonArray array ;
                    JsonObject object ;

                    Timestamp chave = null;
                    double sum = 0;

                    // Summed the same way as in the id 65 branch, with chave ending as the queried
                    // reference.
                    while (res.next()) {

                        chave = res.getTimestamp("REFERENCIA");
                        sum += res.getFloat("VALOR");
                    }


                    if (sum > 0.00) {
                        cancelaAnalise = false;
                        array = new JsonArray();
                        object = new JsonObject();
                        object.addProperty("value", sum);
                        array.add(object);

                        chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), array, 0, "Reais", null);
                        chartItems.add(chartItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // An error ends the loop early; the bars gathered so far still count toward
                    // cancelaAnalise.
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
            } else {
                return chartItems;
            }
        } else {
            // Any other id yields null, which evaluate turns into a null analytic.
            return null;
        }
    }
}
