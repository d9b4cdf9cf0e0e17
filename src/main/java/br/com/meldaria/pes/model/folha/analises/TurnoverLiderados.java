/*
 * Builds a turnover chart for the employees chosen in the request, with one point for the
 * reference month and one for each of the six periods before it. evaluate opens a session, gets
 * the points from getChartItems, and wraps them with the analysis metadata that
 * AnalyticUtils.getAnalise reads. getChartItems runs one aggregate query per period, and
 * ordenaReferencia then puts the points oldest first. evaluate returns null when the selection is
 * empty, when no period has positive turnover, or when an exception reaches it.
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

public class TurnoverLiderados {

	/**
	 * Returns null before reading the analysis row when there are no chart items. The first axis
	 * label and the subtitle both come from DETALHEANALISE, and the single series holds the
	 * turnover percentage.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			
			chartItems = this.getChartItems(requestBody, jdbc);
			
			if(chartItems == null || chartItems.isEmpty()) return null;
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// The result of next() is not checked. If there is no row for this id, the column
			// reads that follow throw, and the catch turns that into a null result.
			analiseRes.next();
			
			String eixos[] = {
					analiseRes.getString("DETALHEANALISE"),
					"%",
					"Qtd."
			};
			
			String series[] = {
					"Turnover"
			};
			
			String grandezas[] = {
					"%"
			};
			
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, grandezas);
			
			return new AnalyticData(
				analiseRes.getString("NOMEANALISE"),
				"Por " + analiseRes.getString("DETALHEANALISE"),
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
			// The session handle and the JDBC session are closed on every path, including the
			// early null return and exceptions.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
		
	}
	
	private ArrayList<ChartItem> getChartItems(JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		NativeSql sql = null;
		ResultSet res = null;
		ChartItem chartItem;
		JsonArray array;
		JsonObject object;
		JsonArray codFuncs;
		JsonObject codFuncElement;
		// Expects CODEMPCODFUNC as an array of pairs: the company code first, then an array of
		// objects that each carry a CODFUNC.
		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
		if(codEmpsCodFuncs.size() == 0) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}
		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		String codUsu = requestBody.get("CODUSULIDER").getAsString();
		
		boolean cancelaAnalise = true;
		
		/*
		 * Turnover = ((demissões no mês + admissões no mês) / 2) / qtd. de liderados
		 *
		 * Percorre os 7 meses até a referência; a análise é cancelada se o turnover não for positivo em nenhum deles.
		 */
		for(int count=0; count<=6; count++) {
			try {	
				
				// count 0 is the reference itself, and each later pass steps one period further
				// back, so the points are gathered newest first.
				Timestamp refAnterior = TimeUtils.dataAdd(referencia, -count, 2);
				
				sql = new NativeSql(jdbc);
				
				// Both branches count, over the selected employees, the dismissals and admissions
				// dated from the reference up to the end of its month. SQL Server finds the
				// month's last day with DATEADD and DATEDIFF, where Oracle uses LAST_DAY.
				if(jdbc.isOracle()) {
					sql.appendSql("  SELECT ");
					sql.appendSql("  SUM(CASE WHEN DTDEM BETWEEN :REFERENCIA AND LAST_DAY(:REFERENCIA) THEN 1 ELSE 0 END) AS QTD_DEM ");
					sql.appendSql(" ,SUM(CASE WHEN DTADM BETWEEN :REFERENCIA AND LAST_DAY(:REFERENCIA) THEN 1 ELSE 0 END) AS QTD_ADM ");
				}else {
					sql.appendSql("  SELECT * FROM (SELECT ");
					sql.appendSql("  SUM(CASE WHEN DTDEM >= :REFERENCIA AND DTDEM <= DATEADD(MONTH, DATEDIFF(MONTH, 0, :REFERENCIA) +1, 0) - 1 THEN 1 ELSE 0 END) AS QTD_DEM ");
					sql.appendSql(" ,SUM(CASE WHEN DTADM >= :REFERENCIA AND DTADM <= DATEADD(MONTH, DATEDIFF(MONTH, 0, :REFERENCIA) +1, 0) - 1 THEN 1 ELSE 0 END) AS QTD_ADM ");
				}
				sql.appendSql(" ,:REFERENCIA AS REFERENCIA ");
				// QTD_LIDERADOS counts the TCSRUS rows for the leader's user code with VINCULO =
				// 'S', whatever employees the filter below selects.
				sql.appendSql(" ,(SELECT COUNT (*) FROM TCSRUS WHERE CODUSU = :CODUSU AND VINCULO = 'S') AS QTD_LIDERADOS ");
				sql.appendSql(" FROM ");
				sql.appendSql("     TFPFUN ");
				sql.appendSql(" WHERE ( ");
		
				// Each pair becomes one parenthesised condition, joined by OR. For example,
				// [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] yields (CODEMP = 1 AND
				// CODFUNC IN ( 10, 11 )) OR (CODEMP = 2 AND CODFUNC IN ( 5 )).
				for(int i=0; i<codEmpsCodFuncs.size(); i++) {
					String or = (i != 0 ? " OR " : "");
					String codFunc = "";
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					Integer codEmp = total.get(0).getAsInt();
					sql.appendSql(or + " (CODEMP = " + codEmp.toString());
					codFuncs = total.get(1).getAsJsonArray();
					for(int j=0; j<codFuncs.size(); j++) {
						codFuncElement = codFuncs.get(j).getAsJsonObject();
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						if(j != codFuncs.size()-1)
							codFunc += ", ";
					}
					sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
				}
				
				// Oracle groups by column position. On SQL Server the aggregates sit in the
				// derived table T, so the outer GROUP BY can name them.
				if(jdbc.isOracle()) {
					sql.appendSql(" )");
					sql.appendSql(" GROUP BY 1,2,3,4 ");
				}else {
					sql.appendSql(" )) T");
					sql.appendSql(" GROUP BY QTD_DEM, QTD_ADM, REFERENCIA, QTD_LIDERADOS ");
				}
				
				sql.setNamedParameter("REFERENCIA", refAnterior);
				sql.setNamedParameter("CODUSU", codUsu);
				
				res = sql.executeQuery();
				
				Timestamp chave = null;
				
				if(res.next()) {			

					int qtd_dem = res.getInt("QTD_DEM");
					int qtd_adm = res.getInt("QTD_ADM");
					double qtd_liderados = res.getDouble("QTD_LIDERADOS");
					// Worked example: 3 dismissals and 1 admission with 10 led employees give (3 +
					// 1) / 2.0 = 2.0, then 2.0 / 10 = 0.2, which is plotted as 20.0. The division
					// is done in double, so zero led employees gives Infinity or NaN rather than
					// an exception.
					double totalParc = (qtd_dem + qtd_adm) / 2.0;
					double total = totalParc / qtd_liderados;
					// One period with positive turnover is enough to keep the whole analysis.
					if(total > 0) {
						cancelaAnalise = false;
					}
						
					if(qtd_dem >= 0 || qtd_adm >= 0) {
						chave = res.getTimestamp("REFERENCIA");
						
						array = new JsonArray();
						object = new JsonObject();
						object.addProperty("value", total*100);
						array.add(object);
						
						chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), array, 0, "Reais", null);
						chartItems.add(chartItem);
		
					}
				}
				
			} catch (Exception e) { 
				e.printStackTrace();
				// Setting count past 6 ends the loop, so a failing period skips all older periods.
				// The points already gathered are kept.
				count = 100;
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
		
		if(cancelaAnalise) {
			chartItems = null;
			return chartItems;
		}
		return this.ordenaReferencia(chartItems);
	}
	
	/**
	 * Reverses the list by moving items off the end of itens, which is left empty. Because
	 * getChartItems adds newest first, the result runs oldest to newest: [M, M-1, M-2] becomes
	 * [M-2, M-1, M].
	 */
	private ArrayList<ChartItem> ordenaReferencia(ArrayList<ChartItem> itens) throws Exception {
		ArrayList<ChartItem> newItens = new ArrayList<ChartItem>();
		while( itens.size() > 0 ) {
			newItens.add( itens.get(itens.size()-1) );
			itens.remove( itens.size()-1 );
		}
		return newItens;
	}
	
}
