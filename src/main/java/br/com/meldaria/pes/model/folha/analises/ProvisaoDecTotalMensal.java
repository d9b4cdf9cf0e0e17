/*
 * Builds a one-bar chart of the credit summed over provision rows of type 'D' for one company and
 * reference, optionally narrowed to one department's employees. evaluate opens a session and JDBC
 * wrapper, has getChartItems run the query and wrap its first row, then reads the analysis's
 * stored row by id for the chart type and texts. An empty result or any exception ends in null,
 * and the session and wrapper are closed on every exit.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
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
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class ProvisaoDecTotalMensal extends AbstractAnalise {
    @Override
    public AnalyticData evaluate(BigDecimal id, JsonObject params){
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = this.getChartItems(jdbc, params);

            // getChartItems prints and swallows its own errors, so an empty list covers both a
            // query with no rows and a failed one; either way no metadata is read and the caller
            // gets null.
            if(chartItems.isEmpty()){
                return null;
            }

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();

            // Both axis labels stay blank, and the single series name matches the single value
            // each item carries.
            String[] eixos = {"", ""};
            String[] series = {"Provisionado"};

            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

            return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Nesta " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            // This block also runs after the early null return, so the session is closed and the
            // wrapper's session ended on every path.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }
        
        return null;
    }

    private ArrayList<ChartItem> getChartItems(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<>();

		NativeSql sql = null;
		ResultSet res = null;

		try {
            BigDecimal codDepto = null;

            // CODDEP is optional: missing or JSON null leaves the department filter off, while a
            // value that is not a number throws here and, being inside the try, yields an empty
            // list.
            if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()){
                codDepto = requestBody.get("CODDEP").getAsBigDecimal();
            }

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("EMP.NOMEFANTASIA AS CHAVE, ");
			sql.appendSql("SUM(SAL.CREDITO) AS VALOR ");
			sql.appendSql("FROM TFPSAL SAL ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = SAL.CODEMP ");
			sql.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND SAL.TIPPROVISAO = 'D' ");
            // The subquery reuses :CODEMP, so one bound company code restricts both the provision
            // rows and the employee lookup.
            if(codDepto != null){
                sql.appendSql(" AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
            }
			sql.appendSql("GROUP BY EMP.NOMEFANTASIA ");

			List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));

            // Only entries keyed REFERENCIA or CODEMP are bound, as strings:
            // {"CHAVE":"CODEMP","VALOR":"1"} binds :CODEMP to "1", and other keys are skipped, so
            // the department can come only from the top-level CODDEP.
            for(JsonObject obj : params){
                String chave = JsonUtils.getString(obj, "CHAVE");
                String valor = JsonUtils.getString(obj, "VALOR");

                if(chave.equals("REFERENCIA") || chave.equals("CODEMP")){
                    sql.setNamedParameter(chave, valor);
                }
            }

            if(codDepto != null){
                sql.setNamedParameter("CODDEP", codDepto);
            }

            res = sql.executeQuery();

            // Only the first row becomes an item, labelled with the company's trade name and
            // holding its credit sum; no rows leaves the list empty.
            if(res.next()){
                JsonArray array = new JsonArray();

                JsonObject object = new JsonObject();
                object.addProperty("value", res.getBigDecimal("VALOR"));
                array.add(object);

                ChartItem chartItem = new ChartItem(res.getString("CHAVE"), array, 1, "Reais", null);
                chartItems.add(chartItem);
            }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
        finally {
            // Query resources are released before the result set is closed, and each step is
            // skipped if an early failure left that object unset.
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if(res != null){
                res.close();
                res = null;
            }
        }

		return chartItems;
	}
}
