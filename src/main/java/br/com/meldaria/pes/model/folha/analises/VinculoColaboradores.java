/*
 * Counts people per VINCULO code and returns them as a chart of labelled categories. evaluate
 * opens a JapeSession and a payroll JDBC session, then lets getResultSet choose the query by
 * analysis id. Id 50 counts an explicit list of company and employee codes, id 60 counts employees
 * on one company's payroll base for a reference and TIPFOLHA, and any other id gives null.
 * getChartItems turns the rows into chart items, and only when at least one exists is the analysis
 * row for id read to build the AnalyticData. Every failure or empty result ends in null, and both
 * sessions close in the finally block.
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

public class VinculoColaboradores {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
		
			// A null result set covers an unknown id, missing or empty input and a failed query.
			// isBeforeFirst returning false means the query matched no rows, so the set is closed
			// before leaving.
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
			
			if (dadosRes == null) {
				return null;
			} else if (!dadosRes.isBeforeFirst()) {
				dadosRes.close(); dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			
			chartItems = getChartItems(dadosRes);
			
			// getChartItems catches its own exceptions, so an empty list can also mean that
			// reading the rows failed before any item was built.
			if (chartItems.isEmpty()) {
				return null;
			}
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			
			String [] eixos = {"", ""};
			String [] series = {"Quantidade"};
			String [] unidades = {"pessoa(s)"};
			
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);
			
			return new AnalyticData(
				analiseRes.getString("NOMEANALISE"),
				"de " + analiseRes.getString("DETALHEANALISE"),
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

	/**
	 * Turns each row with a positive QTDPESSOAS into one chart item, in result set order. The
	 * label comes from the VINCULO chain below, the value and count are QTDPESSOAS, and aux keeps
	 * the raw VINCULO string. Exceptions are printed and the items built so far are returned; the
	 * result set is read here but not closed.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		String chave = null;
		
		try {
			while (dadosRes.next()) {
				
				if (dadosRes.getInt("QTDPESSOAS") > 0) {
					
					if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(2))) {
						chave = "02-Estagiário";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(10))) {
						chave = "10-Prazo indeterminado pessoa jurídica";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(15))) {
						chave = "15-Prazo indeterminado pessoa física";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(20))) {
						chave = "20-Prazo indeterminado rural (jurídica)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(25))) {
						chave = "25-Prazo indeterminado rural (física)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(30))) {
						chave = "30-Regime jurídico único";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(31))) {
						chave = "31-Regime jurídica único (RGPS)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(35))) {
						chave = "35-Público não efetivo";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(40))) {
						chave = "40-Funcionário avulso";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(50))) {
						chave = "50-Contrato temporário";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(55))) {
						chave = "55-Menor aprendiz";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(60))) {
						chave = "60-Prazo determinado urbano (jurídica)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(65))) {
						chave = "65-Prazo determinado urbano (física)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(70))) {
						chave = "70-Prazo determinado rural (jurídica)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(75))) {
						chave = "75-Prazo determinado rural (física)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(80))) {
						chave = "80-Diretor sem vínculo empregatício";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(90))) {
						chave = "90-Autônomo";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(95))) {
						chave = "95-Prazo determinado (Lei 8.745)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(96))) {
						chave = "96-Prazo determinado (Lei Estadual)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(97))) {
						chave = "97-Prazo determinado (Lei Municipal)";
					} else if (dadosRes.getBigDecimal("VINCULO").equals(BigDecimal.valueOf(99))) {
						chave = "99-Pensionista";
					}
					
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					
					object.addProperty("value", Integer.valueOf(dadosRes.getInt("QTDPESSOAS")));				
					
					array.add(object);
					
					JsonObject aux = new JsonObject();
					// aux carries the raw code beside the label. For example, a row with VINCULO
					// 55 and QTDPESSOAS 3 becomes label 55-Menor aprendiz, value 3 and aux VINCULO
					// 55.
					aux.addProperty("VINCULO", dadosRes.getString("VINCULO"));
					
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTDPESSOAS"), "Reais", null, aux);
					
					chartItems.add(chartItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return chartItems;
	}

	/**
	 * Chooses the counting query by id and returns its open ResultSet, which the caller reads and
	 * closes. Null means id is neither 50 nor 60, required input is empty or missing, or the query
	 * threw. The early returns also close the JDBC session, which evaluate closes again in its
	 * finally block.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
	
		if (id.equals(BigDecimal.valueOf(50))) {
			
			// Each element is a pair: a company code, then an array of objects that carry CODFUNC.
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			
			if (codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc); jdbc = null;
				return null;
			}
			
		    try {
				
				NativeSql sql = new NativeSql(jdbc);
			    sql.appendSql("SELECT VINCULO, COUNT(*) AS QTDPESSOAS FROM TFPFUN WHERE ( ");
			    
				// The filter is built as text, one parenthesised group per company joined by OR.
				// For example, [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] yields (
				// (CODEMP = 1 AND CODFUNC IN ( 10, 11 )) OR (CODEMP = 2 AND CODFUNC IN ( 5 )) ).
				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					
				    String or = (i != 0) ? " OR " : "";
					String codFunc = "";
					
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					Integer codEmp = Integer.valueOf(total.get(0).getAsInt());
					
					sql.appendSql(or + " (CODEMP = " + codEmp.toString());
					
					JsonArray codFuncs = total.get(1).getAsJsonArray();
					
					for (int j = 0; j < codFuncs.size(); j++) {
						
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						// numeric only, since the value goes straight into the SQL text
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						
						if (j != codFuncs.size() - 1) {
							codFunc += ", ";
						}
					}	
					sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
				}
				sql.appendSql(" )");
				
		    	// Rows whose SITUACAO is 0 or 8 are left out of the count.
		    	sql.appendSql(" AND SITUACAO NOT IN (0,8) ");
		    	sql.appendSql("GROUP BY VINCULO HAVING COUNT(*) > 0");
						
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
		} else if (id.equals(BigDecimal.valueOf(60))) {
			
		    String codEmp = requestBody.get("CODEMP").getAsString();
		    Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		    String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			BigDecimal codDepto = null;
			
			// CODDEP is optional: a missing key or a JSON null leaves codDepto null and the
			// department filter off.
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}

			// An empty CODEMP or a missing REFERENCIA ends here, before any query is built.
			if (codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc); jdbc = null;
				return null;
			}			
			
		    try {
				
		    	NativeSql sql = new NativeSql(jdbc);
		    	sql.appendSql(" SELECT  ");
		    	sql.appendSql("  FUN.VINCULO ");
		    	sql.appendSql("  ,COUNT(*) AS QTDPESSOAS ");
		    	sql.appendSql(" FROM  ");
		    	sql.appendSql("  TFPBAS BAS ");
		    	sql.appendSql(" INNER JOIN  ");
		    	sql.appendSql("  TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
		    	sql.appendSql(" WHERE  ");
		    	sql.appendSql("  BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
		    	
				// The CODDEP condition and its parameter are added under the same test, so the SQL
				// never names a parameter that is unset, or sets one it does not use.
				if (codDepto != null) {
			    	sql.appendSql(" AND FUN.CODDEP = :CODDEP");
				}
		    	
		    	sql.appendSql(" GROUP BY FUN.VINCULO HAVING COUNT(*) > 0");

		    	sql.setNamedParameter("REFERENCIA", referencia);
		    	sql.setNamedParameter("CODEMP", codEmp);
		    	sql.setNamedParameter("TIPFOLHA", tipFolha);
				if (codDepto != null) {
			    	sql.setNamedParameter("CODDEP", codDepto);
				}
		    	
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}		    
		}
		
		// Any other analysis id has no query, so evaluate returns null for it.
		return null;
	}
}
