/*
 * Builds a one-bar chart of the credit summed over provision rows of type 'F' for one company and
 * reference, optionally narrowed to one department's employees. evaluate opens a session and
 * wrapper, asks getChartItems for the item, then reads the analysis's stored row for id to set the
 * chart type, the title and a subtitle prefixed with "Nesta ". No rows or any exception gives
 * null; the session and wrapper are closed whichever way it exits.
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

public class ProvisaoFeriasTotalMensal extends AbstractAnalise {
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

            // Because getChartItems swallows its errors, an empty list stands for either no
            // matching rows or a failed query; both skip the metadata read.
            if(chartItems.isEmpty()){
                return null;
            }

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();

            // Blank axis labels and one series name, matching the single value in each item.
            String[] eixos = {"", ""};
            String[] series = {"Provisionado"};

            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

            return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Nesta " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            // Runs after the early return too, so the session is closed on every path.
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

            // CODDEP parsing sits inside the try, so a non-numeric value is printed and yields an
            // empty list; absent or JSON null leaves the filter off.
            if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()){
                codDepto = requestBody.get("CODDEP").getAsBigDecimal();
            }

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("EMP.NOMEFANTASIA AS CHAVE, ");
			sql.appendSql("SUM(SAL.CREDITO) AS VALOR ");
			sql.appendSql("FROM TFPSAL SAL ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = SAL.CODEMP ");
			sql.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND SAL.TIPPROVISAO = 'F' ");
            // The subquery reuses :CODEMP, so one company code limits both the provision rows and
            // the employees of CODDEP.
            if(codDepto != null){
                sql.appendSql("AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
            }
			sql.appendSql("GROUP BY EMP.NOMEFANTASIA ");

			List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));

            // PARAMS supplies :REFERENCIA and :CODEMP, bound as strings; for example
            // {"CHAVE":"CODEMP","VALOR":"1"} binds :CODEMP to "1", and other keys are skipped.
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

            // Only the first row becomes an item, named by the company's trade name and holding
            // its credit sum.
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
            // Query resources are released before the result set is closed, each only if it was
            // created.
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
