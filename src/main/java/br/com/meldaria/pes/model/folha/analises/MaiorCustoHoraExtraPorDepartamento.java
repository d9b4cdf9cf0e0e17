/*
 * Charts a single department value for one company, reference month and payroll type, taken from
 * the first row of a query loaded from a resource file. `getResultSet` adapts that query to the
 * database dialect and an optional department, then binds the filters. `evaluate` checks for rows,
 * `getChartItems` turns the first row into one item under the "Média" series, and
 * `AnalyticUtils.getAnalise` supplies the chart's texts and ordering. The result is null on no
 * rows or on any exception.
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
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class MaiorCustoHoraExtraPorDepartamento {
	
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = this.getResultSet(id, params, jdbc);

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);
			
			// `getChartItems` returns null when it finds no first row, and that case also ends
			// with null here.
			if (chartItems == null) {
				return null;
			}

			// Se veio resultado, preenche o restante das propriedades da Analise pra montar JSON final
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			// The analysis detail text serves both as the first axis name and as the subtitle.
			String eixos[] = new String[] {analiseRes.getString("DETALHEANALISE"), "Reais"};
			String series[] = new String[] {"M\u00e9dia"};
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
			
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), analiseRes.getString("DETALHEANALISE"), 
					"", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, 
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
			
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


	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		String codEmp = requestBody.get("CODEMP").getAsString();
		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		String tipFolha = requestBody.get("TIPFOLHA").getAsString();
		
		if (codEmp == null || codEmp.isEmpty()) {
			// The wrapper is closed here and null is returned. Nulling `jdbc` only clears this
			// method's copy, so `evaluate` still holds and later closes its own reference.
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}
		
		try {
			BigDecimal codDepto = null;
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
			
			NativeSql sql = new NativeSql(jdbc);
			// The query text is loaded from a classpath resource located relative to
			// `BibliotecaFolha`.
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queMaiorCustoHoraExtraPorDepartamento.sql"));
			
			// The tag passed to `removeSQLComment` follows `jdbc.isOracle()`: ORACLE for Oracle
			// connections and SQLSERVER for any other database.
			if (jdbc.isOracle()) {
				sql.removeSQLComment("ORACLE");
			} else {
				sql.removeSQLComment("SQLSERVER");
			}
			
			if (codDepto != null) {
				// The DEPARTAMENTO marker is replaced by the department condition only when CODDEP
				// was sent, and its parameter is bound in the same branch.
				sql.replaceSQLComment("DEPARTAMENTO", "AND FUN.CODDEP = :CODDEP");
				sql.setNamedParameter("CODDEP", codDepto);
			}
			
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			
			return sql.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		
		try {
			// Only the first row is used, and any further rows are ignored.
			if (!dadosRes.next()) {
				return null;
			}
			
			arrayList.add(dadosRes.getBigDecimal("VALOR"));
			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value", arrayList.get(0));
			array.add(object);
			// The single item is labelled with the row's CHAVE and holds one value with count 1
			// and the unit text "Reais".
			ChartItem chartItem = new ChartItem(dadosRes.getString("CHAVE"), array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return analyticItems;
	}
}
