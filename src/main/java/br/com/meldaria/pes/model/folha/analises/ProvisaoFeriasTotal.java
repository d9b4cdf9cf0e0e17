/*
 * Builds a one-bar chart of the balance summed over provision rows of type 'F' for one company and
 * reference, optionally narrowed to one department's employees. evaluate opens the session and
 * wrapper, gets the item from getChartItems and, when there is one, titles and types the chart
 * from the analysis's stored row for id. No rows or any exception gives null, and the session and
 * wrapper are closed on every exit.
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

public class ProvisaoFeriasTotal extends AbstractAnalise {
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

            if(chartItems.isEmpty()){
                return null;
            }

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();

            // Axis labels stay blank; the one series name matches the one value per item.
            String[] eixos = {"", ""};
            String[] series = {"Provisionado"};

            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

            // The subtitle here is the stored detail text prefixed with "Por ".
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            // Also runs after the early null return, so resources are freed on every path.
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
        BigDecimal codDepto = null;

		// CODDEP is read before the try, so a non-numeric value throws out of this method into
		// evaluate's catch rather than being caught here; absent or JSON null just leaves the
		// department filter off.
		if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()){
			codDepto = requestBody.get("CODDEP").getAsBigDecimal();
		}

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("EMP.NOMEFANTASIA AS CHAVE, ");
			sql.appendSql("SUM(SAL.SALDO) AS VALOR ");
			sql.appendSql("FROM TFPSAL SAL ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = SAL.CODEMP ");
			sql.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND SAL.TIPPROVISAO = 'F' ");

            // The subquery reuses :CODEMP, so the same company code limits the employee lookup.
            if(codDepto != null){
                sql.appendSql("AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
            }

            sql.appendSql("GROUP BY EMP.NOMEFANTASIA ");

            List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));

            // Only entries keyed REFERENCIA or CODEMP are bound, each as a string; other keys,
            // CODDEP included, are ignored here.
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

			// Only the first row is wrapped, labelled with the company's trade name and holding
			// its summed balance; an empty result leaves the list empty.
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
            // Query resources are released before the result set is closed; both are checked for
            // null because an early failure leaves them unset.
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
