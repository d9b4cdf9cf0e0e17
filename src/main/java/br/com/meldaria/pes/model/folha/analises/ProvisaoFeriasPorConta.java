/*
 * Charts, for one company and reference, the credit, debit and balance summed per CODCTACTB over
 * provision rows of type 'F', optionally for one department's employees only. evaluate opens a
 * session, takes an open result set from getResultSet, turns each row into a chart item through
 * getChartItems and then closes that result set and its statement itself. The analysis's stored
 * row for id then supplies the chart type and texts. Errors are printed and return null, as does a
 * query with no rows.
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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ProvisaoFeriasPorConta {
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody){
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            ResultSet dadosRes = this.getResultSet(id, requestBody, jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList<>();
            // getResultSet leaves its statement open for the caller, so the result set and
            // statement are closed here even if building items throws. If the query failed,
            // dadosRes is null: the closing is skipped and getChartItems throws into the outer
            // catch, giving null.
            try{
                chartItems = this.getChartItems(dadosRes);
            }
            finally {
                if(dadosRes != null){
                    Statement dadosStmt = dadosRes.getStatement();
                    dadosRes.close();
                    if(dadosStmt != null){
                        dadosStmt.close();
                    }
                }
            }

            if(chartItems.isEmpty()){
                return null;
            }

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();

            // The x axis takes the stored detail text; the three series names line up, in order,
            // with the credit, debit and balance values inside each item.
            String[] eixos = {analiseRes.getString("DETALHEANALISE"), "Reais"};
            String[] series = {"Provisão", "Baixa", "Saldo Atual"};

            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

            // Here the subtitle is the stored detail text prefixed with "Por ".
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }

        return null;
    }

    /**
     * Returns the open result set of the per-account query, or null after printing any error;
     * closing it is the caller's job.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc){
    	try {
            BigDecimal codDepto = null;

            // CODDEP is optional; absent or JSON null skips the department subquery, which reuses
            // :CODEMP for the employee lookup.
            if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()){
                codDepto = requestBody.get("CODDEP").getAsBigDecimal();
            }

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("SAL.CODCTACTB, ");
			sql.appendSql("PLA.DESCRCTA, ");
			sql.appendSql("SUM(SAL.CREDITO) AS CREDITO, ");
			sql.appendSql("SUM(SAL.DEBITO) AS DEBITO, ");
			sql.appendSql("SUM(SAL.SALDO) AS SALDO ");
			sql.appendSql("FROM TFPSAL SAL ");
			sql.appendSql("INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = SAL.CODCTACTB ");
			sql.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND TIPPROVISAO = 'F' ");
            if(codDepto != null){
                sql.appendSql(" AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
            }
			
			// Grouping by both the code and its DESCRCTA text yields one row per CODCTACTB.
			sql.appendSql("GROUP BY SAL.CODCTACTB, PLA.DESCRCTA");

			List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));

            // Only PARAMS entries keyed REFERENCIA or CODEMP are bound, each as a string; any
            // other key is ignored.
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

			return sql.executeQuery();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
    }

    /**
     * Reads every row into one item labelled with DESCRCTA: a row with CREDITO 1200, DEBITO 300
     * and SALDO 900 gives the values 1200, 300 and 900 in that order. No rows gives an empty list.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<>();

		while(dadosRes.next()){
			JsonArray array = new JsonArray();

			JsonObject object = new JsonObject();
			object.addProperty("value", dadosRes.getBigDecimal("CREDITO"));
			array.add(object);

			object = new JsonObject();
			object.addProperty("value", dadosRes.getBigDecimal("DEBITO"));
			array.add(object);

			object = new JsonObject();
			object.addProperty("value", dadosRes.getBigDecimal("SALDO"));
			array.add(object);

			ChartItem chartItem = new ChartItem(dadosRes.getString("DESCRCTA"), array, 1, "Reais", null);
			chartItems.add(chartItem);
		}

		return chartItems;
	}
}
