/*
 * Builds a chart of one employee's summed payroll event values over seven consecutive references,
 * ending at the requested one. evaluate opens a JapeSession and a payroll JDBC session. It then
 * asks getChartItems for one chart item per reference whose total is positive. Only then does it
 * read the analysis row for id to fill the chart type, name, detail, score and sequence of the
 * returned AnalyticData. Both sessions are closed in evaluate's finally block, and any exception
 * yields null rather than a partial result.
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
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ValorTotalHorasExtrasIndUltimasReferencias {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();		
			chartItems = getChartItems(requestBody, jdbc);
			
			// getChartItems signals with null that no reference had a positive total, so the
			// analysis row is never read in that case.
			if (chartItems == null || chartItems.isEmpty()) {
				return null;
			}
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			
			String [] eixos = {"Referência", "Reais", "Qtd."};
			String [] series = {"Valor"};
			
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
			
			return new AnalyticData(
				analiseRes.getString("NOMEANALISE"),
				"do " + analiseRes.getString("DETALHEANALISE"),
				"",
				id,
				analiseRes.getBigDecimal("SCORE"),
				analiseRes.getBigDecimal("SEQUENCIA"),
				chartData,
				BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor()
			);		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc); jdbc = null;
			hnd = null;
			jdbc = null;
		}
	}

	private ArrayList<ChartItem> getChartItems(JsonObject requestBody, JdbcWrapper jdbc) throws Exception {

		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

		NativeSql sql = null; 	ResultSet res = null;
		
		String codFunc = requestBody.get("CODFUNC").getAsString();
		String codEmp = requestBody.get("CODEMP").getAsString();
		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		boolean cancelaAnalise = true;
		
		// Offsets run from 6 down to 0, so the seven references are queried, and their items
		// added, from the furthest offset to REFERENCIA itself.
		for (int i = 6; i >= 0; i--) {
		
			try {
				
				Timestamp refAnterior = TimeUtils.dataAdd(referencia, -i, 2);
				
				sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql("   EVE.CODEVENTO ");
				sql.appendSql("   ,EVE.DESCREVENTO AS CHAVE ");
				sql.appendSql("   ,FOL.VLREVENTO AS VALOR ");
				sql.appendSql("   ,FOL.UNIDADE ");
				sql.appendSql("   ,FOL.CODFUNC ");
				sql.appendSql("   ,FOL.CODEMP ");
				sql.appendSql("   ,FOL.REFERENCIA ");
				sql.appendSql("   ,FOL.TIPFOLHA ");
				sql.appendSql(" FROM");
				sql.appendSql("   TFPFOL FOL");
				sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO");
				sql.appendSql(" WHERE");
				sql.appendSql("   FOL.REFERENCIA = :REFERENCIA AND FOL.VLREVENTO <> 0 ");
				sql.appendSql("   AND (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");
				sql.appendSql("   AND (FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC ) ");
				sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA DESC ");
				
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", refAnterior);
				res = sql.executeQuery();
				
				// The query filters on one REFERENCIA, so every row carries the same value and
				// chave ends up as that reference. Only nonzero event values with INFCOMPLRAIS2 =
				// 1 are summed.
				Timestamp chave = null; double sum = 0;
				while (res.next()) {
					chave = res.getTimestamp("REFERENCIA");
					sum += res.getFloat("VALOR");
				}
				
				// A reference with no rows, or whose rows sum to zero or less, adds no item. For
				// example, sums of 0, 250.5 and 0 for three references give one item labelled with
				// the middle reference as MM/yyyy and value 250.5.
				if (sum > 0) {	
					cancelaAnalise = false;

					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					
					object.addProperty("value", Double.valueOf(sum));
					array.add(object);
					
					ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), array, 0, "Reais", null);
					
					chartItems.add(chartItem);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// stops the loop on the first failure
				i = -100;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql); sql = null;
				}
				if (res != null) {
					res.close(); res = null;
				}
			}
		}			
		
		// Null, rather than an empty list, is returned when no reference had a positive sum. Items
		// gathered before a failing iteration are still returned.
		if (cancelaAnalise) {
			return null;
		}
		
		return chartItems;
	}	
}
