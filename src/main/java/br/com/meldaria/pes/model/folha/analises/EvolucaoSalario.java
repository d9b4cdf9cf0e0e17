/*
 * Charts the total base salary per reference month for one company and payroll type, optionally
 * limited to a department. evaluate gets rows from getResultSet and returns null when there are
 * none. Otherwise it folds the rows into one chart item per month with getChartItems and labels
 * the chart with the analytic's metadata from AnalyticUtils.getAnalise. Every failure is caught in
 * evaluate and becomes a null result, and the wrapper and session are closed in its finally block.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EvolucaoSalario {

	public EvolucaoSalario() {

	}
	
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();	
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = getResultSet(id, params, jdbc);
			// An empty result is stopped here because getChartItems needs at least one row; a null
			// result from getResultSet makes this call throw, so evaluate returns null through the
			// catch.
			if(!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(dadosRes);
			 
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, 
							new String[] {analiseRes.getString("DETALHEANALISE"), "Reais"}, 
							new String[] {"Salário"});
			
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por "+analiseRes.getString("DETALHEANALISE"), "", 
					id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), 
					chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
					
		} catch (Exception e){
			e.printStackTrace();
			return null;
		} finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}
	
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody
			,JdbcWrapper jdbc) { 

		// Only analytic id 9 has a query here; any other id yields null.
		if (id.equals(BigDecimal.valueOf(9))) {
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			BigDecimal codDep = null;
			// CODDEP is optional: absent or JSON null leaves codDep null and the department filter
			// off.
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) 
				codDep = requestBody.get("CODDEP").getAsBigDecimal();
			
			// A missing CODEMP or TIPFOLHA field has already thrown above, and that exception
			// propagates to evaluate.
			if (codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			
			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT  ");
				sql.appendSql("  	BAS.REFERENCIA AS CHAVE, ");
				sql.appendSql("     BAS.SALBASE AS VALOR, ");
				sql.appendSql(" 	BAS.CODEMP, ");
				sql.appendSql("     BAS.TIPFOLHA, ");
				sql.appendSql("     BAS.REFERENCIA, ");
				sql.appendSql("     BAS.CODFUNC ");
				sql.appendSql(" FROM TFPBAS BAS ");
				sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
				sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA <= :REFERENCIA ");
				// The filter and its parameter share one condition, so the SQL never names CODDEP
				// without a bound value.
				if (codDep != null) {
					sql.appendSql(" AND FUN.CODDEP = :CODDEP");
					
				}
				// Ordering by CHAVE keeps each reference's rows adjacent, which getChartItems
				// relies on to sum them in one pass.
				sql.appendSql(" ORDER BY CHAVE, VALOR ");
				
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				
				if (codDep != null) {
					sql.setNamedParameter("CODDEP", codDep);
				}
				return sql.executeQuery(); 
			
			} catch(Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception{
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		String chave = null; 
		int quantidade = 0; 
		BigDecimal sum = BigDecimal.ZERO;
		// Rows are ordered by reference; sum the salaries of each reference into one item
		while (dadosRes.next()) {
			if (chave == null) {
				chave = dadosRes.getString("CHAVE");
			}
			
			// Trace: rows (2020-01-01, 1000), (2020-01-01, 1500), (2020-02-01, 1200) emit 01/2020
			// with value 2500 and quantity 2 on the key change, then restart the sum at 1200 with
			// quantity 1.
			if (dadosRes.getString("CHAVE").equals(chave)) {
				sum = sum.add(dadosRes.getBigDecimal("VALOR"));
				quantidade++;
			} else {
				
				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", sum);
				array.add(object);
				
				// parse reads only the leading text that fits the pattern, so trailing text such
				// as fractional seconds is ignored before the month is reformatted as MM/yyyy.
				Timestamp dtRef = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chave).getTime());
				ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(dtRef), array, quantidade, "Reais", null);
				chartItems.add(chartItem);

				chave = dadosRes.getString("CHAVE");
				sum = dadosRes.getBigDecimal("VALOR");
				quantidade = 1;
			}
			
		}
		// The last group never meets a differing key inside the loop, so it is emitted here.
		JsonArray array = new JsonArray();
		JsonObject object = new JsonObject();
		object.addProperty("value", sum);
		array.add(object);
		
		Timestamp dtRef = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chave).getTime());
		ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(dtRef), array, quantidade, "Reais", null);
		chartItems.add(chartItem);

		return chartItems;
	}
}
