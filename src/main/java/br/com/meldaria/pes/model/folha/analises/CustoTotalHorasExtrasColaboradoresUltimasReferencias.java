/*
 * Builds a monthly series of summed VLREVENTO from TFPFOL for events whose TFPEVE.INFCOMPLRAIS2 is
 * 1, walking seven references stepped back from REFERENCIA by TimeUtils.dataAdd. evaluate opens
 * the Jape and payroll JDBC sessions, gets the points from getChartItems, reads the analysis
 * metadata for id and wraps everything into AnalyticData. getChartItems chooses its filter by id:
 * for 48 it uses explicit company/employee lists from CODEMPCODFUNC plus an employment-status
 * check; for 61 it uses CODEMP, TIPFOLHA and an optional department. A reference adds a point only
 * when its sum is positive, and a series with no positive point becomes null.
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

public class CustoTotalHorasExtrasColaboradoresUltimasReferencias {
	
	/**
	 * Returns null when getChartItems yields nothing or any step throws, and the finally block
	 * closes both sessions on each path.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// Coleta dados do resultSet e os qualifica em um objeto de classe
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(id, requestBody, jdbc);
			if (chartItems == null || chartItems.isEmpty())
				return null;

			// Pega dados da análise
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// If no metadata row exists, the getters below throw and the catch returns null.
			analiseRes.next();
			
			// Qualifica dados no objeto final
			ChartData chartData = new ChartData(
					analiseRes.getString("CHARTTYPE"),
					chartItems,
					new String[] { "Refer\u00eancia", "Reais", "Qtd." },
					new String[] { "Valor" });
			
				// Only the article of the subtitle depends on id: 48 gets "dos " and every other
				// id gets "da ".
				String ajustaFrase = (id.equals(BigDecimal.valueOf(48))) ? "dos " : "da ";
				
				return new AnalyticData(
						analiseRes.getString("NOMEANALISE"),
						ajustaFrase+analiseRes.getString("DETALHEANALISE"),
						"",
						id,
						analiseRes.getBigDecimal("SCORE"),
						analiseRes.getBigDecimal("SEQUENCIA"),
						chartData,
						BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
				
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
		finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}
	
	/**
	 * Declares Exception because res.close() in the loop's finally blocks, and request-body access
	 * outside the loop, can throw; per-reference query errors are caught inside the loop, and any
	 * id other than 48 or 61 falls through to null.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		if(id.equals(BigDecimal.valueOf(48))) {
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			
			// An empty CODEMPCODFUNC closes the session and returns null before any query; an
			// absent key makes getAsJsonArray return null, so size() throws into evaluate's catch.
			if (codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				
				return null;
			}
			
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			
			boolean cancelaAnalise = true;
			// Percorre as referências dos últimos meses, da mais antiga até a atual
			for (int count = 6; count >= 0; count--) {
				try {
					Timestamp refAnterior = TimeUtils.dataAdd(referencia, -count, 2);
					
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
					sql.appendSql("	  INNER JOIN TFPFUN FUN ON FUN.CODEMP = FOL.CODEMP AND FOL.CODFUNC = FUN.CODFUNC");
					sql.appendSql(" WHERE");
					sql.appendSql("   FOL.REFERENCIA = :REFERENCIA AND FOL.VLREVENTO <> 0 ");
					sql.appendSql("   AND (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");
					
					// Each CODEMPCODFUNC element is [codEmp, [{CODFUNC:...},...]], e.g.
					// [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] becomes (FOL.CODEMP = 1
					// AND FOL.CODFUNC IN ( 10, 11 )) OR (FOL.CODEMP = 2 AND FOL.CODFUNC IN ( 5 )).
					sql.appendSql(" AND ( ");
					for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
						String or = i != 0 ? " OR " : "";
						String codFunc = "";
						
						JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
						Integer codEmp = total.get(0).getAsInt();

						sql.appendSql(or + " (FOL.CODEMP = " + codEmp.toString());
						
						JsonArray codFuncs = total.get(1).getAsJsonArray();
						for (int j = 0; j < codFuncs.size(); j++) {
							JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
							
							// Só valores numéricos entram no SQL montado
							codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
							if (j != codFuncs.size() - 1)
								codFunc += ", ";
						}
						
						sql.appendSql(" AND FOL.CODFUNC IN ( " + codFunc + " ))");
					}
					sql.appendSql(" )");
					// Keeps employees whose SITUACAO is outside 0 and 8, and those with 0 or 8
					// only while DTDEM or DTTRANSFERENCIA respectively is on or after the row's
					// reference.
					sql.appendSql(" AND (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= FOL.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= FOL.REFERENCIA)))");

					sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA");
					
					sql.setNamedParameter("REFERENCIA", refAnterior);
					
					res = sql.executeQuery();

					// Each VALOR is read as a float and summed into a double; chave ends as the
					// last row's REFERENCIA, and since every row matches the queried reference, it
					// labels that point.
					Timestamp chave = null;
					double sum = 0;
					while (res.next()) {
						chave = res.getTimestamp("REFERENCIA");
						sum += res.getFloat("VALOR");
					}
					
					// A zero or negative total adds no point, so the series can skip references,
					// and one positive total is enough to keep the analysis; the label is chave
					// formatted as MM/yyyy.
					if (sum > 0) {
						cancelaAnalise = false;
						
						JsonArray array = new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value", sum);
						array.add(object);
						
						ChartItem chartItem = new ChartItem(
								new SimpleDateFormat("MM/yyyy").format(chave),
								array,
								0,
								"Reais",
								null);
						
						chartItems.add(chartItem);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					// Setting count to -100 makes the loop condition fail after this iteration, so
					// the first failing reference stops the rest while points already added are
					// kept.
					count = -100;
				}
				finally {
					// Resources are released on every iteration because sql and res are reassigned
					// for the next reference.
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
	
			if (cancelaAnalise)
				return null;
			else
				return chartItems;
		}
		else if(id.equals(BigDecimal.valueOf(61))) {
			// CODEMP and TIPFOLHA are read without a presence check, so an absent key throws to
			// evaluate; a missing REFERENCIA or empty CODEMP closes the session and returns null.
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			
			if (codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				
				return null;
			}
			
			BigDecimal codDepto = null;
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			
			boolean cancelaAnalise = true;
			// Percorre as referências dos últimos meses, da mais antiga até a atual
			for (int count = 6; count >= 0; count--) {
				try {
					Timestamp refAnterior = TimeUtils.dataAdd(referencia, -count, 2);
					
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
					sql.appendSql("   (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");
					sql.appendSql("   AND (FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA = :TIPFOLHA AND FOL.REFERENCIA = :REFERENCIA) ");

					// The department filter is a subquery on TFPFUN that reuses :CODEMP, and
					// CODDEP is bound only when this clause is present.
					if (codDepto != null)
						sql.appendSql(" AND FOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
					
					sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA ");
					
					sql.setNamedParameter("REFERENCIA", refAnterior);
					sql.setNamedParameter("CODEMP", codEmp);
					sql.setNamedParameter("TIPFOLHA", tipFolha);
					
					if (codDepto != null)
						sql.setNamedParameter("CODDEP", codDepto);
					
					res = sql.executeQuery();

					Timestamp chave = null;
					double sum = 0;
					while (res.next()) {
						chave = res.getTimestamp("REFERENCIA");
						sum += res.getFloat("VALOR");
					}
					
					if (sum > 0) {
						cancelaAnalise = false;
						
						JsonArray array = new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value", sum);
						array.add(object);
						
						ChartItem chartItem = new ChartItem(
								new SimpleDateFormat("MM/yyyy").format(chave),
								array,
								0,
								"Reais",
								null);
						
						chartItems.add(chartItem);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					count = -100;
				}
				finally {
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
			
			if (cancelaAnalise)
				return null;
			else
				return chartItems;
		}
		else
			return null;
	}
}
