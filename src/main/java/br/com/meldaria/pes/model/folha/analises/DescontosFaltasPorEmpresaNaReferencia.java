/*
 * Builds a one-bar chart of the summed payroll values (VLREVENTO) for events whose INFCOMPLRAIS2
 * is 2 or 3. evaluate opens a session, then getResultSet picks one of two queries by analysis id:
 * 62 covers one company, payroll type and reference, with an optional department; 63 covers a list
 * of company/employee pairs. getChartItems turns the first row into a single ChartItem, and the
 * analysis row from AnalyticUtils.getAnalise supplies the titles and chart type. No query, no
 * rows, a null sum or any exception all end in a null result, and the sessions are closed in
 * evaluate's finally.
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
import java.sql.Timestamp;
import java.util.ArrayList;

public class DescontosFaltasPorEmpresaNaReferencia {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc  = dwfFacade.getJdbcWrapper();
			// The payroll session is opened on the same wrapper that getResultSet and getAnalise
			// use, so it must come before either query.
			JdbcWrapperFolha.openSession(jdbc);
			
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
			
			if(dadosRes == null) return null;
			
			// isBeforeFirst is false on a result with no rows, so the empty case is caught before
			// any row is read.
			if(!dadosRes.isBeforeFirst()){
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			// getChartItems returns null when the sum is NULL, which is why the null check below
			// comes before the emptiness check.
			chartItems = getChartItems(dadosRes);
						
			if(chartItems == null || chartItems.isEmpty()) {
				return null;
			}
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			
			analiseRes.next();
			
			String[] eixos = {analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd."};
			String[] series = {"Média"};
			
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
			// Only id 62 gets the suffix: for a DETALHEANALISE of "X", id 62 gives the subtitle
			// "de X nesta Referência" and id 63 gives "de X".
			String refDescr = id.equals(BigDecimal.valueOf(62)) ? " nesta Referência" : ""; 
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "de " + analiseRes.getString("DETALHEANALISE") + refDescr, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), 
					chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}

	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		String chave = null;
		
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();

		try {
			// only the first row of the result is used
			if(dadosRes.next()){
				
				// chave starts null, so it always takes this row's CHAVE and the comparison below
				// matches; a null CHAVE throws there and the catch returns the list still empty.
				if(chave == null )chave = dadosRes.getString("CHAVE");
				
				if(dadosRes.getString("CHAVE").equals(chave)) {
					// SUM over no matching rows yields NULL, and returning null here makes
					// evaluate produce no chart.
					if(dadosRes.getBigDecimal("VALOR") == null ) return null;
					arrayList.add(dadosRes.getBigDecimal("VALOR")); 
				}
			} 
			
			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			// With no row, arrayList is empty and get(0) throws; the catch then returns the empty
			// list, which evaluate also treats as no chart.
			object.addProperty("value", arrayList.get(0));
			array.add(object);
			ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return analyticItems;
	}
	
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		if(id.equals(BigDecimal.valueOf(62))) {
			// A missing CODEMP or TIPFOLHA makes get return null and getAsString throw outside the
			// try, so evaluate's catch turns it into a null result.
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			
			// The session is closed here as well as in evaluate's finally; nulling the parameter
			// does not affect evaluate's own reference.
			if(codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;  
			}
			
			try {
				BigDecimal codDepto = null;
				if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
					codDepto = requestBody.get("CODDEP").getAsBigDecimal();
				}
				
				NativeSql sql = new NativeSql(jdbc);
				
				// Oracle takes the plain SELECT and groups by column position; other databases
				// wrap it in the derived table A1 so that GROUP BY can name the CHAVE and VALOR
				// aliases.
				if(jdbc.isOracle()) {
					sql.appendSql(" SELECT");
				} else {
					sql.appendSql(" SELECT * FROM (SELECT");
				}
				
				sql.appendSql("   (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS CHAVE,");
				sql.appendSql("   SUM(FOL.VLREVENTO) AS VALOR");
				sql.appendSql(" FROM");
				sql.appendSql("   TFPFOL FOL");
				sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO");
				sql.appendSql(" WHERE");
				sql.appendSql("   (EVE.INFCOMPLRAIS2 IN(2,3) AND FOL.CODEVENTO = EVE.CODEVENTO)"); 
				sql.appendSql("   AND (FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA = :TIPFOLHA AND FOL.REFERENCIA = :REFERENCIA)"); 
				
				if(codDepto != null) {
					// The department filter works through a subquery on TFPFUN for the same
					// company, so only that department's employees are summed.
					sql.appendSql(" AND FOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
				}
				
				if(jdbc.isOracle()) {
					sql.appendSql(" GROUP BY 1,2");
				} else {
					sql.appendSql(") A1 GROUP BY CHAVE,VALOR");
				}
				
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				// CODDEP is bound only when its clause was appended, which keeps the named
				// parameters in step with the SQL text.
				if(codDepto != null) {
					sql.setNamedParameter("CODDEP", codDepto);
				}

				return sql.executeQuery();
				
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			} 
		} else if(id.equals(BigDecimal.valueOf(63))) {
			
			// A missing CODEMPCODFUNC key gives null, so size() throws and evaluate's catch
			// returns null.
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			
			if(codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			
			try {
				NativeSql sql = new NativeSql(jdbc);
				
				sql.appendSql(" SELECT * FROM (SELECT");
				// Every row carries the same fixed label, so grouping leaves a single summed row.
				sql.appendSql("   'Soma dos Valores da Folha' AS CHAVE");
				sql.appendSql("   ,SUM(FOL.VLREVENTO) AS VALOR");
				sql.appendSql(" FROM");
				sql.appendSql("   TFPFOL FOL");
				sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO");
				sql.appendSql("   INNER JOIN TFPFUN FUN ON FOL.CODFUNC = FUN.CODFUNC AND FOL.CODEMP = FUN.CODEMP");
				sql.appendSql(" WHERE");
				// An employee counts if SITUACAO is neither 0 nor 8, or if SITUACAO 0 has DTDEM on
				// or after the payroll reference, or if SITUACAO 8 has DTTRANSFERENCIA on or after
				// it.
				sql.appendSql(" (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= FOL.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= FOL.REFERENCIA)))");
				sql.appendSql(" AND (EVE.INFCOMPLRAIS2 IN(2,3) AND FOL.CODEVENTO = EVE.CODEVENTO)");
				sql.appendSql(" AND ( ");
				
				// each entry is [codEmp, [{"CODFUNC": ...}, ...]]
				for(int i = 0; i < codEmpsCodFuncs.size(); i++) {
					// Example: [[1,[{"CODFUNC":10},{"CODFUNC":11}]],[2,[{"CODFUNC":5}]]] appends "
					// (FOL.CODEMP = 1 AND FOL.CODFUNC IN ( 10, 11 )) OR  (FOL.CODEMP = 2 AND
					// FOL.CODFUNC IN ( 5 ))".
					String or = i != 0 ? " OR " : "";
					String codFunc = "";
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					
					Integer codEmp = total.get(0).getAsInt();
					
					sql.appendSql(or + " (FOL.CODEMP = " + codEmp.toString());
					
					JsonArray codFuncs = total.get(1).getAsJsonArray();
	
					for(int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						// The codes are written into the SQL text; toPlainString keeps a value
						// such as 1E+3 as 1000, and a non-numeric code throws before the query
						// runs.
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						
						if(j != codFuncs.size() - 1) {
							codFunc += ", ";
						}
					} 
					
					sql.appendSql(" AND FOL.CODFUNC IN ( " + codFunc + " ))");
				}

				sql.appendSql(" )");
				// The closing parenthesis ends the derived table T; REFERENCIA is the only bound
				// parameter in this branch.
				sql.appendSql(" AND  FOL.REFERENCIA = :REFERENCIA) T ");
				sql.appendSql(" GROUP BY CHAVE,VALOR");

				sql.setNamedParameter("REFERENCIA", referencia);
				
				return sql.executeQuery();
				
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}			
		}
		
		// Any id other than 62 or 63 has no query, and evaluate returns null.
		return null;
	}

}
