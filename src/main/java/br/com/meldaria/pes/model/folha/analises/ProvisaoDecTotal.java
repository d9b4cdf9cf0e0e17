/*
 * Charts the total 13th-salary provision balance for one company and reference date, optionally
 * limited to the employees of one department. evaluate, inherited from AbstractAnalise, opens a
 * JapeSession and a payroll JDBC session and has getChartItems run and read a single summed query.
 * It then combines the resulting item with the analysis metadata row into an AnalyticData reported
 * in reais. An empty result or any error gives null, and both sessions are closed in finally.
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

public class ProvisaoDecTotal extends AbstractAnalise {
	@Override
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(jdbc, params);
			
			// An empty list means the query failed or found no provision rows for the filters.
			if (chartItems.isEmpty()) {
				return null;
			}
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			
			String[] eixos = { "", "" };
			
			String[] series = { "Provisionado" };
			
			ChartData chartData = new ChartData(
					analiseRes.getString("CHARTTYPE"), 
					chartItems, 
					eixos,
					series
			);
			
			return new AnalyticData(
					analiseRes.getString("NOMEANALISE"),
					"Por " + analiseRes.getString("DETALHEANALISE"), 
					"", 
					id, 
					analiseRes.getBigDecimal("SCORE"), 
					analiseRes.getBigDecimal("SEQUENCIA"),
					chartData, 
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor()
			);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}
	
	/**
	 * Builds the query, binds parameters and reads its result in one step. It returns at most one
	 * item, whose key is the company's trade name and whose single value is the summed balance.
	 */
	private ArrayList<ChartItem> getChartItems(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		NativeSql sql = null;
		ResultSet res = null;
		
		BigDecimal codDepto = null;
		if (requestBody.has("CODDEP") && (requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())) {
			codDepto = requestBody.get("CODDEP").getAsBigDecimal();
		}
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("EMP.NOMEFANTASIA AS CHAVE, ");
			sql.appendSql("SUM(SAL.SALDO) AS VALOR ");
			sql.appendSql("FROM TFPSAL SAL ");
			sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = SAL.CODEMP ");
			// The CODEMP filter keeps the rows to a single company, so grouping by its trade name
			// normally yields one row. The optional subquery reuses :CODEMP for the department
			// check.
			sql.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND SAL.TIPPROVISAO = 'D' ");
			if (codDepto != null) {
				sql.appendSql("AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
			}
			sql.appendSql("GROUP BY EMP.NOMEFANTASIA ");
			
			// Only PARAMS entries keyed REFERENCIA or CODEMP are bound, as strings, and any other
			// key is ignored. CODDEP is bound separately, and only when the filter was appended.
			List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));
			for (JsonObject obj : params) {
				String chave = JsonUtils.getString(obj, "CHAVE");
				String valor = JsonUtils.getString(obj, "VALOR");
				
				if (chave.equals("REFERENCIA") || chave.equals("CODEMP")) sql.setNamedParameter(chave, valor);
			}
			if (codDepto != null) sql.setNamedParameter("CODDEP", codDepto);
			
			res = sql.executeQuery();
			
			// Only the first row is read. Any further group would be ignored, leaving a
			// single-value chart.
			if (res.next()) {
				JsonArray array = new JsonArray();
	
				JsonObject object = new JsonObject();
				object.addProperty("value", res.getBigDecimal("VALOR"));
				array.add(object);
	
				ChartItem chartItem = new ChartItem(res.getString("CHAVE"), array, 1, "Reais", null);
				chartItems.add(chartItem);
			}
		} catch (Exception e) {
			// On failure the empty list is returned, which makes evaluate return null.
			e.printStackTrace();
			return chartItems;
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
		
		return chartItems;
	}
}
