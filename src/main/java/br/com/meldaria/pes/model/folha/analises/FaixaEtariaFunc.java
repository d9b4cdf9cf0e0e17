/*
 * Builds an age-band chart by sex for an explicit list of employees. The request's CODEMPCODFUNC
 * array names companies and employee codes, and getResultSet turns it into an OR-joined filter on
 * TFPFUN that computes each age in years in SQL. getChartItems groups the rows by sex into
 * ten-year bands. evaluate runs both inside one session and connection, uses temMasculinoEFeminino
 * set during grouping to pick the chart type and layout, and resets that flag before returning;
 * the subtitle is fixed as Liderados.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;

public class FaixaEtariaFunc {
	
	/**
	 * getChartItems sets this to true when rows of both sexes arrive. evaluate reads it afterwards
	 * and sets it back to false on the successful path, so the next call on this instance starts
	 * from false.
	 */
	boolean temMasculinoEFeminino = false;
	
	/**
	 * Returns null for an empty employee list, a failed or empty query, or any exception. The
	 * session and connection are closed in finally in every case.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ResultSet dadosRes = this.getResultSet(id, requestBody, jdbc);						
			
			if(dadosRes == null) {
				//Lista CODEMPCODFUNC vazia ou falha na consulta
				return null;
			}
			
			// An empty result ends with null rather than an empty chart.
			if(!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
						
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			String tipoGrafico = temMasculinoEFeminino ? "P" : "B";			
			ChartData chartData = null; 
			// For id 17 with only one sex, the chart uses that group's data directly, with its
			// label (Homens or Mulheres) as the first axis. Otherwise the per-sex groups are
			// passed as a list.
			if (!temMasculinoEFeminino && id.equals(BigDecimal.valueOf(17))) {
				String[] eixos = {chartItems.get(0).getLabel(), "Pessoas", "Idade"};
				String[] unidades = {"pessoa", "pessoas"};
				String[] series = {"Pessoas"};
				chartData = new ChartData(tipoGrafico, chartItems.get(0).getData(), eixos, series, unidades);				
			} else {
				String[] eixos = {"Pessoas", "Idade"};			
				String[] series = {"Pessoas"};
				chartData = new ChartData(tipoGrafico, chartItems, eixos, series);				
			}
			
			temMasculinoEFeminino = false;
			tipoGrafico = "B";
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Liderados", "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());			
			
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
	 * Expects CODEMPCODFUNC as an array of pairs, each a company code followed by an array of
	 * objects with CODFUNC. An empty array closes the session and returns null, and a query
	 * failure also returns null.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
										
			if (codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				
				return null;
			}
			
			try {
				NativeSql sql = new NativeSql(jdbc);		
				sql.appendSql(" SELECT ");
				sql.appendSql("   (CASE WHEN SEXO = 'F' THEN 'Mulheres' ELSE 'Homens' END) AS CHAVE, ");
				// Age in whole years: truncated months over 12 on Oracle, and DATEDIFF in months
				// divided by 12 elsewhere.
				if (jdbc.isOracle()) {
					sql.appendSql("   TRUNC(MONTHS_BETWEEN(SYSDATE, DTNASC)/12, 0) AS VALOR, ");						 
				} else {
					sql.appendSql("   ROUND(DATEDIFF(MONTH, dtnasc, GETDATE()) / 12, 1) AS VALOR, ");
				}
				sql.appendSql("   CODEMP, ");
				sql.appendSql("   CODFUNC ");
				sql.appendSql(" FROM TFPFUN ");
				sql.appendSql(" WHERE  ");
				sql.appendSql("   ( ");								
				
								
				// Each pair adds one clause with literal values, joined by OR. For
				// [[1,[{"CODFUNC":5},{"CODFUNC":7}]],[2,[{"CODFUNC":3}]]] the filter reads (CODEMP
				// = 1 AND CODFUNC IN ( 5, 7 )) OR (CODEMP = 2 AND CODFUNC IN ( 3 )).
				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					String or = (i != 0) ? " OR " : "";
					String codFunc = "";
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					// Codes enter the SQL as text from getAsInt and toPlainString, so any value
					// Gson cannot read as a number throws and the method returns null.
					Integer codEmp = total.get(0).getAsInt();
					sql.appendSql( or + " (CODEMP = " + codEmp.toString());
					JsonArray codFuncs = total.get(1).getAsJsonArray();											
					for (int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						if (j != codFuncs.size() - 1) {
							codFunc += ", ";
						}
					}
					sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))" );									
				}
				
				
				// The OR group is closed before the situation filter, so that filter applies to
				// every pair.
				sql.appendSql(" )");		
				// Rows with SITUACAO 0 or 8 are excluded. Ordering by CHAVE keeps each sex
				// contiguous for grouping, with the oldest first within a group.
				sql.appendSql(" AND SITUACAO NOT IN (0,8) ORDER BY CHAVE, VALOR DESC ");
				
				// The SQL buffer goes through MacroTranslator for the connection's dialect before
				// execution.
				MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
			} 

		return null;				
	}
	
	/**
	 * Groups the contiguous rows of each CHAVE into ten-year band counts. It emits one group item
	 * per sex when CHAVE changes and once more after the loop. Rows with a null VALOR are skipped
	 * and never counted.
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

					BigDecimal valor = dadosRes.getBigDecimal("VALOR");
					if (valor == null) {
						continue;
					}
					// agrupa a idade em faixas de dez anos (1-10, 11-20, ...)
					BigDecimal x = valor.subtract(BigDecimal.ONE).setScale(-1, RoundingMode.DOWN).add(BigDecimal.ONE);
					String k = x + "-" + x.add(BigDecimal.valueOf(9));
					
					if (faixaMap.get(k) != null) {
						faixaMap.put(k, faixaMap.get(k).add(BigDecimal.ONE));
					} else {
						faixaMap.put(k, BigDecimal.ONE);
					}

				} else {
					// A different CHAVE means rows of both sexes are present.
					temMasculinoEFeminino = true;
					list.clear();
					ArrayList<ChartItem> dados = new ArrayList<ChartItem>();
					// Each band becomes a child item with its range as label and its count. Order
					// follows HashMap iteration, not age.
					for (String k : faixaMap.keySet()) {				
						array =  new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value", faixaMap.get(k));
						array.add(object);
						ChartItem chartItem = new ChartItem(k, array, faixaMap.get(k).intValue(), "Pessoas", null);
						dados.add(chartItem);						
					}
					// The group item is labeled with the sex name and holds the band items as
					// children.
					ChartItem chartItem = new ChartItem(chave, null, list.size(), "Pessoas", dados);
					chartItems.add(chartItem);	
					
					chave = dadosRes.getString("CHAVE");
					faixaMap.clear();
					// The row that starts the new group counts in it only when VALOR is not null;
					// otherwise the group starts empty.
					BigDecimal val = dadosRes.getBigDecimal("VALOR");
					if (val != null) {
						BigDecimal x = val.subtract(BigDecimal.ONE).setScale(-1, RoundingMode.DOWN).add(BigDecimal.ONE);
						String k = x + "-" + x.add(BigDecimal.valueOf(9));
						faixaMap.put(k, BigDecimal.ONE);
					}			
					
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
