/*
 * Builds an age-band chart of people for analysis id 11. It reads the birth dates of payroll base
 * rows that match the company, payroll type, reference and optional department, groups them by sex
 * and counts people per ten-year age band. The result is wrapped in an AnalyticData with the
 * analysis name, detail and score. evaluate opens the session and connection, getResultSet runs
 * the query, and getChartItems builds one group item per sex. The field temMasculinoEFeminino
 * carries back to evaluate whether both sexes appeared, which picks the chart type and layout.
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
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class FaixaEtariaCalc {
	
	/**
	 * getChartItems sets this to true when a second sex group is seen, and evaluate reads it after
	 * that call to choose the chart type. Nothing in this class sets it back to false, so it stays
	 * true for later calls on the same instance.
	 */
	boolean temMasculinoEFeminino = false;
	
	/**
	 * Returns null when the query yields no rows or any step throws; otherwise it returns the
	 * chart with the analysis metadata. The session handle and connection opened here are closed
	 * in finally on every path.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = this.getResultSet(id, params, jdbc);
		
			// isBeforeFirst is false for an empty result, so an empty selection ends here with
			// null instead of an empty chart.
			if(!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
									
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// The analysis row for this id supplies NOMEANALISE, DETALHEANALISE, SCORE and
			// SEQUENCIA, and next() moves to its first row before the getters below read it.
			analiseRes.next();
			// "P" when rows of both sexes were found, "B" otherwise.
			String tipoGrafico = temMasculinoEFeminino ? "P" : "B";
			ChartData chartData = null; 
			// With a single sex for id 11, the chart is built from that one group's data, with its
			// label (Feminino or Masculino) as the first axis. Otherwise the whole list of per-sex
			// group items is passed in.
			if (!temMasculinoEFeminino && id.equals(BigDecimal.valueOf(11))) {
				String[] eixos = {chartItems.get(0).getLabel(), "Pessoas", "Idade"};
				String[] unidades = {"pessoa", "pessoas"};
				String[] series = {"Pessoas"};
				chartData = new ChartData(tipoGrafico, chartItems.get(0).getData(), eixos, series, unidades);				
			} else {
				String[] eixos = {"Pessoas", "Idade"};			
				String[] series = {"Pessoas"};
				chartData = new ChartData(tipoGrafico, chartItems, eixos, series);				
			}
			
			// The subtitle is "Por " followed by DETALHEANALISE.
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());		
			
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
	
	/**
	 * Only id 11 builds a query; any other id yields null. A missing or empty CODEMP or a missing
	 * REFERENCIA also yields null, and in those cases the connection session is closed here as
	 * well.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		if (id.equals(BigDecimal.valueOf(11))) {
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			BigDecimal codDepto = null;
			// CODDEP is optional and filters only when it is present and not JSON null.
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
			
			if( (codEmp==null) || (referencia==null) || codEmp.isEmpty()) {				
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			try {
				NativeSql sql = new NativeSql(jdbc);		
				sql.appendSql(" SELECT  ");
				sql.appendSql("     (CASE WHEN FUN.SEXO = 'F' THEN 'Feminino' ELSE 'Masculino' END) AS CHAVE, ");
				sql.appendSql("     FUN.DTNASC, ");
				sql.appendSql(" 	BAS.CODEMP, ");
				sql.appendSql("     BAS.TIPFOLHA, ");
				sql.appendSql("     BAS.REFERENCIA, ");
				sql.appendSql("     BAS.CODFUNC ");
				sql.appendSql(" FROM TFPBAS BAS ");
				// Base rows are joined to employees on both CODFUNC and CODEMP. Rows without
				// DTNASC are left out, so every row has an age.
				sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
				sql.appendSql(" WHERE BAS.CODEMP =  :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA AND FUN.DTNASC IS NOT NULL");
				if (codDepto != null) {
					sql.appendSql(" AND FUN.CODDEP = :CODDEP");
				}								
				// Ordering by CHAVE keeps each sex's rows contiguous, which getChartItems needs in
				// order to split them into groups; within a group the latest birth dates come
				// first.
				sql.appendSql(" ORDER BY CHAVE, DTNASC DESC ");
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				if (codDepto != null) {
					sql.setNamedParameter("CODDEP", codDepto);
				}
										
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			return null;		
		}
		return null;
	}
	
	/**
	 * Walks the rows once, counting people per age band in faixaMap for the current CHAVE. When
	 * CHAVE changes, the finished group becomes a ChartItem and the map restarts with the current
	 * row. After the loop the last group is added the same way. On an exception, the items built
	 * so far are returned.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		JsonArray array = new JsonArray();		
		HashMap<String, BigDecimal> faixaMap = new HashMap<String, BigDecimal>();
		ArrayList<BigDecimal> list = new ArrayList<BigDecimal>();
		String chave = null;		
		
		try {
			while(dadosRes.next()) {				
				
				if (chave == null) {
					chave = dadosRes.getString("CHAVE");
				}
				
				if(dadosRes.getString("CHAVE").equals(chave)) {
					Timestamp dtNasc = dadosRes.getTimestamp("DTNASC");
					// Age in months from the birth date to now.
					long valor = TimeUtils.getDifferenceInMonths(TimeUtils.getNow(), dtNasc);
					// agrupa a idade em faixas de dez anos (1-10, 11-20, ...)
					BigDecimal x = BigDecimal.valueOf((valor / 12f)).subtract(BigDecimal.ONE).setScale(-1, RoundingMode.DOWN).add(BigDecimal.ONE);
					String k = x + "-" + x.add(BigDecimal.valueOf(9));
					
					if (faixaMap.get(k) != null) {
						faixaMap.put(k, faixaMap.get(k).add(BigDecimal.ONE));
					} else {
						faixaMap.put(k, BigDecimal.ONE);
					}

				} else {
					// A different CHAVE means a second sex is present.
					temMasculinoEFeminino = true;
					list.clear();
					ArrayList<ChartItem> dados = new ArrayList<ChartItem>();
					// Each band becomes a child item labeled with its range and holding its count.
					// Bands follow HashMap iteration order, not age order.
					for (String k : faixaMap.keySet()) {				
						array =  new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value", faixaMap.get(k));
						array.add(object);
						ChartItem chartItem = new ChartItem(k, array, faixaMap.get(k).intValue(), "Pessoas", null);
						dados.add(chartItem);						
					}
					// The group item is labeled with the sex name and carries the band items as
					// children.
					ChartItem chartItem = new ChartItem(chave, null, list.size(), "Pessoas", dados);
					chartItems.add(chartItem);	
					
					chave = dadosRes.getString("CHAVE");
					faixaMap.clear();
					Timestamp dtNasc = dadosRes.getTimestamp("DTNASC");
					long valor = TimeUtils.getDifferenceInMonths(TimeUtils.getNow(), dtNasc);				
					BigDecimal x = BigDecimal.valueOf((valor / 12f)).subtract(BigDecimal.ONE).setScale(-1, RoundingMode.DOWN).add(BigDecimal.ONE);
					String k = x + "-" + x.add(BigDecimal.valueOf(9));
					// The row that switched the group is counted as the first member of the new
					// group.
					faixaMap.put(k, BigDecimal.ONE);
				}				
			}									
			// Adds the final group, since no later CHAVE change triggers it inside the loop.
			list.clear();
			ArrayList<ChartItem> dados = new ArrayList<ChartItem>();
			for (String k : faixaMap.keySet()) {				
				array =  new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", faixaMap.get(k));
				array.add(object);
				ChartItem chartItem = new ChartItem(k, array, faixaMap.get(k).intValue(), "Pessoas", null);
				dados.add(chartItem);						
			}
			ChartItem chartItem = new ChartItem(chave, null, list.size(), "Pessoas", dados);
			chartItems.add(chartItem);									
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		return chartItems;
	}
	
}
