/*
 * Builds a one-bar analytic from the summed SALBRUTO and the headcount of employees with VINCULO
 * 55 for one company, payroll reference and TIPFOLHA, optionally narrowed to one department.
 * evaluate opens a Jape session and a payroll JDBC session, runs the query from getResultSet,
 * turns its single row into a ChartItem through getChartItems, then reads the analysis metadata
 * for id and wraps both into AnalyticData. Empty results and caught exceptions end in null rather
 * than a thrown error, and the finally block closes both sessions on every exit.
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

public class CustoMenorAprendizPorEmpresaNaReferencia {
	
	/**
	 * Returns null when request fields are missing, the query yields no row, the headcount is
	 * zero, or no analysis row exists for id; id serves both as the key for
	 * AnalyticUtils.getAnalise and as a value echoed into the result.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// Consulta na base de dados
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
			if (dadosRes == null)
				return null;
			
			// isBeforeFirst is false for an empty result set, so this detects "no rows" without
			// consuming the row that getChartItems reads next.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close(); dadosRes = null;
				return null;
			}
			
			// Coleta dados do resultSet e os qualifica em um objeto de classe
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			// The list created above is replaced; null and an empty list both mean there is
			// nothing to plot.
			chartItems = getChartItems(dadosRes);
			if (chartItems == null || chartItems.isEmpty())
				return null;
			
			// Pega dados da análise
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// Only the first metadata row is used; DETALHEANALISE is both the first axis label and
			// part of the subtitle.
			if (!analiseRes.next())
				return null;
			
			// Qualifica dados no objeto final
			ChartData chartData = new ChartData(
					analiseRes.getString("CHARTTYPE"),
					chartItems,
					new String[] {analiseRes.getString("DETALHEANALISE"),
							"Reais",
							"Qtd."},
					new String[] {"M\u00e9dia"});
			
			// The subtitle reads "da <DETALHEANALISE> nesta Referência", and the third text
			// argument is left empty.
			return new AnalyticData(
					analiseRes.getString("NOMEANALISE"),
					"da "+analiseRes.getString("DETALHEANALISE")+" nesta Refer\u00eancia",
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
	 * Reads only the first row: no row or a QTD_FUNCIONARIOS of zero gives null; otherwise it
	 * returns a one-element list whose label carries the headcount and whose single value is
	 * TOTAL_VALOR.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();

		String descrPessoa = "";
		int qtdFunc = 0;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		ChartItem chartItem = null;
		
		try {
			if (dadosRes.next()) {
				qtdFunc = dadosRes.getInt("QTD_FUNCIONARIOS");
				if(qtdFunc == 0) {
					dadosRes.close();
					return null;
				}
				
				// A count of 1 gives "1 pessoa" and a count of 3 gives "3 pessoas".
				if (qtdFunc > 1) {
					descrPessoa = String.valueOf(qtdFunc)+" pessoas";
				}
                else {
                	descrPessoa = String.valueOf(qtdFunc)+" pessoa";
                }
				
				arrayList.add(dadosRes.getBigDecimal("TOTAL_VALOR"));

				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", arrayList.get(0));
				array.add(object);
				
				// arrayList.size() is always 1 here, since exactly one value was added.
				chartItem = new ChartItem(
						descrPessoa,
						array,
						arrayList.size(),
						"Reais",
						null);
				analyticItems.add(chartItem);
				return analyticItems;
			}
			
			dadosRes.close();
			return null;
		}
		catch(Exception e) {
			e.printStackTrace();
			// The list is still empty whenever this catch is reached, and evaluate treats that the
			// same as null.
			return analyticItems;
		}
	}
	
	/**
	 * CODEMP and TIPFOLHA are read outside the try, so an absent key makes getAsString throw into
	 * evaluate's catch; a missing REFERENCIA or empty CODEMP closes the session and returns null.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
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
			// CODDEP is optional, and an absent key or JSON null leaves the department filter off.
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			
			NativeSql sql = new NativeSql(jdbc);
			
			sql.appendSql(" SELECT ");
			sql.appendSql("   SUM(SALBRUTO) AS TOTAL_VALOR ");
			sql.appendSql("   ,COUNT(*)     AS QTD_FUNCIONARIOS ");
			sql.appendSql(" FROM ");
			sql.appendSql("   TFPFUN FUN ");
			sql.appendSql("   INNER JOIN TFPBAS BAS ON FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC ");
			sql.appendSql(" WHERE ");
			// The VINCULO code is a literal in the SQL, while the other filters are bound
			// parameters.
			sql.appendSql("   FUN.VINCULO = 55");
			sql.appendSql("   AND BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("   AND BAS.TIPFOLHA = :TIPFOLHA ");
			sql.appendSql("   AND BAS.CODEMP = :CODEMP ");
			
			// The clause and its parameter share one condition, so each named placeholder that
			// appears gets a value.
			if (codDepto != null)
				sql.appendSql(" AND FUN.CODDEP = :CODDEP");
			
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			
			if (codDepto != null)
				sql.setNamedParameter("CODDEP", codDepto);
			
			return sql.executeQuery();
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
