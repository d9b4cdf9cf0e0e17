/*
 * Charts, per reference month, the sum of the salary values returned by getResultSet for an
 * analytic id. evaluate turns those rows into a map from a date-time string key to its list of
 * values through AnalyticUtils.getHashMapFromResultSet. getChartItems then sums each list into one
 * chart item, and the analytic's metadata from AnalyticUtils.getAnalise labels the chart. Any
 * exception is printed and makes evaluate return null.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class EvolucaoSalarioIndividual extends AbstractAnalise{

	public EvolucaoSalarioIndividual() {
		

	}

	@Override
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();	
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = getResultSet(id, params, jdbc);
			HashMap<String, ArrayList<BigDecimal>> preMap = AnalyticUtils.getHashMapFromResultSet(dadosRes);
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(preMap);
			 
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// Only the first analytic row is read; it supplies the chart type, axis label, title,
			// score and sequence.
			analiseRes.next();
			
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, 
							new String[] {analiseRes.getString("DETALHEANALISE"), "Reais", null}, 
							new String[] {"Salário"});
			
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), analiseRes.getString("DETALHEANALISE"), "", 
					id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), 
					chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
					
		} catch (Exception e){
			e.printStackTrace();
			return null;
		} finally{
			// The JDBC wrapper and the session handle are both closed here.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
 
	/**
	 * Each key must parse as yyyy-MM-dd HH:mm:ss; a key that does not throws ParseException, which
	 * evaluate turns into a null result.
	 */
	private ArrayList<ChartItem> getChartItems(HashMap<String, ArrayList<BigDecimal>> preMap) throws ParseException{
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		ArrayList<BigDecimal> list = new ArrayList<BigDecimal>();

		// Items follow the sorted key order, which is chronological for "yyyy-MM-dd HH:mm:ss" keys.
		for (String key : new TreeSet<String>(preMap.keySet())) {
			list.clear();
			list = preMap.get(key);
			BigDecimal sum = BigDecimal.ZERO;
			// Trace: key 2020-01-01 00:00:00 with values 1000 and 1500 gives an item 01/2020 with
			// value 2500 and quantity 2.
			for (int i = 0; i < list.size(); i++) {
				sum = sum.add(list.get(i));
			}
			
			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value", sum);
			array.add(object);
			
			Timestamp dtRef = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(key).getTime());
			ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(dtRef), array, list.size(), "Reais", null);
			chartItems.add(chartItem);
		}
		
		// An empty map yields an empty list, and evaluate has no empty check, so it still builds a
		// chart from it.
		return chartItems;
	}
}
