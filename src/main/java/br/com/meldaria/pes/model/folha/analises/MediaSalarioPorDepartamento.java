/*
 * Builds a chart of average salary per department for ids 75 and 4, each with its own query.
 * evaluate opens a session and JDBC wrapper, gets rows from getResultSet, folds them into one
 * chart item per department with getChartItems, and takes titles, chart type, score and sequence
 * from the analysis row for the id. Id 75 selects listed employees directly; id 4 starts from
 * payroll base records for a company, payroll type and reference, optionally narrowed to one
 * department. Other ids, empty input, no rows or an exception lead to null, and the finally block
 * closes the session and wrapper on each path.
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
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * IDs: 4 e 75 <br>
 * Descrição: Média de Salario do Funcionário por Departamento <br>
 */
public class MediaSalarioPorDepartamento 
{
	public AnalyticData evaluate(BigDecimal id, JsonObject params)
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ResultSet dadosRes = getResultSet(id, params, jdbc);
			
			if(dadosRes == null) {
				return null;
			}
			// isBeforeFirst is false on an empty result, so nothing is grouped and null is
			// returned.
			if(!dadosRes.isBeforeFirst() ) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems( id, dadosRes);
			
			// With rows present the list is empty only if an exception hit before the first item
			// was added; that case also ends in null.
			if(chartItems == null || chartItems.isEmpty())
			{
				return null;
			}
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// Only the first analysis row for the id is used; its DETALHEANALISE labels the
			// category axis and the chart subtitle.
			analiseRes.next();
			
			String [] eixos = {
				analiseRes.getString("DETALHEANALISE"),
				"Reais",
				"Qtd."
			};
			
			String [] series = {
				"Média"
			};
		
			ChartData chartData = null;
				
			chartData = new ChartData( analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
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
	 catch(Exception e) {
		 e.printStackTrace();
		 return null;
	 }
	 finally
	 {
			// Runs on each return, including the early nulls, so the session and wrapper are
			// closed however evaluate exits.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
			
	 }
	 
 }
	
