/*
 * Finds the department with the highest average base salary for one company, payroll type and
 * reference period, optionally narrowed to one department, and returns it as a one-item chart in
 * reais. evaluate opens a JapeSession and a payroll JDBC session. getResultSet queries one
 * base-salary row per employee, keyed by department description, and getChartItems groups the
 * sorted rows by key and keeps the best average. The analysis metadata row supplies the titles,
 * chart type, score and sequence, and both sessions are closed in the finally block.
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
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Qual o maior salario médio?
 */
public class MaxMediaSalario {

    /**
     * Returns null when the query has no rows, when every row has the same department key, or when
     * an exception is thrown.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject params) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            ResultSet dadosRes = getResultSet(id, params, jdbc);
            // isBeforeFirst checks for rows without moving the cursor, so getChartItems still sees
            // the first row.
            if (!dadosRes.isBeforeFirst()) {
                dadosRes.close();
                dadosRes = null;
                return null;
            }
            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = getChartItems(dadosRes);
            // getChartItems returns null when every row has the same key.
            if (chartItems == null) return null;

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            String[] eixos = new String[2];
            eixos[0] = analiseRes.getString("DETALHEANALISE");
            eixos[1] = "Reais";
            String[] series = new String[1];
            series[0] = "Média";
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por " + analiseRes.getString("DETALHEANALISE"),
                    "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"),
                    chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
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

    /**
     * Only analysis id 7 builds a query, and any other id returns null. BigDecimal.equals also
     * compares scale, so an id of 7.0 does not match. The body must hold CODEMP, TIPFOLHA and
     * REFERENCIA. CODDEP is optional and is used only when it is present and not JSON null. A
     * missing or empty CODEMP, or a null REFERENCIA, closes the JDBC session and returns null.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        if (id.equals(BigDecimal.valueOf(7))) {
            String codEmp = requestBody.get("CODEMP").getAsString();
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            String tipFolha = requestBody.get("TIPFOLHA").getAsString();
            BigDecimal codDepto = null;
            if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())
                codDepto = requestBody.get("CODDEP").getAsBigDecimal();

            if (codEmp == null || referencia == null || codEmp.isEmpty()) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            ResultSet dadosRes = null;
            try {
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT  ");
                sql.appendSql("  \tDEP.DESCRDEP AS CHAVE, ");
                sql.appendSql("     BAS.SALBASE AS VALOR, ");
                sql.appendSql(" \tBAS.CODEMP, ");
                sql.appendSql("     BAS.TIPFOLHA, ");
                sql.appendSql("     BAS.REFERENCIA, ");
                sql.appendSql("     BAS.CODFUNC ");
                sql.appendSql(" FROM TFPBAS BAS ");
                sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
                sql.appendSql(" INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
                sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
                if(codDepto != null)
                    sql.appendSql(" AND FUN.CODDEP = :CODDEP");
                // Ordering by CHAVE keeps each department's rows together, which the single-pass
                // grouping in getChartItems depends on.
                sql.appendSql(" ORDER BY CHAVE, VALOR ");
                sql.setNamedParameter("REFERENCIA", referencia);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("TIPFOLHA", tipFolha);
                // Bound under the same condition that appended the :CODDEP clause, so the
                // placeholder and its value stay in step.
                if(codDepto != null)
                    sql.setNamedParameter("CODDEP", codDepto);
                dadosRes = sql.executeQuery();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return dadosRes;
        } else
            return null;
    }

    /**
     * Makes one pass over rows sorted by key. Values pile up while the key repeats. When the key
     * changes, the finished group's getMedia result, rounded to two places HALF_UP, replaces the
     * best only if it is strictly greater. The last group is scored after the loop. Example: rows
     * (Adm,1000),(Adm,2000),(TI,1200) score Adm when TI appears, score TI after the loop, and keep
     * the higher of the two.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
        ArrayList<ChartItem> analyticItems = new ArrayList<>();
        String chave = null;
        ArrayList<BigDecimal> arrayList = new ArrayList<>();
        BigDecimal maiorMedia = BigDecimal.ZERO;
        BigDecimal media;
        String maiorKey = "";
        boolean temVariosDepartamentos = false;

        try {
            while (dadosRes.next()) {
                if (chave == null)
                    chave = dadosRes.getString("CHAVE");
                if (dadosRes.getString("CHAVE").equals(chave)) {
                    arrayList.add(dadosRes.getBigDecimal("VALOR"));
                } else {
                    // Any change of key shows that at least two departments are present; without
                    // one, the method returns null.
                    temVariosDepartamentos = true;

                    media = BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP);

                    if (media.compareTo(maiorMedia) == 1) {
                        maiorKey = chave;
                        maiorMedia = media;
                    }

                    chave = dadosRes.getString("CHAVE");
                    arrayList.clear();
                    arrayList.add(dadosRes.getBigDecimal("VALOR"));
                }
            }
            // This scores the final group, which the loop never closes because no later key
            // follows it.
            media = BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP);

            if (media.compareTo(maiorMedia) == 1) {
                maiorKey = chave;
                maiorMedia = media;
            }

            if (!temVariosDepartamentos) {
                dadosRes.close();
                return null;
            }

            JsonArray array = new JsonArray();
            JsonObject object = new JsonObject();
            object.addProperty("value", maiorMedia);
            array.add(object);
            // The count is the number of rows in the last group scored.
            ChartItem chartItem = new ChartItem(maiorKey, array, arrayList.size(), "Reais", null);
            analyticItems.add(chartItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return analyticItems;
    }
}
