/*
 * Counts people by their race-or-colour code and turns the counts into chart data for one
 * analysis, whose metadata is read by id through AnalyticUtils.getAnalise. evaluate opens a
 * JapeSession and a folha JDBC session, getResultSet picks one of two grouped queries by id (37 or
 * 58), getChartItems maps each row to a labelled ChartItem, and the analysis row supplies the
 * chart type, title, score and sequence. Any empty result, unknown id or exception makes evaluate
 * return null, and both sessions are closed in its finally block.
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

public class RacaOuCor {

	/**
	 * Returns null in four cases: the query could not be built or run, the result has no rows, no
	 * row gave a chart item, or an exception was thrown.
	 */
	public AnalyticData evaluate (BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
	    hnd = JapeSession.open();

	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
			// The folha session is opened on the DWF wrapper before getResultSet, which builds its
			// NativeSql on this same wrapper.
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = this.getResultSet(id, requestBody, jdbc);

			if(dadosRes == null) {
				return null;
			}

			// isBeforeFirst is false for a result set with no rows, so an empty query result ends
			// here before any iteration.
			if(!dadosRes.isBeforeFirst()) {
			  dadosRes.close();
				dadosRes = null;
			  return null;
			}


			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);

			if(chartItems.isEmpty()) {
				return null;
			}

			// The analysis metadata row is read with a single next() and then supplies CHARTTYPE,
			// NOMEANALISE, DETALHEANALISE, SCORE and SEQUENCIA.
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
		    analiseRes.next();

			// Both axis labels are left blank and the only series is a head count.
			String[] eixos = {"", ""};
			String[] series = {"Quantidade"};
			String[] unidades   = {"pessoa(s)"};

			ChartData chartData = new ChartData (analiseRes.getString("CHARTTYPE"),
			  																			chartItems,
			                                    eixos,
			                                    series,
			                                    unidades);


			return new AnalyticData(analiseRes.getString("NOMEANALISE"),
			                        "de " + analiseRes.getString("DETALHEANALISE"),
			                        "",
			                        id,
			                        analiseRes.getBigDecimal("SCORE"),
			                        analiseRes.getBigDecimal("SEQUENCIA"),
			                        chartData,
			                        BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
		  	// The finally block closes both sessions after a normal return, an early null and an
		  	// exception alike.
		  	JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}

	/**
	 * Reads the grouped rows once, forward only, so the result set is used up afterwards. If a row
	 * fails to read, the stack trace is printed and the items gathered up to that point are
	 * returned.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {

	    ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		JsonObject aux = null;
	    String chave = null;

	    try {
	    	while(dadosRes.next()) {

	    		// Rows with a zero count are skipped. Both queries already filter with HAVING
	    		// COUNT(*) > 0.
	    		if(dadosRes.getInt("QTDPESSOAS") > 0) {

					//converte o código de raça/cor na descrição exibida no gráfico
					String raca = dadosRes.getString("RACAFUNCIONARIO");
					// A null code is labelled the same as code "9".
					if ("2".equals(raca)) {
						chave = "Branca";
					} else if ("4".equals(raca)) {
						chave = "Negra";
					} else if ("6".equals(raca)) {
						chave = "Amarela";
					} else if ("8".equals(raca)) {
						chave = "Parda";
					} else if ("0".equals(raca)) {
						chave = "Indígena";
					} else if (raca == null || "9".equals(raca)) {
						chave = "Não informado";
					}

					// The count goes into a one-element array of {"value": n}, and the same count
					// is also passed to ChartItem as its quantity argument.
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("QTDPESSOAS"));
					array.add(object);

					// The raw code is kept beside the display label so the item can still be
					// traced back to the stored code.
					aux = new JsonObject();
					aux.addProperty("RACAFUNCIONARIO", dadosRes.getString("RACAFUNCIONARIO"));

					ChartItem chartItem = new ChartItem(chave,
																							array,
																							dadosRes.getInt("QTDPESSOAS"),
																							"Reais",
																							null,
																							aux);
					chartItems.add(chartItem);
				}
	    	}

	    } catch(Exception e) {
	     	e.printStackTrace();
	    }

	    return chartItems;
	}

	/**
	 * Builds and runs the query that matches the analysis id. Id 37 counts the listed employees,
	 * id 58 counts the employees on one payroll, and any other id returns null.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {

	    if (id.equals(BigDecimal.valueOf(37))) {

	      JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

	      // An empty CODEMPCODFUNC list closes the JDBC session here and returns null, and
	      // evaluate then returns null too.
	      if(codEmpsCodFuncs.size() == 0) {
	        JdbcWrapper.closeSession(jdbc);
	        jdbc = null;
	        return null;
	      }

	      try {
	        NativeSql sql = new NativeSql(jdbc);
		      // Each element of CODEMPCODFUNC is [codEmp, [{"CODFUNC": n}, ...]], and each element
		      // adds one company group. For example, [[1,[{10},{11}]],[2,[{5}]]] builds WHERE (
		      // (CODEMP = 1 AND CODFUNC IN ( 10, 11 )) OR (CODEMP = 2 AND CODFUNC IN ( 5 )) ).
		      sql.appendSql("SELECT RACAFUNCIONARIO, COUNT(*) AS QTDPESSOAS FROM TFPFUN WHERE ( ");

	        for (int i = 0; i < codEmpsCodFuncs.size(); i++) {

	          String or = "";

	          if(i != 0) {
	            or = " OR ";
	          }

	          String codFunc        = "";
	          JsonArray total       = codEmpsCodFuncs.get(i).getAsJsonArray();
							Integer codEmp        = total.get(0).getAsInt();

			      sql.appendSql(or + " (CODEMP = " + codEmp.toString());

	          JsonArray codFuncs   = total.get(1).getAsJsonArray();

	          // Codes are joined with ", " and the separator is left off after the last one.
	          // toPlainString keeps large values out of exponent notation.
	          for(int j = 0; j < codFuncs.size(); j++) {

	            JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
	            codFunc                   += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();

	            if(j != codFuncs.size() - 1) {
	              codFunc += ", ";
	            }
	          }

			      sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
	        }

	        sql.appendSql(" )");
	        // Employees whose SITUACAO is 0 or 8 are excluded for every company group.
	        sql.appendSql(" AND SITUACAO NOT IN (0,8) ");
	        sql.appendSql("GROUP BY RACAFUNCIONARIO HAVING COUNT(*) > 0");

	        return sql.executeQuery();

	      } catch(Exception e) {
	        e.printStackTrace();
	        return null;
	      }

	    } else if(id.equals(BigDecimal.valueOf(58L))) {

	    	// CODEMP, REFERENCIA and TIPFOLHA are read from the request body. A blank or missing
	    	// company, or a missing reference, ends the call with null.
	    	String codEmp = requestBody.get("CODEMP").getAsString();
	    	Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
	    	String tipFolha = requestBody.get("TIPFOLHA").getAsString();

	    	if(codEmp == null || referencia == null || codEmp.isEmpty()) {
	    		
	    		JdbcWrapper.closeSession(jdbc);
		        jdbc = null;
		        return null;
	    	}
	    	
	    	try {

	        BigDecimal codDep = null;
	        // CODDEP is optional. When it is absent or JSON null, the department filter and its
	        // parameter are both left out, which keeps the SQL and the bound parameters in step.
	        if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
	          codDep = requestBody.get("CODDEP").getAsBigDecimal();
	        }

		      NativeSql sql = new NativeSql(jdbc);
		      sql.appendSql(" SELECT  ");
		      sql.appendSql("  FUN.RACAFUNCIONARIO ");
		      sql.appendSql("  ,COUNT(*) AS QTDPESSOAS ");
		      sql.appendSql(" FROM  ");
		      sql.appendSql("     TFPBAS BAS ");
		      sql.appendSql(" INNER JOIN  ");
		      sql.appendSql("     TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
		      sql.appendSql(" WHERE  ");
		      // Payroll rows in TFPBAS for the given company, payroll type and reference are
		      // joined to TFPFUN on company and employee, so the grouping uses the employee's race
		      // code.
		      sql.appendSql("     BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
	        if (codDep != null) {
	          sql.appendSql(" AND FUN.CODDEP = :CODDEP");
	        }
		      sql.appendSql(" GROUP BY FUN.RACAFUNCIONARIO HAVING COUNT(*) > 0");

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

	    // Ids other than 37 and 58 reach this line and get null.
	    return null;
  	}
}
