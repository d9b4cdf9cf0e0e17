/*
 * Builds a salary chart grouped by department, with one bar per department description summing
 * each employee's base salary. evaluate opens a JapeSession and a payroll JDBC session, then
 * getResultSet picks one of two queries by analysis id, and getChartItems folds the sorted rows
 * into one ChartItem per department. The analysis metadata row then supplies the chart type, title
 * and score. The final AnalyticData is reported in reais. Any failure, missing input or empty
 * result ends in a null return, and both sessions are closed in finally.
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
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class PercentSalario {

	
	/**
	 * Returns null when the id matches neither query, required input is missing, the query yields
	 * no rows, or any step throws. Otherwise it returns one AnalyticData with a single "Salário"
	 * series.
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
			
			// A null result set means getResultSet rejected the input or failed. isBeforeFirst
			// being false means the query ran but matched no rows, and returning here keeps
			// getChartItems from building an item with a null key.
			if (dadosRes == null) {
				return null;
			} else if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(dadosRes);
			
			if (chartItems == null || chartItems.isEmpty()) {
				return null;
			}
			
			// Reads the first row of the analysis metadata for this id. CHARTTYPE, NOMEANALISE,
			// DETALHEANALISE, SCORE and SEQUENCIA all come from it.
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			
			// Both axis labels are empty, and there is one series because each item carries
			// exactly one value.
			String[] eixos = { "", "" };
			String[] series = { "Salário" };
			
			ChartData chartData = new ChartData(
					analiseRes.getString("CHARTTYPE"), 
					chartItems, 
					eixos,
					series
			);
			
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
			// Runs on every return path, including the early null returns, so the JapeSession and
			// the JDBC session opened above are always closed.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}

	/**
	 * Walks rows already sorted by CHAVE and sums VALOR over each run of equal keys, producing one
	 * item per run. For example, rows (A,100), (A,50), (B,200) give A=150 and B=200. Each item
	 * keeps the CODDEP of the first row of its run in an extra JsonObject. quantidade stays 0 for
	 * every item.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		JsonArray array = null;
		JsonObject object = null;
		JsonObject aux = null;
		String chave = null;
		int quantidade = 0;
		String codDep = null;
		ChartItem chartItem = null;
		
		BigDecimal sum = BigDecimal.ZERO;
		
		try {
			while (dadosRes.next()) {
				// The first row seeds the current key and department, and then falls through to be
				// summed like any other row.
				if (chave == null) {
					chave = dadosRes.getString("CHAVE");
					codDep = dadosRes.getString("CODDEP");
				}
				
				if (dadosRes.getString("CHAVE").equals(chave)) {
					sum = sum.add(dadosRes.getBigDecimal("VALOR"));
					continue;
				} else {
					array = new JsonArray();
					
					object = new JsonObject();
					object.addProperty("value", sum);
					array.add(object);
					
					aux = new JsonObject();
					aux.addProperty("CODDEP", codDep);
					
					chartItem = new ChartItem(chave, array, quantidade, "Reais", null, aux);
					chartItems.add(chartItem);
					chave = dadosRes.getString("CHAVE");
					codDep = dadosRes.getString("CODDEP");
					sum = dadosRes.getBigDecimal("VALOR");
					quantidade = 0;
				}
			}
			
			// Rows are only flushed when the key changes, so after the loop the last run is still
			// pending and is emitted here.
			array = new JsonArray();
			
			object = new JsonObject();
			object.addProperty("value", sum);
			array.add(object);
			
			aux = new JsonObject();
			aux.addProperty("CODDEP", codDep);
			
			chartItem = new ChartItem(chave, array, quantidade, "Reais", null, aux);
			chartItems.add(chartItem);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return chartItems;
	}

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		// For id 74 the request holds CODEMPCODFUNC as pairs [codEmp, [{CODFUNC:n}, ...]], which
		// become OR-joined clauses. For example,
		// [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] yields ( (FUN.CODEMP = 1 AND
		// FUN.CODFUNC IN ( 10, 11 )) OR (FUN.CODEMP = 2 AND FUN.CODFUNC IN ( 5 )) ).
		if (id.equals(BigDecimal.valueOf(74))) {
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			
			// With no pairs, the WHERE clause would be empty parentheses, so the method returns
			// null and evaluate returns null.
			if (codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			
			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT ");
				sql.appendSql("    DEP.DESCRDEP AS CHAVE, ");
				sql.appendSql("    DEP.CODDEP, ");
				// The nested nullvalue macro falls back from SALBASE to REMUNBASE and then to 0,
				// so VALOR is never null when getChartItems adds it.
				sql.appendSql("    nullvalue(nullvalue(FUN.SALBASE, FUN.REMUNBASE),0) AS VALOR, ");
				sql.appendSql("    FUN.CODEMP, ");
				sql.appendSql("    FUN.CODFUNC ");
				sql.appendSql(" FROM ");
				sql.appendSql("    TFPFUN FUN ");
				sql.appendSql("INNER JOIN ");
				sql.appendSql("    TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
				sql.appendSql(" WHERE ( ");

				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					String or = i != 0 ? " OR " : "";
					String codFunc = "";

					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					Integer codEmp = total.get(0).getAsInt();
					sql.appendSql(or + " (FUN.CODEMP = " + codEmp.toString());

					JsonArray codFuncs = total.get(1).getAsJsonArray();
					for (int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						// parsed as a number so only numeric codes reach the SQL text
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						if (j != codFuncs.size() - 1) {
							codFunc += ", ";
						}
					}

					sql.appendSql(" AND FUN.CODFUNC IN ( " + codFunc + " ))");
				}

				sql.appendSql(" )");
				sql.appendSql(" AND FUN.SITUACAO NOT IN (0,8) ");
				// Sorting by CHAVE is required, because getChartItems only merges rows with equal
				// keys when they are adjacent.
				sql.appendSql(" ORDER BY CHAVE, VALOR");

				// The SQL buffer is rewritten for the connection's dialect before execution, which
				// expands macros such as nullvalue.
				MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (id.equals(BigDecimal.valueOf(8))) {
			final String codEmp = requestBody.get("CODEMP").getAsString();
			final Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			final String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			
			BigDecimal codDepto = null;
			// CODDEP is optional. When it is absent or JSON null, the department filter and its
			// parameter are both left out.
			if (requestBody.has("CODDEP") && (requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
			
			if ((codEmp == null) || (referencia == null) || (codEmp.isEmpty())) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			
			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql("  	DEP.DESCRDEP AS CHAVE,");
				sql.appendSql("  	DEP.CODDEP,");
				sql.appendSql("     nullvalue(nullvalue(FUN.SALBASE, FUN.REMUNBASE),0) AS VALOR, ");
				sql.appendSql(" 	BAS.CODEMP,");
				sql.appendSql("     BAS.TIPFOLHA,");
				sql.appendSql("     BAS.REFERENCIA,");
				sql.appendSql("     BAS.CODFUNC");
				sql.appendSql(" FROM TFPBAS BAS");
				sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP");
				sql.appendSql(" INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP");
				sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA");
				if (codDepto != null) {
					sql.appendSql(" AND FUN.CODDEP = :CODDEP");
				}
			    sql.appendSql(" ORDER BY CHAVE, VALOR");
			    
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
		} else {
			return null;
		}
	}
}
