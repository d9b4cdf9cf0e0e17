/*
 * Builds a chart of average base salary split by sex for a chosen set of employees. evaluate opens
 * a session and JDBC wrapper, runs the query from getResultSet, groups its rows with
 * getChartItems, and reads titles, chart type, score and sequence from the analysis row that
 * AnalyticUtils.getAnalise returns for the id. getChartItems records in the temMasculinoEFeminino
 * field whether a second group appeared for id 26, and evaluate reads it afterwards, so grouping
 * must run before the chart is built. Any exception is printed and yields null.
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
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;

public class MediaSalarioLideradoPorSexo
{
	/**
	 * Set to true only inside getChartItems, when id is 26 and the rows span two CHAVE groups;
	 * evaluate then uses it to pick the chart type.
	 */
	boolean temMasculinoEFeminino = false;
	
	public AnalyticData evaluate(BigDecimal id, JsonObject params)
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ResultSet dadosRes = getResultSet(id, params, jdbc);
			
			if(dadosRes == null)
			{
				return null;
			}
			
			// isBeforeFirst is false when the query returned no rows, so an empty selection yields
			// null before any grouping.
			if(!dadosRes.isBeforeFirst() )
			{
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(id, dadosRes);
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// Only the first analysis row is read; its DETALHEANALISE labels the category axis and
			// the subtitle, while values are in Reais and counts in Qtd.
			analiseRes.next();
			
			String [] eixos =
			{
				analiseRes.getString("DETALHEANALISE"),
				"Reais",
				"Qtd."
			};
			String [] series =
			{
				"Média"
			};
			
			ChartData chartData = null;
			
			// For id 26 with only one sex present, for example all rows Feminino, the chart type
			// is left null instead of the configured CHARTTYPE.
			if(!temMasculinoEFeminino && id.equals(BigDecimal.valueOf(26)))
			{
				chartData = new ChartData(null, chartItems, eixos, series);
			}
			else
			{
				chartData = new ChartData( analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
			}
			
			return new AnalyticData
			(
				analiseRes.getString("NOMEANALISE"),
				"Por " + analiseRes.getString("DETALHEANALISE"),
				"",
				id,
				analiseRes.getBigDecimal("SCORE"),
				analiseRes.getBigDecimal("SEQUENCIA"),
				chartData,
                br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor()
			);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// The finally block runs on every return path, including the early null returns, so
			// the session and wrapper are closed however evaluate exits.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}

	
	/**
	 * Groups consecutive rows by CHAVE, relying on the ORDER BY CHAVE in getResultSet; each group
	 * becomes one item with the mean of its VALOR rounded to two places HALF_UP and the row count
	 * as quantity. Example: Feminino 1000, 1500 then Masculino 2000 gives Feminino 1250.00 with 2
	 * and Masculino 2000.00 with 1. The SEXO stored in each item comes from the group's first row.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal id, ResultSet dadosRes) 
	{
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		String sexo = null;
		String chave = null;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		
		try 
		{
			while(dadosRes.next()) 
			{
				
				if(chave == null) 
				{
					chave = dadosRes.getString("CHAVE");
					sexo = dadosRes.getString("SEXO");
				}
				
				if(dadosRes.getString("CHAVE").equals(chave)) 
				{
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				}
				else 
				{
					
					// Reaching a key change means a second group exists, which for id 26 marks
					// both sexes as present.
					if(id.equals(BigDecimal.valueOf(26))) 
					{
						temMasculinoEFeminino = true;						
					}
					
					JsonArray array = new JsonArray();
					
					JsonObject object = new JsonObject();
					object.addProperty("value", br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));
					
					array.add(object);
					
					JsonObject aux = new JsonObject();
					aux.addProperty("SEXO", sexo);
					
					ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null, aux);
					analyticItems.add(chartItem);
					
					// The row that broke the group starts the next one, so its value is added
					// right after the list is cleared.
					chave = dadosRes.getString("CHAVE");
					sexo = dadosRes.getString("SEXO");
					arrayList.clear();
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				}
				
			}
			
			// The loop emits a group only when the key changes, so the last group is emitted here
			// after the rows run out.
			JsonArray array = new JsonArray();
			
			JsonObject object = new JsonObject();
			object.addProperty("value", br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));
			
			array.add(object);
			
			JsonObject aux = new JsonObject();
			aux.addProperty("SEXO", sexo);
			
			ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null, aux);
			analyticItems.add(chartItem);
			
		}
		catch (Exception e) {
			// On an exception the items already built are returned.
			e.printStackTrace();
		}
		
		return analyticItems;
		
	}
	
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc)
	{
		// Expects CODEMPCODFUNC as an array of [codEmp, [{CODFUNC: n}, ...]] pairs; an empty array
		// closes the wrapper session and returns null.
		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
		
		if (codEmpsCodFuncs.size() == 0) {
			JdbcWrapper.closeSession(jdbc);
			return null;
		}
		
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			// Any SEXO other than 'F', including null, is labelled Masculino, so Feminino sorts
			// first under ORDER BY CHAVE.
			sql.appendSql(" (CASE WHEN SEXO = 'F' THEN 'Feminino' ELSE 'Masculino' END) AS CHAVE ");
			sql.appendSql(" ,SEXO ");
			// A null base salary counts as 0 and still enters the average.
			sql.appendSql(" ,COALESCE(SALBASE,0) AS VALOR ");
			sql.appendSql(" FROM TFPFUN FUN ");
			sql.appendSql(" WHERE ("); 
			
			for(int i = 0; i<codEmpsCodFuncs.size(); i++) {
				
				String or = i !=0 ? " OR " : "";
				
				String codFunc = "";
				
				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				
				Integer codEmp = total.get(0).getAsInt();
				
				// Each pair becomes one parenthesised clause, e.g. [1,[{CODFUNC:10},{CODFUNC:11}]]
				// gives (CODEMP = 1 AND CODFUNC IN ( 10, 11 )), joined to the earlier ones with
				// OR.
				sql.appendSql(or + " (CODEMP = " + codEmp.toString());
				
				JsonArray codFuncs = total.get(1).getAsJsonArray();
				
				for(int j = 0; j<codFuncs.size(); j++) {
					
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					
					// toPlainString keeps the code free of exponent notation in the SQL text.
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					
					if(j != codFuncs.size() -1 ) {
						codFunc += ", ";
					}
					
				}
				
				sql.appendSql( " AND CODFUNC IN ( "  + codFunc + " ))") ;
				
			}
			
			sql.appendSql(") AND (");
			
			for(int i = 0; i<codEmpsCodFuncs.size(); i++) {
				
				String or = i !=0 ? " OR " : "";
				
				String codFunc = "";
				
				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				
				Integer codEmp = total.get(0).getAsInt();
				
				sql.appendSql(or + " (CODEMP = " + codEmp.toString());
				
				JsonArray codFuncs = total.get(1).getAsJsonArray();
				
				for(int j = 0; j<codFuncs.size(); j++) {
					
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					
					if(j != codFuncs.size() -1 ) {
						codFunc += ", ";
					}
					
				}
				
				sql.appendSql( " AND CODFUNC IN ( "  + codFunc + " ))") ;
				
			}
			
			sql.appendSql(")");
			
			// Employees whose SITUACAO is 0 or 8 are left out.
			sql.appendSql(" AND SITUACAO NOT IN (0,8)");
			
			// Ordering by CHAVE keeps each sex's rows together, which getChartItems needs in order
			// to group them.
			sql.appendSql(" ORDER BY CHAVE, VALOR"); 
			
			return sql.executeQuery();
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
}
