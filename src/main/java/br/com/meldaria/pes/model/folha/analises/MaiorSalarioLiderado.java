/*
 * Finds the highest-paid employee among the company and employee codes sent in the request, and
 * returns that employee as a one-item chart in reais. evaluate opens a JapeSession and a payroll
 * JDBC session. getResultSet then queries the requested employees sorted by base salary, and
 * getChartItems turns the first row into the chart item. The analysis metadata row from
 * AnalyticUtils.getAnalise supplies the titles, chart type, score and sequence, and both sessions
 * are closed in the finally block.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Funcionário com o maior salário base entre os funcionários informados.
 */
public class MaiorSalarioLiderado {

    /**
     * Returns null when the request lists no employees, when the query fails or matches nothing,
     * or when an exception is thrown; otherwise it wraps the single chart item with the analysis
     * metadata.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
            if (dadosRes == null) return null;
            // isBeforeFirst checks for rows without moving the cursor, so getChartItems still
            // reads the first row itself.
            if (!dadosRes.isBeforeFirst()) {
                dadosRes.close();
                dadosRes = null;
                return null;
            }
            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = getChartItems(dadosRes);
            if (chartItems.size() == 0)
                return null;

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            // The axes are the analysis detail text, the unit and a quantity label, and the one
            // series is labelled as an average.
            String[] eixos = new String[3];
            eixos[0] = analiseRes.getString("DETALHEANALISE");
            eixos[1] = "Reais";
            eixos[2] = "Qtd.";
            String[] series = new String[1];
            series[0] = "Média";
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), "de " + analiseRes.getString("DETALHEANALISE"),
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
     * Builds at most one item, labelled 'name - job title', whose JSON array holds {value: salary}
     * and whose count is 1. When there is no row, maiorSalario stays null and an empty list comes
     * back, which evaluate turns into null.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
        ArrayList<ChartItem> analyticItems = new ArrayList<>();
        String chave = null;
        ArrayList<BigDecimal> arrayList = new ArrayList<>();
        BigDecimal maiorSalario = null;
        try {
            // resultado ordenado por salário decrescente: a primeira linha é a de maior salário
            if (dadosRes.next()) {
                chave = dadosRes.getString("NOMEFUNC") + " - " + dadosRes.getString("DESCRCARGO");
                maiorSalario = dadosRes.getBigDecimal("SALBASE");
            }
            if (maiorSalario == null) return analyticItems;
            arrayList.add(maiorSalario);
            JsonArray array = new JsonArray();
            JsonObject object = new JsonObject();
            object.addProperty("value", arrayList.get(0));
            array.add(object);
            ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null);
            analyticItems.add(chartItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return analyticItems;
    }

    /**
     * Expects CODEMPCODFUNC to be an array of [codEmp, [{CODFUNC: n}, ...]] pairs. An empty array
     * closes the JDBC session and returns null, and a query error is printed and also returns
     * null.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
        if (codEmpsCodFuncs.size() == 0) {
            JdbcWrapper.closeSession(jdbc);
            jdbc = null;
            return null;
        }

        ResultSet dadosRes = null;

        try {
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql("  FUN.NOMEFUNC ");
            sql.appendSql(" ,CAR.DESCRCARGO ");
            // The salary falls back from SALBASE to REMUNBASE and then to 0, so no row carries a
            // null salary.
            sql.appendSql(" ,nullvalue(nullvalue(SALBASE, REMUNBASE), 0) AS SALBASE ");
            sql.appendSql(" ,FUN.CODEMP ");
            sql.appendSql(" ,FUN.CODFUNC ");
            sql.appendSql(" FROM TFPFUN FUN ");
            sql.appendSql(" INNER JOIN TFPCAR CAR ");
            sql.appendSql(" ON FUN.CODCARGO = CAR.CODCARGO AND FUN.SITUACAO NOT IN (0,8) ");
            sql.appendSql(" WHERE ");

            // For [[1,[{CODFUNC:10},{CODFUNC:12}]],[2,[{CODFUNC:5}]]] this appends ' (CODEMP = 1
            // AND CODFUNC IN ( 10, 12 )) OR  (CODEMP = 2 AND CODFUNC IN ( 5 )'. Each later group
            // closes the previous one through its ') OR ' prefix, and the ')' after the loop
            // closes the last group.
            for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
                String or = i != 0 ? ") OR " : "";
                String codFunc = "";
                JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                Integer codEmp = total.get(0).getAsInt();
                sql.appendSql(or + " (CODEMP = " + codEmp.toString());
                JsonArray codFuncs = total.get(1).getAsJsonArray();
                for (int j = 0; j < codFuncs.size(); j++) {
                    JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                    // toPlainString keeps exponent notation out of the SQL text.
                    codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                    if (j != codFuncs.size() - 1)
                        codFunc += ", ";
                }
                sql.appendSql(" AND CODFUNC IN ( " + codFunc + " )");
            }

            sql.appendSql(")");
            sql.appendSql("ORDER BY SALBASE DESC");
            // Rewrites the buffered SQL for the connection's dialect, so it has to come after the
            // last append and before executeQuery.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            dadosRes = sql.executeQuery();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return dadosRes;
    }
}
