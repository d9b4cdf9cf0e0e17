/*
 * Builds a chart of average base salary per job title. evaluate opens the sessions, getResultSet
 * picks one of two queries by the analysis id, and getChartItems folds the sorted rows into one
 * averaged ChartItem per title. The stored analysis record (name, detail label, chart type, score,
 * sequence) then wraps the items into an AnalyticData. Both queries order rows by CHAVE because
 * getChartItems groups only consecutive rows with equal keys. An unknown id, empty filters, an
 * empty result or any exception yields null, and the sessions are closed on every exit.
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
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class MediaSalarialPorCargo {

	/**
	 * Returns null rather than an empty chart when there is no query, no rows or no grouped items;
	 * exceptions are printed and also become null.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();		
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);	
			
			ResultSet dadosRes = getResultSet(id, params, jdbc);
			
			if (dadosRes == null) {
				return null;
			}
			
			// isBeforeFirst is false for a result with no rows. getChartItems always emits a final
			// item from its last group, so at least one row must be present before it is called.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(id, dadosRes);
			
			if (chartItems == null || chartItems.isEmpty()) {
				return null;
			}
			
			// Only the first row of the analysis record is read. Its DETALHEANALISE labels the
			// category axis and forms the subtitle "Por ...", while the value and count axes are
			// fixed to Reais and Qtd.
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			String eixos[] = {analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd."};
			String series[] = {"Média"};
			
			ChartData chartData = null;
			chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);			
			
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por "+analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());				
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			 JapeSession.close(hnd);
			 JdbcWrapper.closeSession(jdbc);
			 hnd = null;
			 jdbc = null;
		}
	}

	/**
	 * Groups rows by CHAVE in a single pass and averages VALOR per group, relying on the query's
	 * ORDER BY CHAVE. For example, rows (Analista, 3000), (Analista, 3500), (Gerente, 8000) give
	 * Analista 3250.00 with count 2 and Gerente 8000.00 with count 1. If an exception occurs
	 * mid-loop, it is printed and the items built so far are returned.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal id, ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		String chave = null;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		String CODCARGO = null;
		
		try {
			while (dadosRes.next()) {
				// The first row seeds the current key and the CODCARGO that the group's item will
				// carry.
				if (chave == null) {
					chave = dadosRes.getString("CHAVE");
					CODCARGO = dadosRes.getString("CODCARGO");
				}
				if (dadosRes.getString("CHAVE").equals(chave)) {
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				} else {					
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));;
					array.add(object);
					
					JsonObject aux = new JsonObject();
					aux.addProperty("CODCARGO", CODCARGO);
					
					ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null, aux);
					analyticItems.add(chartItem);
					
					// The row that triggered the flush starts the next group, so its value is not
					// lost.
					chave = dadosRes.getString("CHAVE");
					CODCARGO = dadosRes.getString("CODCARGO");
					arrayList.clear();
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				}
			}
			
			//Último registro
			JsonArray array = new JsonArray();
			// The loop flushes only when the key changes, so the last group is emitted here.
			JsonObject object = new JsonObject();
			object.addProperty("value", BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));;
			array.add(object);
			JsonObject aux = new JsonObject();
			aux.addProperty("CODCARGO", CODCARGO);
			ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null, aux);
			analyticItems.add(chartItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return analyticItems;
		
	}

	/**
	 * Returns an open result set for analysis 76 (an explicit list of employees per company) or
	 * analysis 2 (a payroll's employees). It returns null for any other id, for empty or missing
	 * filters, or on a query error.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		
		if (id.equals(BigDecimal.valueOf(76))) {
			
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			
			// An empty employee list produces no query and a null result.
			if ( codEmpsCodFuncs.size() == 0 ) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql("     CAR.DESCRCARGO AS CHAVE, ");
				sql.appendSql("  	CAR.CODCARGO, ");
				// VALOR falls back from SALBASE to REMUNBASE and then to 0, so every row carries a
				// number for averaging.
				sql.appendSql("     nullvalue(nullvalue(FUN.SALBASE, FUN.REMUNBASE),0) AS VALOR, ");
				sql.appendSql("     FUN.CODEMP, ");
				sql.appendSql("     FUN.CODFUNC ");
				sql.appendSql(" FROM TFPFUN FUN ");
				sql.appendSql(" INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
				sql.appendSql(" WHERE ( ");	
	      
				// Each element is a pair [codEmp, [{CODFUNC: n}, ...]] that becomes one OR'ed
				// clause. For example, [[1, [{CODFUNC:10},{CODFUNC:11}]]] adds (FUN.CODEMP = 1 AND
				// FUN.CODFUNC IN ( 10, 11 )).
				for (int i = 0; i < codEmpsCodFuncs.size(); i++){
					String or  	 = (i == 0) ? "" : " OR ";
					String codFunc = "";
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					Integer codEmp 	= total.get(0).getAsInt();
					sql.appendSql(or + " (FUN.CODEMP = " + codEmp.toString());
					JsonArray codFuncs = total.get(1).getAsJsonArray();
					for (int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						// parsed as a number so only numeric values reach the SQL text
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						if (j != codFuncs.size() - 1) {
							codFunc += ", ";
						}
					}
					sql.appendSql(" AND FUN.CODFUNC IN ( " + codFunc + " ))");
				}
				
				sql.appendSql(" )");
				// Rows whose SITUACAO is 0 or 8 are left out of the average.
				sql.appendSql(" AND FUN.SITUACAO NOT IN (0,8) ");
				// Sorting by CHAVE keeps each title's rows contiguous for getChartItems; VALOR
				// only orders rows within a title.
				sql.appendSql(" ORDER BY CHAVE, VALOR ");
				MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} 
		}
		
		// Analysis 2 needs CODEMP, REFERENCIA and TIPFOLHA. It joins that payroll's base rows
		// (TFPBAS) to the employee and to the job title.
		if (id.equals(BigDecimal.valueOf(2))) {

			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			if (codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			
			try {
				BigDecimal codDepto = null;
				// CODDEP is optional. When it is absent or JSON null, neither the department
				// subquery nor its parameter is added.
				if (requestBody.has("CODDEP") && (requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())) {
					codDepto = requestBody.get("CODDEP").getAsBigDecimal();
				}
				
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT  ");
				sql.appendSql("  CAR.DESCRCARGO AS CHAVE, ");
				sql.appendSql("  CAR.CODCARGO, ");
				sql.appendSql("  nullvalue(nullvalue(FUN.SALBASE, FUN.REMUNBASE),0) AS VALOR, ");
				sql.appendSql("  BAS.CODEMP, ");
				sql.appendSql("  BAS.TIPFOLHA, ");
				sql.appendSql("  BAS.REFERENCIA, ");
				sql.appendSql("  BAS.CODFUNC ");
				sql.appendSql(" FROM TFPBAS BAS ");
				sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");				
				sql.appendSql(" INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
				sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");

				// Restricts the rows to employees of the same company in the given department,
				// reusing the :CODEMP parameter.
				if (codDepto != null) {
					sql.appendSql(" AND BAS.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");					
				}		
				
				sql.appendSql(" ORDER BY CHAVE, VALOR ");
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				if (codDepto != null) {
					sql.setNamedParameter("CODDEP", codDepto);
				}
				MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
				return sql.executeQuery();
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} 
			
		}
		
		// Ids other than 76 and 2 have no query.
		return null;
	}
	
}
