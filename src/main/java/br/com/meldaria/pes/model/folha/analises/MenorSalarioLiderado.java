/*
 * Builds a one-bar salary chart for a set of employees, showing the single lowest-paid active
 * employee in that set. evaluate opens a session and calls getResultSet, which sorts the employees
 * by base salary ascending. getChartItems then turns only the first row into a chart item.
 * evaluate wraps that item with the analysis metadata stored under id. Any empty input, empty
 * result or exception makes evaluate return null.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

public class MenorSalarioLiderado {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = null;
			// getResultSet returns null both for an empty CODEMPCODFUNC list and for a query that
			// throws, and either case ends here.
			dadosRes = this.getResultSet(id, requestBody, jdbc);

			if (dadosRes == null)
				return null;

			// isBeforeFirst is false when the query matched no rows, so the set is closed and no
			// chart is built.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);
			if (chartItems.size() == 0)
				return null;

			// The analysis row for id supplies the title, detail text, chart type, score and
			// sequence. next() moves onto that row, and the reads below expect it to exist.
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			String[] eixos = { analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd." };
			String[] series = { "Média" };
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

			return new AnalyticData(analiseRes.getString("NOMEANALISE"),
					"de " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"),
					analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
		} catch (Exception e) {
			// A missing analysis row or any SQL error lands here and yields null. The finally
			// block still runs.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early null returns, so the session opened above is
			// always closed here.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}

	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {

		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		ChartItem chartItem;
		JsonObject object;
        String chave = null;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		BigDecimal menorSalario = null;

		try {

			// The query sorts by SALBASE ascending, so the first row is the lowest salary. The
			// loop reads that row and breaks, so at most one row is consumed.
			while (dadosRes.next()) {
				if (chave == null) {
			        chave = dadosRes.getString("NOMEFUNC") + " - " + dadosRes.getString("DESCRCARGO");
			        menorSalario = dadosRes.getBigDecimal("SALBASE");
				}
				
				break;
			}
			
			// No rows means no salary was read, so the empty list goes back and evaluate returns
			// null.
			if (menorSalario == null)
				return analyticItems;
			
			arrayList.add(menorSalario);
			
	        JsonArray array = new JsonArray();
	        object = new JsonObject();
	        object.addProperty("value", arrayList.get(0));
	        array.add(object);
	        
	        // The label is "NOMEFUNC - DESCRCARGO" and the count is always 1, since the list holds
	        // exactly one salary.
	        chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null);
	        analyticItems.add(chartItem);


		} catch (Exception e) {
			e.printStackTrace();
		}

		return analyticItems;
	}

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		// Each element is expected as [codEmp, [{"CODFUNC": n}, ...]], one element per company.
		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

		if (codEmpsCodFuncs.size() == 0) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}

		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("  FUN.NOMEFUNC ");
			sql.appendSql(" ,CAR.DESCRCARGO ");
			// Falls back from SALBASE to REMUNBASE and then to 0, so the ORDER BY never sorts a
			// null. nullvalue is a macro rewritten by MacroTranslator below.
			sql.appendSql(" ,nullvalue(nullvalue(SALBASE, REMUNBASE), 0) AS SALBASE ");
			sql.appendSql(" ,FUN.CODEMP ");
			sql.appendSql(" ,FUN.CODFUNC ");
			sql.appendSql(" FROM TFPFUN FUN ");
			sql.appendSql(" INNER JOIN TFPCAR CAR ");
			sql.appendSql(" ON FUN.CODCARGO = CAR.CODCARGO ");
			sql.appendSql(" WHERE ( ");

			for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
				// Every entry after the first closes the previous group before its OR. The final
				// "))" at the end closes the last group and the whole OR list.
				String or = i == 0 ? "" : ") OR ";
				String codFunc = "";

				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				Integer codEmp = total.get(0).getAsInt();
				sql.appendSql(or + " (CODEMP = " + codEmp.toString());

				JsonArray codFuncs = total.get(1).getAsJsonArray();
				for (int j = 0; j < codFuncs.size(); j++) {
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					// toPlainString writes the code without exponent notation, e.g. a BigDecimal
					// 1E+1 becomes "10".
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					if (j != codFuncs.size() - 1)
						codFunc += ", ";
				}

				sql.appendSql(" AND CODFUNC IN ( " + codFunc + " )");
			}
			// Example: [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] yields "WHERE ( (CODEMP
			// = 1 AND CODFUNC IN ( 10, 11 )) OR (CODEMP = 2 AND CODFUNC IN ( 5 )))".
			sql.appendSql("))");

			// Employees with SITUACAO 0 or 8 are excluded. The ascending sort is what lets
			// getChartItems take the first row as the minimum.
			sql.appendSql(" AND FUN.SITUACAO NOT IN (0,8) ORDER BY SALBASE");

			// Rewrites the macros in the SQL buffer for the connection's dialect, which must
			// happen before executeQuery.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			return sql.executeQuery();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
