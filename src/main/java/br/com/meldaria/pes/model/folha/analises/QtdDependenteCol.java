/*
 * Builds a dependents breakdown chart for analysis ids 31 and 54. evaluate opens a session,
 * getResultSet runs one aggregate query chosen by id, and getChartItems turns its single row into
 * chart items. The metadata row for the id supplies the chart type, titles, score and sequence. Id
 * 31 counts dependents for a list of company/employee pairs; id 54 counts dependents of employees
 * in a payroll base for a company, payroll type and reference, optionally narrowed to a
 * department. Any failure or empty result yields null instead of an exception.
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

public class QtdDependenteCol {

	/* CONSTANTES */
	private static final BigDecimal QTD_DEPENDETE_DEPARTAMENTO = BigDecimal.valueOf(31);
	/**
	 * Analysis ids used in getResultSet: 31 reads the CODEMPCODFUNC list, and 54 reads CODEMP,
	 * REFERENCIA, TIPFOLHA and an optional CODDEP. Any other id makes getResultSet return null, so
	 * evaluate returns null.
	 */
	private static final BigDecimal QTD_DEPENDETE_IRF_EMPRESA = BigDecimal.valueOf(54);
	/**
	 * Returns null on rejected input, on no rows, when every count is zero, or on any exception,
	 * which is printed and swallowed. The finally block closes both sessions on every path,
	 * including the early returns, so all reading of the ResultSets happens inside this method.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = getResultSet(id, params, jdbc);

			// Null means getResultSet rejected the input, received an unknown id or caught a query
			// error.
			if(dadosRes == null) {
				return null;
			}

			// Both queries are aggregates without GROUP BY, so they normally give exactly one row;
			// this guard catches the case where no row comes back.
			if(!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

			chartItems = getChartItems(id, dadosRes);
			
			// Null here means no count was positive. A SUM over no matching dependents is SQL
			// NULL, which getInt reads as 0, so an empty selection ends here.
			if(chartItems == null) {
				dadosRes.close();
				dadosRes = null;
				return null;				
			}
			
			// Only the first metadata row for the id is read. If there is none, the column getters
			// throw and the catch returns null.
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			//Retorna o item do Gráfico já preenchido
			ChartData chartData = null;
			chartData =  new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, 
										new String[] { analiseRes.getString("DETALHEANALISE"), "Qtd de dependentes", "Qtd." },
										new String[] { "Pessoas" },
										new String[] { "pessoa", "pessoas" });

			AnalyticData analiseDep = new AnalyticData(analiseRes.getString("NOMEANALISE"),
					"Por " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"),
					analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
			
			return analiseDep;
		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}

		return null;
	}
	
	//Retorna os items do Gráfico já preenchidos
	private ArrayList<ChartItem> getChartItems(BigDecimal id, ResultSet dadosRes) {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>(); 
		String chave = null;
		boolean cancelaAnalise = true;
		boolean irfSalfamIguais = false;
		
		try {
			if(dadosRes.next()) {
				
				// Example: with IRF 3, SALFAM 3 and IRF_SALFAM 3, one item "IRF e Salário Família"
				// of 3 is added. With IRF 3, SALFAM 2 and IRF_SALFAM 2 this branch is skipped, and
				// items of 3, 2 and an overlap of 2 follow.
				if(dadosRes.getInt("QTD_IRF") > 0 && dadosRes.getInt("QTD_SALFAM") > 0 && 
					dadosRes.getInt("QTD_IRF_SALFAM") == dadosRes.getInt("QTD_SALFAM") && 
					dadosRes.getInt("QTD_IRF_SALFAM") == dadosRes.getInt("QTD_IRF")) {
					
					chave = "IRF e Salário Família";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value",dadosRes.getInt("QTD_IRF_SALFAM"));
					array.add(object);
			
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_IRF_SALFAM"), "Reais", null);
					chartItems.add(chartItem);
					// Skips the separate IRF, Salário Família and overlap blocks below, so the
					// combined count is charted only once.
					cancelaAnalise = false;
					irfSalfamIguais = true;
				}
				
				{
					
					//Informa a quantidade de dependentes de IRF
					if(!irfSalfamIguais && dadosRes.getInt("QTD_IRF") > 0) { 
						chave = "IRF";
						JsonArray array = new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value",dadosRes.getInt("QTD_IRF"));
						array.add(object);

						ChartItem chartItem = new ChartItem(chave, array,  dadosRes.getInt("QTD_IRF"), "Reais", null);
						chartItems.add(chartItem);
						cancelaAnalise = false;
					}

					if(!irfSalfamIguais && dadosRes.getInt("QTD_SALFAM") > 0) {
						chave = "Salário Família";
						JsonArray array = new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value",dadosRes.getInt("QTD_SALFAM"));
						array.add(object);

						ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_SALFAM"), "Reais", null);
						chartItems.add(chartItem);
						cancelaAnalise = false;
					}
					
					//Informa a quantidade de dependentes com convênio
					if(dadosRes.getInt("QTD_CONVENIO") > 0) {
						chave = "Possuem convênio";
						JsonArray array = new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value",dadosRes.getInt("QTD_CONVENIO"));
						array.add(object);

						ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_CONVENIO"), "Reais", null);
						chartItems.add(chartItem);
						cancelaAnalise = false;
					}

					if(dadosRes.getInt("QTD_PENSIONISTA") > 0) {
						chave = "Pensionistas";
						JsonArray array = new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value",dadosRes.getInt("QTD_PENSIONISTA"));
						array.add(object);

						ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_PENSIONISTA"), "Reais", null);
						chartItems.add(chartItem);
						cancelaAnalise = false;
					}
					
					// In the non-merged case a dependent who is in both groups is counted in the
					// IRF, Salário Família and overlap items.
					if(!irfSalfamIguais && dadosRes.getInt("QTD_IRF_SALFAM") > 0) {
						chave = "IRF e Salário Família";
						JsonArray array = new JsonArray();
						JsonObject object = new JsonObject();
						object.addProperty("value",dadosRes.getInt("QTD_IRF_SALFAM"));
						array.add(object);
						
						ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_IRF_SALFAM"), "Reais", null);
						chartItems.add(chartItem);
						cancelaAnalise = false;
					}
					
				}				
					
			}

		}
		
		catch (Exception e) {
		e.printStackTrace();
		}
		
		if(cancelaAnalise) {
			return null;
		}
		
		return chartItems;
	}
	
	/**
	 * Returns the open ResultSet of the query selected by id, which evaluate closes through its
	 * session cleanup. Both branches produce the same five columns, all of which getChartItems
	 * reads.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		
		if (id.equals(QTD_DEPENDETE_DEPARTAMENTO)) {
			// Expected shape: an array of [codEmp, [{CODFUNC: n}, ...]] pairs, one per company.
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			// An empty list closes the JDBC session and returns null, which evaluate treats as no
			// analysis.
			if(codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql("      SUM(CASE WHEN DPD.DEPENDIRF='S' THEN 1 ELSE 0 END) AS QTD_IRF ");
				sql.appendSql("     ,SUM(CASE WHEN DPD.SALFAM='S'THEN 1 ELSE 0 END)     AS QTD_SALFAM ");
				sql.appendSql("     ,SUM(CASE WHEN DPD.CONVENIO='S' THEN 1 ELSE 0 END)  AS QTD_CONVENIO ");
				sql.appendSql("     ,SUM(CASE WHEN DPD.PENSIONISTA='S' THEN 1 ELSE 0 END)  AS QTD_PENSIONISTA ");
				sql.appendSql(" 	,SUM(CASE WHEN DPD.DEPENDIRF='S' AND DPD.SALFAM='S' THEN 1 ELSE 0 END)  AS QTD_IRF_SALFAM ");
				sql.appendSql(" FROM ");
				// Employees with SITUACAO 0 or 8 contribute no dependents.
				sql.appendSql("     TFPDPD DPD INNER JOIN TFPFUN FUN ON FUN.CODEMP = DPD.CODEMP AND FUN.CODFUNC = DPD.CODFUNC AND FUN.SITUACAO NOT IN (0,8)");
				sql.appendSql(" WHERE ( ");
	
				// Each pair becomes one condition, joined to the others by OR. Example:
				// [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] yields ( (FUN.CODEMP = 1 AND
				// FUN.CODFUNC IN ( 10, 11 )) OR (FUN.CODEMP = 2 AND FUN.CODFUNC IN ( 5 )) ).
				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					String or = i != 0 ? " OR " : "";

					String codFunc = "";
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					Integer codEmp = total.get(0).getAsInt();
					sql.appendSql(or + " (FUN.CODEMP = " + codEmp.toString());
					
					JsonArray codFuncs = total.get(1).getAsJsonArray();
					for(int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						// Convertido para número para que apenas valores numéricos entrem no SQL
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						if (j != codFuncs.size()-1) {
							codFunc += ", ";
						}
					}

					sql.appendSql(" AND FUN.CODFUNC IN ( " + codFunc + " ))");
				}
				sql.appendSql(" )");
	
				ResultSet resultQueryMedia = sql.executeQuery();
		
				return resultQueryMedia;
	
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
		else if(id.equals(QTD_DEPENDETE_IRF_EMPRESA)) {
			// These reads are outside the try, so a missing CODEMP or TIPFOLHA throws here and
			// evaluate's catch returns null.
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();

			if(codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try {
				BigDecimal codDepto = null;
				// CODDEP is used only when the key is present and not JSON null. It then limits
				// the count to employees of that department in the same company.
				if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
					codDepto = (requestBody.get("CODDEP").getAsBigDecimal());
				}

				NativeSql sql = new NativeSql(jdbc);
				
				sql.appendSql(" SELECT ");
				sql.appendSql("   SUM(CASE WHEN DPD.DEPENDIRF='S' THEN 1 ELSE 0 END) AS QTD_IRF ");
				sql.appendSql("  ,SUM(CASE WHEN DPD.SALFAM='S'THEN 1 ELSE 0 END)     AS QTD_SALFAM ");
				sql.appendSql("  ,SUM(CASE WHEN DPD.CONVENIO='S' THEN 1 ELSE 0 END)  AS QTD_CONVENIO ");
				sql.appendSql("  ,SUM(CASE WHEN DPD.PENSIONISTA='S' THEN 1 ELSE 0 END)  AS QTD_PENSIONISTA ");
				sql.appendSql("  ,SUM(CASE WHEN DPD.DEPENDIRF='S' AND DPD.SALFAM='S' THEN 1 ELSE 0 END)  AS QTD_IRF_SALFAM ");
				sql.appendSql(" FROM  ");
				sql.appendSql("  TFPBAS BAS ");
				sql.appendSql(" INNER JOIN  ");
				sql.appendSql("  TFPDPD DPD ON BAS.CODFUNC = DPD.CODFUNC AND BAS.CODEMP = DPD.CODEMP ");
				sql.appendSql(" WHERE  ");
				// Each dependent is counted once per matching payroll base row for the company,
				// payroll type and reference.
				sql.appendSql("  BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
				
				if(codDepto != null) {
					sql.appendSql(" AND BAS.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
				}
					
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				
				// CODDEP is bound only when its clause was appended, which keeps the placeholders
				// and parameters in step.
				if(codDepto != null) {
					sql.setNamedParameter("CODDEP", codDepto);
				}
				ResultSet dadosRes = sql.executeQuery();
				return dadosRes;

			}	
			 
			catch (Exception err) {
				err.printStackTrace();
			}	
		}

		return null;
	}
	
	

}