	/**
	 * Rows arrive sorted by CHAVE, the department description, so each run of equal keys is one
	 * department; the mean of its VALOR values, rounded to two places HALF_UP, becomes the item
	 * value and the run length its quantity. Example: Vendas 2000, 3000 then TI 4000 give Vendas
	 * 2500.00 with 2 and TI 4000.00 with 1. Groups break on the description only, and CODDEP is
	 * taken from each group's first row.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal id, ResultSet dadosRes)
	{
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		String chave = null;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		String codDep = null;
		try {	
			while( dadosRes.next() ) {
				if(chave == null) {
					chave = dadosRes.getString( "CHAVE" );
					codDep = dadosRes.getString( "CODDEP" );
				}

				if(dadosRes.getString( "CHAVE" ).equals( chave ) ) {
					arrayList.add(dadosRes.getBigDecimal( "VALOR" ));				
				}
				else {
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					
					object.addProperty("value", br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));
					array.add(object);
					
					JsonObject aux = new JsonObject();
					aux.addProperty("CODDEP", codDep);
					
					ChartItem chartItem  = new ChartItem(chave, array, arrayList.size(), "Reais",  null, aux);
					
					analyticItems.add(chartItem);
					
					// The row that ended the previous group seeds the new one, so its value is
					// added right after the list is cleared.
					chave = dadosRes.getString( "CHAVE" );
					codDep = dadosRes.getString( "CODDEP" );
					arrayList.clear();
					arrayList.add(dadosRes.getBigDecimal( "VALOR" ));
				}	
			}
			
			// The final group never meets a key change inside the loop, so it is emitted after the
			// loop ends.
			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value", br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));
			array.add(object);
			
			JsonObject aux = new JsonObject();
			aux.addProperty("CODDEP", codDep);
			
			ChartItem chartItem= new ChartItem(chave, array, arrayList.size(), "Reais",  null, aux);
			analyticItems.add(chartItem);
		} catch(Exception e) {
			// On an exception the items already built are returned.
			e.printStackTrace();
		}
		return analyticItems;
	}
	
	private ResultSet getResultSet( BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		
		// Id 75 filters TFPFUN by an explicit list of company and employee codes taken from
		// CODEMPCODFUNC.
		if(id.equals(BigDecimal.valueOf(75)))
		{
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			
			if (codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				return null;
			}
			
			try {
				
				NativeSql sql = new NativeSql( jdbc );
				sql.appendSql("SELECT ");
				sql.appendSql("    DEP.DESCRDEP AS CHAVE, ");
				sql.appendSql("    DEP.CODDEP, ");
				// SALBASE is used when present, else REMUNBASE, else 0; nullvalue is a macro
				// handled by MacroTranslator before the query runs.
				sql.appendSql("    nullvalue(nullvalue(FUN.SALBASE, FUN.REMUNBASE),0) AS VALOR, ");
				sql.appendSql("    FUN.CODEMP, ");
				sql.appendSql("    FUN.CODFUNC ");
				sql.appendSql(" FROM ");
				sql.appendSql("    TFPFUN FUN ");
				sql.appendSql(" INNER JOIN ");
				sql.appendSql("    TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
				sql.appendSql(" WHERE ( ");

				for(int i = 0; i<codEmpsCodFuncs.size(); i++) {
					
					String or = i !=0 ? " OR " : "";
					
					String codFunc = "";
					
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					
					Integer codEmp = total.get(0).getAsInt();
					
					// Each [codEmp, [{CODFUNC: n}, ...]] pair adds one clause, e.g. (FUN.CODEMP =
					// 2 AND FUN.CODFUNC IN ( 5, 7 )), OR-joined after the first.
					sql.appendSql(or + " (FUN.CODEMP = " + codEmp.toString());
					
					JsonArray codFuncs = total.get(1).getAsJsonArray();
					
					for(int j = 0; j<codFuncs.size(); j++) {
						
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						
						if(j != codFuncs.size() -1 ) {
							codFunc += ", ";
						}
						
					}
					
					sql.appendSql( " AND FUN.CODFUNC IN ( "  + codFunc + " ))") ;
					
				}
				
					
				sql.appendSql( " )");
				// Employees with SITUACAO 0 or 8 are excluded.
				sql.appendSql(" AND FUN.SITUACAO NOT IN (0,8) ");
				sql.appendSql(" ORDER BY CHAVE, VALOR");
				
				// Passes the SQL buffer to MacroTranslator for the connection's dialect before the
				// query runs, since the text contains nullvalue.
				br.com.meldaria.jape.sql.MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
					
				return sql.executeQuery();
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		else if (id.equals(BigDecimal.valueOf(4))) 
		{		
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp( requestBody, "REFERENCIA" );
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			
			// A missing or empty company code, or a missing reference, closes the wrapper session
			// and returns null.
			if (codEmp == null || referencia == null || codEmp.isEmpty())
			{
				JdbcWrapper.closeSession(jdbc);
				return null;
			}
			
			try {
				
				
				BigDecimal codDepto = null;
				
				// has() rules out a missing key, and a JSON null value leaves the department
				// unfiltered.
				if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
					codDepto = requestBody.get("CODDEP").getAsBigDecimal();
				}
				NativeSql sql = new NativeSql(jdbc);
				
				sql.appendSql(" SELECT ");
				
				sql.appendSql("  	DEP.DESCRDEP AS CHAVE, ");
				sql.appendSql("  	DEP.CODDEP, "); 
				sql.appendSql("     nullvalue(nullvalue(FUN.SALBASE, FUN.REMUNBASE),0) AS VALOR, ");
				sql.appendSql(" 	BAS.CODEMP, "); 
				sql.appendSql("     BAS.TIPFOLHA, ");
				sql.appendSql("     BAS.REFERENCIA, ");
				sql.appendSql("     BAS.CODFUNC ");
				sql.appendSql(" FROM TFPBAS BAS ");
				// TFPFUN is joined on both CODFUNC and CODEMP so that an employee code from
				// another company does not match.
				sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
				sql.appendSql(" INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
				sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
				
				// With a department, payroll rows are kept only for employees whose TFPFUN row in
				// the same company has that CODDEP; the CODEMP parameter serves both the main
				// filter and the subquery.
				if(codDepto != null) {
					sql.appendSql( " AND BAS.CODFUNC IN (SELECT CODFUNC FROM TFPFUN"
					         + " WHERE CODEMP = :CODEMP" 
					         + " AND CODDEP = :CODDEP)"  );
				}
				
				sql.appendSql(" ORDER BY CHAVE, VALOR ");
							
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				
				// CODDEP is bound only when the subquery was appended, keeping the parameters in
				// line with the SQL text.
				if(codDepto != null) {
					sql.setNamedParameter("CODDEP", codDepto);
				}
				br.com.meldaria.jape.sql.MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
				return sql.executeQuery();
				}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}	
		}
			
		// Any id other than 75 or 4 has no query and yields null.
		return null;
	
	}
}
