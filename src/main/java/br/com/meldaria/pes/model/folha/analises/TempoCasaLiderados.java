/*
 * Builds a chart of how many employees fall into six tenure bands counted from their admission
 * date (dtadm). evaluate opens a JapeSession and a JDBC session, asks getResultSet for one
 * aggregate row, turns each band with a positive count into a ChartItem through getChartItems,
 * then reads the chart type, name, detail, score and sequence through AnalyticUtils.getAnalise and
 * wraps everything in an AnalyticData. The query depends on id: 28 builds SQL over explicit
 * company/employee pairs, 53 loads the query text from a resource and filters by company,
 * reference, payroll type and optionally department, and any other id yields null. Exceptions are
 * printed and turned into a null result, and the finally block closes both sessions on every path.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class TempoCasaLiderados {
    /**
     * Returns null instead of throwing: when getResultSet gives null, when the query has no rows,
     * or when any step raises an exception.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
        JapeSession.SessionHandle hnd = null ;
        JdbcWrapper jdbc = null ;
        try {
            //abre uma session para execucao das querys
            hnd = JapeSession.open();
            //obtem a facada para a integracao com o banco de dados
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            //obtem o wrapper para a integracao com o banco de dados
            jdbc = dwfFacade.getJdbcWrapper();
            //abre a conexao com o banco de dados
            JdbcWrapperFolha.openSession(jdbc);

            ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
            if(dadosRes == null) {
                return null;
            }
            // On a freshly executed result, isBeforeFirst is false only when there are no rows, so
            // an empty result ends here with null.
            if (!dadosRes.isBeforeFirst() ) {
                dadosRes.close();
                dadosRes = null;
                return null;
            }
            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
            // Only the first row is read. A row whose six counts are all zero gives an empty list,
            // which is not checked here, so an AnalyticData with no chart items is still returned.
            chartItems = getChartItems(dadosRes);


            // The analysis metadata row for this id supplies the chart type and the fields of the
            // returned AnalyticData; next() must run before any getString call to position the
            // cursor on that row.
            ResultSet analiseRes = br.com.meldaria.pes.model.analytics.AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            // One empty label per axis and a single series, "Quantidade", counted in "pessoa(s)".
            String[] eixos = {"", ""};
            String[] series = {"Quantidade"};
            String[] unidades = {"pessoa(s)"};
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);

            // cria o retorno no modelo flat
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), analiseRes.getString("DETALHEANALISE"), "",
                    id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"),
                    chartData, br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on every return path, including the early null returns, so the session and the
            // JDBC wrapper are closed even when no chart is built.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }
    }

    /**
     * Reads the six band columns in a fixed order, from shortest to longest tenure, so the items
     * come out in band order. Bands with a zero or negative count are skipped. For example, a row
     * with ATE_UM_ANO = 3, MAIS_15_ANOS = 1 and the rest 0 yields two items: "Até 1 ano" with 3
     * and "Mais de 15 anos" with 1. Each count is stored both as "value" in a one-element
     * JsonArray and as the numeric argument. On an exception, the items gathered so far are
     * returned.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
        ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
        String chave = null;
        try {
            if(dadosRes.next()) {
                if(dadosRes.getInt("ATE_UM_ANO") > 0) {
                    chave = "Até 1 ano";
                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    object.addProperty("value",dadosRes.getInt("ATE_UM_ANO"));
                    array.add(object);
                    ChartItem chartItem = new ChartItem(chave,array,dadosRes.getInt("ATE_UM_ANO"),"Reais", null);
                    chartItems.add(chartItem);
                }
                if(dadosRes.getInt("MAIS_UM_ANO_ATE_DOIS") > 0) {
                    chave = "Mais de 1 ano até 2 anos";
                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    object.addProperty("value",dadosRes.getInt("MAIS_UM_ANO_ATE_DOIS"));
                    array.add(object);
                    ChartItem chartItem = new ChartItem(chave,array,dadosRes.getInt("MAIS_UM_ANO_ATE_DOIS"),"Reais", null);
                    chartItems.add(chartItem);
                }
                if(dadosRes.getInt("MAIS_DOIS_ANOS_ATE_CINCO") > 0) {
                    chave = "Mais de 2 anos até 5 anos";
                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    object.addProperty("value",dadosRes.getInt("MAIS_DOIS_ANOS_ATE_CINCO"));
                    array.add(object);
                    ChartItem chartItem = new ChartItem(chave,array,dadosRes.getInt("MAIS_DOIS_ANOS_ATE_CINCO"),"Reais", null);
                    chartItems.add(chartItem);
                }
                if(dadosRes.getInt("MAIS_CINCO_ANOS_ATE_DEZ") > 0) {
                    chave = "Mais de 5 anos até 10 anos";
                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    object.addProperty("value",dadosRes.getInt("MAIS_CINCO_ANOS_ATE_DEZ"));
                    array.add(object);
                    ChartItem chartItem = new ChartItem(chave,array,dadosRes.getInt("MAIS_CINCO_ANOS_ATE_DEZ"),"Reais", null);
                    chartItems.add(chartItem);
                }
                if(dadosRes.getInt("MAIS_DEZ_ANOS_ATE_QUINZE") > 0) {
                    chave = "Mais de 10 anos até 15 anos";
                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    object.addProperty("value",dadosRes.getInt("MAIS_DEZ_ANOS_ATE_QUINZE"));
                    array.add(object);
                    ChartItem chartItem = new ChartItem(chave,array,dadosRes.getInt("MAIS_DEZ_ANOS_ATE_QUINZE"),"Reais", null);
                    chartItems.add(chartItem);
                }
                if(dadosRes.getInt("MAIS_15_ANOS") > 0) {
                    chave = "Mais de 15 anos";
                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    object.addProperty("value",dadosRes.getInt("MAIS_15_ANOS"));
                    array.add(object);
                    ChartItem chartItem = new ChartItem(chave,array,dadosRes.getInt("MAIS_15_ANOS"),"Reais", null);
                    chartItems.add(chartItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chartItems;
    }

    /**
     * Chooses the query by id using BigDecimal.equals, which also compares scale, so an id of 28.0
     * matches neither branch and falls through to null.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        if(id.equals(BigDecimal.valueOf(28))) {
            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
            // An empty CODEMPCODFUNC list closes the JDBC session and returns null, so evaluate
            // returns null without querying.
            if (codEmpsCodFuncs.size() == 0) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            try {
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT ");
                if (jdbc.isOracle()) {

                    // months_between returns fractional months, and dividing by 12 gives
                    // fractional years. An exact year boundary belongs to the lower band because
                    // each upper bound uses <=. For example, 30 months gives 2.5 years and is
                    // counted in MAIS_DOIS_ANOS_ATE_CINCO.
                    sql.appendSql(" SUM(CASE  WHEN (months_between(sysdate, dtadm)/12)  <=1 THEN 1 ELSE 0 END) AS ATE_UM_ANO ");
                    sql.appendSql(" ,SUM(CASE WHEN (months_between(sysdate, dtadm)/12)  > 1 AND (months_between(sysdate, dtadm)/12) <= 2 THEN 1 ELSE 0 END) AS MAIS_UM_ANO_ATE_DOIS ");
                    sql.appendSql(" ,SUM(CASE WHEN (months_between(sysdate, dtadm)/12)  > 2 AND (months_between(sysdate, dtadm)/12) <= 5 THEN 1 ELSE 0 END) AS MAIS_DOIS_ANOS_ATE_CINCO ");
                    sql.appendSql(" ,SUM(CASE WHEN (months_between(sysdate, dtadm)/12)  > 5 AND (months_between(sysdate, dtadm)/12) <= 10 THEN 1 ELSE 0 END) AS MAIS_CINCO_ANOS_ATE_DEZ ");
                    sql.appendSql(" ,SUM(CASE WHEN (months_between(sysdate, dtadm)/12)  >10 AND (months_between(sysdate, dtadm)/12) <= 15 THEN 1 ELSE 0 END) AS MAIS_DEZ_ANOS_ATE_QUINZE ");
                    sql.appendSql(" ,SUM(CASE WHEN (months_between(sysdate, dtadm)/12)  >15 THEN 1 ELSE 0 END) AS MAIS_15_ANOS ");
                } else {
                    // DATEDIFF(MONTH) returns an integer, and dividing it by 12.0 keeps the
                    // fraction, so 23 months gives 1.92 and falls in the band above 1 year up to
                    // 2 years, as in the Oracle branch.
                    sql.appendSql(" SUM(CASE  WHEN (DATEDIFF(MONTH, dtadm, GETDATE())/12.0)  <=1 THEN 1 ELSE 0 END) AS ATE_UM_ANO ");
                    sql.appendSql(" ,SUM(CASE WHEN (DATEDIFF(MONTH, dtadm, GETDATE())/12.0)  > 1 AND (DATEDIFF(MONTH, dtadm, GETDATE())/12.0) <= 2 THEN 1 ELSE 0 END) AS MAIS_UM_ANO_ATE_DOIS ");
                    sql.appendSql(" ,SUM(CASE WHEN (DATEDIFF(MONTH, dtadm, GETDATE())/12.0)  > 2 AND (DATEDIFF(MONTH, dtadm, GETDATE())/12.0) <= 5 THEN 1 ELSE 0 END) AS MAIS_DOIS_ANOS_ATE_CINCO ");
                    sql.appendSql(" ,SUM(CASE WHEN (DATEDIFF(MONTH, dtadm, GETDATE())/12.0)  > 5 AND (DATEDIFF(MONTH, dtadm, GETDATE())/12.0) <= 10 THEN 1 ELSE 0 END) AS MAIS_CINCO_ANOS_ATE_DEZ ");
                    sql.appendSql(" ,SUM(CASE WHEN (DATEDIFF(MONTH, dtadm, GETDATE())/12.0)  >10 AND (DATEDIFF(MONTH, dtadm, GETDATE())/12.0) <= 15 THEN 1 ELSE 0 END) AS MAIS_DEZ_ANOS_ATE_QUINZE ");
                    sql.appendSql(" ,SUM(CASE WHEN (DATEDIFF(MONTH, dtadm, GETDATE())/12.0)  >15 THEN 1 ELSE 0 END) AS MAIS_15_ANOS ");
                }
                sql.appendSql(    "FROM  ");
                sql.appendSql(    "    TFPFUN ");
                sql.appendSql(" WHERE SITUACAO NOT IN (0,8) AND ( ");
                // Each element must be [codEmp, [{"CODFUNC": n}, ...]]. For example,
                // [[1,[{"CODFUNC":10},{"CODFUNC":11}]],[2,[{"CODFUNC":5}]]] appends " (CODEMP = 1
                // AND CODFUNC IN ( 10, 11 )) OR  (CODEMP = 2 AND CODFUNC IN ( 5 ))".
                for(int i = 0; i < codEmpsCodFuncs.size(); i++) {
                    String or = "";
                    String codFunc = "";
                    if(i != 0) {
                        or = " OR ";
                    }
                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                    // getAsInt turns the company code into an integer, so only a number is
                    // concatenated into the SQL.
                    Integer codEmp = total.get(0).getAsInt();
                    sql.appendSql( or + " (CODEMP = " + codEmp.toString());
                    JsonArray codFuncs = total.get(1).getAsJsonArray();
                    for(int j = 0; j < codFuncs.size(); j++) {
                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                        // somente valores numericos entram no SQL montado
                        codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                        if(j != codFuncs.size()-1) {
                            codFunc +=", ";
                        }
                    }
                    sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
                }
                sql.appendSql(" )");
                return sql.executeQuery();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if(id.equals(BigDecimal.valueOf(53))) {
            // CODEMP, REFERENCIA and TIPFOLHA are read up front. Only an empty or missing company
            // or reference value triggers the early null return; CODDEP is optional.
            String codEmp = requestBody.get("CODEMP").getAsString();
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            String tipFolha = requestBody.get("TIPFOLHA").getAsString();
            if(codEmp == null || referencia == null || codEmp.isEmpty()) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            try {
                BigDecimal codDepto = null;
                // The department filter is used only when CODDEP is present and not a JSON null.
                if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
                    codDepto = requestBody.get("CODDEP").getAsBigDecimal();
                }
                NativeSql sql = new NativeSql(jdbc);
                // The query text comes from a resource loaded relative to BibliotecaFolha.
                // Whatever it contains, it must return the six band columns that getChartItems
                // reads.
                sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queTempoCasaLideradosFolha.sql"));
                // The tag passed to removeSQLComment follows jdbc.isOracle(), ORACLE or SQLSERVER,
                // so the loaded text is adjusted to the running database.
                if (jdbc.isOracle()) {
                    sql.removeSQLComment("ORACLE");
                } else {
                    sql.removeSQLComment("SQLSERVER");
                }

                sql.setNamedParameter("REFERENCIA", referencia);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("TIPFOLHA", tipFolha);

                // The DEPARTAMENTO tag is removed and CODDEP is bound together, and only when a
                // department was given.
                if (codDepto != null) {
                    sql.removeSQLComment("DEPARTAMENTO");
                    sql.setNamedParameter("CODDEP", codDepto);
                }
                return sql.executeQuery();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        // Ids other than 28 and 53 have no query, and evaluate turns this null into a null result.
        return null;
    }
}
