/*
 * Builds a one-item chart from the first row of a query loaded from the
 * queMenorCustoHoraExtraPorDepartamento.sql resource, filtered by company, payroll type and
 * reference and optionally by one department. evaluate opens a session and JDBC wrapper, runs that
 * query through getResultSet, turns the first row into a chart item with getChartItems, and reads
 * labels, chart type, score and sequence from the analysis row for the id. An empty result, a
 * missing first row or any exception ends in null, and the finally block closes the session and
 * wrapper.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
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

/**
 * Descrição: Menor custo de Hora Extra por Departamento <br>
 */
public class MenorCustoHoraExtraPorDepartamento {

	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ResultSet dadosRes = getResultSet(id, params, jdbc);
			// An empty result gives null before any chart item is built.
			if(!dadosRes.isBeforeFirst() ) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems =  getChartItems( dadosRes);
			
			// getChartItems returns null when there is no row to read.
			if(chartItems == null) {
				return null;
			}
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			
			// Only two axes here: the category label from DETALHEANALISE and Reais, with no
			// quantity axis.
			String [] eixos = {
					analiseRes.getString("DETALHEANALISE"),
					"Reais"
			};
			
			String [] series = {
				"Média"
			};
			
			ChartData chartData = new ChartData( analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
			
			return new AnalyticData
			(
				analiseRes.getString("NOMEANALISE"),
				analiseRes.getString("DETALHEANALISE"),
				"",
				id,
				analiseRes.getBigDecimal("SCORE"),
				analiseRes.getBigDecimal("SEQUENCIA"),
				chartData,
				br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor()
			);
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}
	
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		String codEmp = requestBody.get("CODEMP").getAsString();
		Timestamp referencia = JsonUtils.getTimestamp( requestBody, "REFERENCIA" );
		String tipFolha = requestBody.get("TIPFOLHA").getAsString();
		
		// Only a missing or empty company code stops the query; REFERENCIA and TIPFOLHA are bound
		// as read.
		if(codEmp == null || codEmp.isEmpty())
		{
			JdbcWrapper.closeSession(jdbc);
			return null;
		}
		
		try {
			BigDecimal codDepto = null;
			
			if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
			NativeSql sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			
			// The query text comes from a resource loaded relative to BibliotecaFolha; its tagged
			// comments are edited below before execution.
			sql.appendSql( NativeSql.loadSQLFromResource(BibliotecaFolha.class,"sql/queMenorCustoHoraExtraPorDepartamento.sql") );
			
			// Which tagged comment, ORACLE or SQLSERVER, is removed depends on whether the
			// connection is Oracle, adapting the resource SQL to the dialect.
			if (jdbc.isOracle()) {
				sql.removeSQLComment("ORACLE");
			}
			else {
				sql.removeSQLComment("SQLSERVER");
			}
			
			// With a department, the DEPARTAMENTO marker is replaced by an FUN.CODDEP filter and
			// CODDEP is bound to match it.
			if(codDepto != null) {
				sql.replaceSQLComment("DEPARTAMENTO", " AND FUN.CODDEP = :CODDEP");
				sql.setNamedParameter("CODDEP", codDepto);
			}
			
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			
			return sql.executeQuery();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Reads only the first row, so the item shows that row's VALOR unchanged, its CHAVE as label
	 * and a quantity of 1; returns null when there is no row and an empty list if reading throws.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		ArrayList<BigDecimal> arrayList = new ArrayList<>();
		try {
			if(dadosRes.next() == false) return null;
			
			arrayList.add(dadosRes.getBigDecimal( "VALOR" ));
			
			JsonArray array = new JsonArray();
			
			JsonObject object = new JsonObject();
			object.addProperty("value", arrayList.get(0));
			array.add(object);
			
			ChartItem chartItem  = new ChartItem(dadosRes.getString("CHAVE"), array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return analyticItems;
	}

}
