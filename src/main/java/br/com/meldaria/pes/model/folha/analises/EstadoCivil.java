/*
 * Counts employees by marital status, using ESTADOCIVIL codes 1 to 7, and turns each nonzero count
 * into a chart item that carries its code as a filter. evaluate opens a session, and getResultSet
 * picks one of two single-row queries by analysis id. Id 19 counts TFPFUN rows for a list of
 * company/employee pairs, leaving out SITUACAO 0 and 8. Id 51 counts TFPBAS rows joined to TFPFUN
 * for one company, payroll type and reference, with an optional department. getChartItems reads
 * the row's seven columns, and the analysis row from AnalyticUtils.getAnalise supplies the titles
 * and chart type. Empty input, no rows, all-zero counts or an exception yield null.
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

public class EstadoCivil {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc  = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
			
			if(dadosRes == null) return null;
			
			if(!dadosRes.isBeforeFirst()){
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(dadosRes);
			
			// getChartItems returns a list on every path, never null, so only emptiness is
			// checked; it is empty when no row came back or every count is zero.
			if(chartItems.isEmpty()) {
				return null;
			}

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			
			analiseRes.next();
			
			// The axes get empty labels, and the one series "Quantidade" gets the unit "pessoa(s)"
			// through the five-argument ChartData constructor.
			String[] eixos = {"", ""};
			String[] series = {"Quantidade"};
			String[] unidades = {"pessoa(s)"};
			
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);
			
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "de " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), 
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
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		String chave = null;
		
		try {
			// the query returns a single row with one count column per marital status
			if(dadosRes.next()){
				// A status is added only when its count is above zero, in the fixed order of the
				// SELECT columns. Example: SOLTEIRO 3, CASADO 0, VIUVO 2 and the rest 0 give two
				// items, "Solteiro(a)" with value 3 and filter 1, and "Viúvo(a)" with value 2 and
				// filter 3.
				if(dadosRes.getInt("SOLTEIRO") > 0) {
					chave = "Solteiro(a)";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("SOLTEIRO"));
					array.add(object);
					JsonObject filter = new JsonObject();
					// The filter code matches the ESTADOCIVIL value that the SQL CASE counted into
					// this column.
					filter.addProperty("ESTADOCIVIL", 1);
					// The count goes both into the value array and into the third constructor
					// argument.
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("SOLTEIRO"), "Reais", null, filter);
					chartItems.add(chartItem);
				}
				
				// This and each block below repeat the same pattern for the next column, with
				// filter codes 2 to 7 matching CASE values 2 to 7.
				if(dadosRes.getInt("CASADO") > 0) {
					chave = "Casado(a)";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("CASADO"));
					array.add(object);
					JsonObject filter = new JsonObject();
					filter.addProperty("ESTADOCIVIL", 2);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("CASADO"), "Reais", null, filter);
					chartItems.add(chartItem);
				}
				
				if(dadosRes.getInt("VIUVO") > 0) {
					chave = "Viúvo(a)";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("VIUVO"));
					array.add(object);
					JsonObject filter = new JsonObject();
					filter.addProperty("ESTADOCIVIL", 3);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("VIUVO"), "Reais", null, filter);
					chartItems.add(chartItem);
				}
				
				if(dadosRes.getInt("SEPARADOJUD") > 0) {
					chave = "Suparado(a) judicialmente";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("SEPARADOJUD"));
					array.add(object);
					JsonObject filter = new JsonObject();
					filter.addProperty("ESTADOCIVIL", 4);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("SEPARADOJUD"), "Reais", null, filter);
					chartItems.add(chartItem);
				}
				
				if(dadosRes.getInt("DESQUITADO") > 0) {
					chave = "Desquistado(a)";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("DESQUITADO"));
					array.add(object);
					JsonObject filter = new JsonObject();
					filter.addProperty("ESTADOCIVIL", 5);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("DESQUITADO"), "Reais", null, filter);
					chartItems.add(chartItem);
				}
				
				if(dadosRes.getInt("DIVORCIADO") > 0) {
					chave = "Divorciado(a)";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("DIVORCIADO"));
					array.add(object);
					JsonObject filter = new JsonObject();
					filter.addProperty("ESTADOCIVIL", 6);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("DIVORCIADO"), "Reais", null, filter);
					chartItems.add(chartItem);
				}
				
				// OUTROS counts only ESTADOCIVIL 7, so rows with a code outside 1 to 7 are counted
				// in no column.
				if(dadosRes.getInt("OUTROS") > 0) {
					chave = "Outros";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("OUTROS"));
					array.add(object);
					JsonObject filter = new JsonObject();
					filter.addProperty("ESTADOCIVIL", 7);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("OUTROS"), "Reais", null, filter);
					chartItems.add(chartItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return chartItems;
	}

	/**
	 * Returns null for any id other than 19 or 51, and for input that is empty or missing.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		if(id.equals(BigDecimal.valueOf(19))) {
			// A missing CODEMPCODFUNC key gives null, so size() throws outside the try and
			// evaluate's catch returns null.
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			
			if(codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			
			try {
				NativeSql sql = new NativeSql(jdbc);
				
				// Each column is a SUM of 1s over one status code, so the query always yields one
				// row; with no matching employees the sums are NULL, getInt reads them as 0, and
				// no items are built.
				sql.appendSql(" SELECT ");
				sql.appendSql("    SUM(CASE WHEN ESTADOCIVIL = 1 THEN 1 ELSE 0 END) AS SOLTEIRO");
				sql.appendSql("   ,SUM(CASE WHEN ESTADOCIVIL = 2 THEN 1 ELSE 0 END) AS CASADO");
				sql.appendSql("   ,SUM(CASE WHEN ESTADOCIVIL = 3 THEN 1 ELSE 0 END) AS VIUVO");
				sql.appendSql("   ,SUM(CASE WHEN ESTADOCIVIL = 4 THEN 1 ELSE 0 END) AS SEPARADOJUD");
				sql.appendSql("   ,SUM(CASE WHEN ESTADOCIVIL = 5 THEN 1 ELSE 0 END) AS DESQUITADO");
				sql.appendSql("   ,SUM(CASE WHEN ESTADOCIVIL = 6 THEN 1 ELSE 0 END) AS DIVORCIADO");
				sql.appendSql("   ,SUM(CASE WHEN ESTADOCIVIL = 7 THEN 1 ELSE 0 END) AS OUTROS");
				sql.appendSql(" FROM ");
				sql.appendSql("   TFPFUN");
				sql.appendSql(" WHERE ( ");

				// each entry is [codEmp, [{"CODFUNC": ...}, ...]]
				for(int i = 0; i < codEmpsCodFuncs.size(); i++) {
					String or = i != 0 ? " OR " : "";
					String codFunc = "";
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					
					Integer codEmp = total.get(0).getAsInt();
					
					// The company code is parsed with getAsInt and written into the SQL text, so a
					// non-integer entry throws before the query runs.
					sql.appendSql(or + " (CODEMP = " + codEmp.toString());
					
					JsonArray codFuncs = total.get(1).getAsJsonArray();
					
					for(int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						
						if(j != codFuncs.size() - 1) {
							codFunc += ", ";
						}
					}
					
					// Example: [[3,[{"CODFUNC":7},{"CODFUNC":9}]]] gives " (CODEMP = 3 AND CODFUNC
					// IN ( 7, 9 ))" inside the outer WHERE parentheses.
					sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
				}
				
				sql.appendSql(" )");
				// Employees with SITUACAO 0 or 8 are always left out here, whereas the id 51 query
				// has no SITUACAO filter.
				sql.appendSql(" AND SITUACAO NOT IN (0,8)");
				
				return sql.executeQuery();
				
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if(id.equals(BigDecimal.valueOf(51))) {
			// A missing CODEMP or TIPFOLHA throws here, outside the try, and evaluate's catch
			// returns null.
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			
			BigDecimal codDepto = null; 
			// A CODDEP that is absent or JSON null leaves codDepto null, and then the query covers
			// all departments.
			if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
			
			// The session is closed here as well as in evaluate's finally; an empty CODEMP or an
			// unreadable REFERENCIA ends the branch.
			if(codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;  
			}
			
			try {
				NativeSql sql = new NativeSql(jdbc);
				
				sql.appendSql(" SELECT  ");
				sql.appendSql("     SUM(CASE WHEN FUN.ESTADOCIVIL = 1 THEN 1 ELSE 0 END) AS SOLTEIRO ");
				sql.appendSql("    ,SUM(CASE WHEN FUN.ESTADOCIVIL = 2 THEN 1 ELSE 0 END) AS CASADO ");
				sql.appendSql("    ,SUM(CASE WHEN FUN.ESTADOCIVIL = 3 THEN 1 ELSE 0 END) AS VIUVO ");
				sql.appendSql("    ,SUM(CASE WHEN FUN.ESTADOCIVIL = 4 THEN 1 ELSE 0 END) AS SEPARADOJUD ");
				sql.appendSql("    ,SUM(CASE WHEN FUN.ESTADOCIVIL = 5 THEN 1 ELSE 0 END) AS DESQUITADO ");
				sql.appendSql("    ,SUM(CASE WHEN FUN.ESTADOCIVIL = 6 THEN 1 ELSE 0 END) AS DIVORCIADO ");
				sql.appendSql("    ,SUM(CASE WHEN FUN.ESTADOCIVIL = 7 THEN 1 ELSE 0 END) AS OUTROS ");
				sql.appendSql(" FROM  ");
				// Each TFPBAS row for the company, payroll type and reference that joins an
				// employee on both CODFUNC and CODEMP adds 1 to its status column.
				sql.appendSql("     TFPBAS BAS ");
				sql.appendSql(" INNER JOIN  ");
				sql.appendSql("     TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
				sql.appendSql(" WHERE  ");
				sql.appendSql("     BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
				
				if(codDepto != null) {
					sql.appendSql(" AND FUN.CODDEP = :CODDEP");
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
		}
		
		return null;
	}

}
