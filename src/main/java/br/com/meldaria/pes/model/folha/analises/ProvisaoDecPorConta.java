/*
 * Charts the 13th-salary provision per accounting account for one company and reference date,
 * optionally limited to the employees of one department. evaluate opens a JapeSession and a
 * payroll JDBC session, and getResultSet runs a grouped query with parameters taken from the
 * request's PARAMS list. getChartItems turns each account row into an item with three values. The
 * analysis metadata row then supplies chart type, title and score. Errors end in a null return,
 * and both sessions are closed in finally.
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
import java.util.ArrayList;
import java.util.List;

public class ProvisaoDecPorConta {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// getResultSet returns null on any failure. getChartItems then throws on it, and the
			// catch below turns that into a null result.
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(dadosRes);
			
			if (chartItems.isEmpty()) {
				return null;
			}
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			
			// The category axis takes its label from the analysis detail, and the value axis is in
			// reais.
			String[] eixos = { analiseRes.getString("DETALHEANALISE"), "Reais" };
			
			// The series names are positional. They match the order in which getChartItems appends
			// CREDITO, DEBITO and SALDO to each item's value array.
			String[] series = {"Provisão", "Baixa", "Saldo Atual"};
			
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
	
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		try {
			BigDecimal codDepto = null;
			// An absent or JSON-null CODDEP leaves out both the subquery filter and its parameter,
			// so the query covers the whole company.
			if (requestBody.has("CODDEP") && (requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())) {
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
			// TIPPROVISAO 'D' restricts the rows to one provision type. The optional subquery
			// reuses the same :CODEMP, so the department must belong to the selected company.
			sql.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.REFERENCIA = :REFERENCIA AND TIPPROVISAO = 'D' ");
			if (codDepto != null) {
				sql.appendSql("AND SAL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
			}
			sql.appendSql("GROUP BY SAL.CODCTACTB, PLA.DESCRCTA");
			
			// Only PARAMS entries keyed REFERENCIA or CODEMP are bound, and both are bound as
			// strings. Other keys are ignored, and an entry without CHAVE makes the equals call
			// throw.
			List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));
			for (JsonObject obj : params) {
				String chave = JsonUtils.getString(obj, "CHAVE");
				String valor = JsonUtils.getString(obj, "VALOR");
				
				if (chave.equals("REFERENCIA") || chave.equals("CODEMP")) sql.setNamedParameter(chave, valor);
			}
			if (codDepto != null) sql.setNamedParameter("CODDEP", codDepto);
			
			return sql.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Emits one item per grouped account, labelled with the account description. Each item holds
	 * three values in the fixed order credit, debit, balance, with a count of 1.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		while (dadosRes.next()) {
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
