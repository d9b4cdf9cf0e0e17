/*
 * Builds a chart of one employee's base-salary history for an analytic id. evaluate opens a
 * session and a JDBC wrapper, then getChartItems reads the salary history and keeps only the
 * months where the base salary changed. evaluate then reads the analytic's name, detail, chart
 * type, score and sequence through AnalyticUtils.getAnalise and wraps everything in ChartData and
 * AnalyticData. Any exception, or an empty item list, makes evaluate return null.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class EvolucaoSalarialIndividual {

	public EvolucaoSalarialIndividual() {
	}

	public AnalyticData evaluate(BigDecimal id,JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();	
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(id, requestBody, jdbc);
			if(chartItems == null || chartItems.isEmpty()){
				return null;
			}
			 
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// The analytic row is expected to exist; if next() finds none, the getters below throw
			// and the catch returns null.
			analiseRes.next();
			
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, 
							new String[] {"Referência", "Reais", "Qtd."}, 
							new String[] {"Salário Base"});
			
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "do "+analiseRes.getString("DETALHEANALISE"), "", 
					id, analiseRes.getBigDecimal("SCORE"),analiseRes.getBigDecimal("SEQUENCIA"), chartData, 
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
					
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
	
	private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody
			,JdbcWrapper jdbc) throws Exception{
		
		NativeSql sql = null;
		ResultSet res = null;
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		// A request without CODFUNC or CODEMP makes get return null and getAsString throw; the
		// exception leaves this method and evaluate returns null.
		String codFunc = requestBody.get("CODFUNC").getAsString();
		String codEmp = requestBody.get("CODEMP").getAsString();
		
		if (codEmp == null || codEmp.isEmpty() || codFunc == null || codFunc.isEmpty()) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT HFU.SALBASE, ");
			sql.appendSql("        HFU.CODEMP, ");
			sql.appendSql("        HFU.CODFUNC, ");
			sql.appendSql("        HFU.REFERENCIA ");
			sql.appendSql(" FROM TFPHFU HFU ");
			// AND binds tighter than OR, so a row matches if it shares the CPF of the employee
			// given by CODEMP and CODFUNC, or if it belongs to that employee directly; rows kept
			// under other company or employee codes for the same person are included.
			sql.appendSql(" WHERE HFU.CPF = (SELECT CPF FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC) ");
			sql.appendSql("    OR HFU.CODEMP=:CODEMP AND HFU.CODFUNC=:CODFUNC ");
			sql.appendSql(" ORDER BY HFU.REFERENCIA ");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
		
			SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
			Timestamp chave = null;
			double salBase = 0;
			double last = 0;
			
			// Trace: salaries 1000, 1000, 1200 in reference order give two points, 1000 at the
			// first month and 1200 at the third; since last starts at 0, leading zero salaries add
			// no point.
			while (res.next()) {
				chave = res.getTimestamp("REFERENCIA");
				
				// Read as double, so values are compared and charted with double precision.
				salBase = res.getDouble("SALBASE");
				// Only record points where the base salary changed
				if (last == salBase) {
					last = salBase;
					continue;
				}
				
				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", salBase);
				array.add(object);
				
				ChartItem chartItem = new ChartItem(format.format(chave), array, 0, "Reais", null);
				chartItems.add(chartItem);
				last = salBase;
			}
			return chartItems;
		} catch (Exception e) {
			e.printStackTrace();
			// Rows read before a failure are still returned, so evaluate can chart a partial
			// history.
			return chartItems;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}
}
