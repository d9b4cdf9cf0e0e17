/*
 * Charts gross salary (SALBRUTO) totals per reference month for the given employees over a
 * four-month window ending at REFERENCIA. evaluate opens the session and connection, then
 * getResultSet builds the filtered query ordered by CHAVE. getChartItems folds consecutive rows
 * that share a CHAVE into one ChartItem, with the sum as its value and the row count as its
 * quantity, labelled MM/yyyy. The analysis row then supplies the chart type, the labels and the
 * score. Null comes back for an empty employee list, for no rows, or for any exception.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class GastosLiderados {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet dadosRes = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			dadosRes = getResultSet(id, requestBody, jdbc, sql);

			if (dadosRes == null)
				return null;

			// When there are no rows the result set is closed and null is returned. This also
			// guarantees getChartItems sees at least one row, so its final group has a non-null
			// key.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

			chartItems = getChartItems(dadosRes);

			// The analysis row is read only after the chart items are built, so a failure while
			// grouping skips this query.
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			ChartData chartData = new ChartData(
					analiseRes.getString("CHARTTYPE"),
					chartItems,
					new String[] { analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd." },
					new String[] { "Gastos" });

			AnalyticData analyticData = new AnalyticData(
					analiseRes.getString("NOMEANALISE"),
					"Por " + analiseRes.getString("DETALHEANALISE"),
					"",
					id,
					analiseRes.getBigDecimal("SCORE"),
					analiseRes.getBigDecimal("SEQUENCIA"),
					chartData,
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

			return analyticData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// The connection and session are closed first, then the result set and statement; this
			// runs on every return path.
			DBUtils.closeConnections(jdbc, hnd);
			DBUtils.closeConnections(dadosRes, sql);

			jdbc = null;
			hnd = null;
		}
	}

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc, NativeSql sql) throws Exception {
		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
		// An empty employee list closes the JDBC session here and returns null, which makes
		// evaluate return null.
		if (codEmpsCodFuncs.size() == 0) {
			JdbcWrapper.closeSession(jdbc);

			jdbc = null;
			return null;
		}

		String referencia = JsonUtils.getString(requestBody, "REFERENCIA");

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("    BAS.REFERENCIA AS CHAVE,");
			sql.appendSql("    BAS.SALBRUTO AS VALOR,");
			sql.appendSql("    BAS.CODEMP,");
			sql.appendSql("    BAS.TIPFOLHA,");
			sql.appendSql("    BAS.REFERENCIA,");
			sql.appendSql("    BAS.CODFUNC");
			sql.appendSql(" FROM TFPBAS BAS");
			sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP");
			sql.appendSql(" WHERE ");
			// Keeps payroll types R, D, N and F for reference months from three months before
			// REFERENCIA through REFERENCIA, inclusive; for month M that is M-3, M-2, M-1 and M.
			sql.appendSql("    BAS.TIPFOLHA IN ('R','D','N','F') ");
			sql.appendSql("    AND BAS.REFERENCIA >= addmonths(:REFERENCIA,-3) AND BAS.REFERENCIA <= :REFERENCIA");
			// Employees in situation 0 or 8 are kept only for reference months on or before their
			// DTDEM or DTTRANSFERENCIA respectively. All other situations are always kept.
			sql.appendSql(" AND (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= BAS.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= BAS.REFERENCIA)))");
			sql.appendSql(" AND ( ");

			// Each company becomes one OR-joined group; when its CODFUNC list is empty the IN
			// clause is left out, so the group matches every employee of that company.
			for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
				String or = i != 0 ? " OR " : "";

				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();

				Integer codEmp = total.get(0).getAsInt();

				sql.appendSql(or + " (FUN.CODEMP = " + codEmp.toString());

				JsonArray codFuncs = total.get(1).getAsJsonArray();

				Collection<BigDecimal> codFuncsCollection = JsonUtils.getChildrenAsBigDecimalCollection(codFuncs, "CODFUNC");

				if (codFuncsCollection.size() > 0)
					sql.appendSql(" AND " + SQLUtils.buildINClauseByValues("FUN.CODFUNC", codFuncsCollection));

				sql.appendSql(")");
			}

			sql.appendSql(")");
			// Ordering by CHAVE is required because getChartItems only groups rows that are next
			// to each other.
			sql.appendSql(" ORDER BY CHAVE, VALOR");
			// Both :REFERENCIA occurrences in the window condition bind to the same value.
			sql.setNamedParameter("REFERENCIA", referencia);

			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

			return sql.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * For rows with keys A, A, B and values 100, 50, 30, this yields item A with value 150 and
	 * quantity 2, then item B with value 30 and quantity 1.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

		String chave = null;
		int quantidade = 0;
		BigDecimal sum = BigDecimal.ZERO;

		while (dadosRes.next()) {
			// The first row seeds the key, so it falls into the matching branch and starts the
			// first group.
			if (chave == null)
				chave = dadosRes.getString("CHAVE");

			if (dadosRes.getString("CHAVE").equals(chave)) {
				sum = sum.add(dadosRes.getBigDecimal("VALOR"));
				quantidade++;
			} else {
				JsonArray array = new JsonArray();

				JsonObject object = new JsonObject();
				object.addProperty("value", sum);

				array.add(object);

				// CHAVE must parse with the "yyyy-MM-dd HH:mm:ss" pattern. A ParseException
				// propagates to evaluate, which then returns null.
				java.util.Date parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chave);
				Timestamp dtRef = new java.sql.Timestamp(parsedDate.getTime());

				ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(dtRef), array, quantidade, "Reais", null);
				chartItems.add(chartItem);

				// The row that breaks the group starts the next one, so its value and a count of 1
				// are carried forward.
				chave = dadosRes.getString("CHAVE");
				sum = dadosRes.getBigDecimal("VALOR");
				quantidade = 1;
			}
		}

		// Flushes the last group after the loop, since the loop only emits a group when the key
		// changes.
		JsonArray array = new JsonArray();

		JsonObject object = new JsonObject();
		object.addProperty("value", sum);

		array.add(object);

		java.util.Date parsedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chave);
		Timestamp dtRef = new java.sql.Timestamp(parsedDate.getTime());

		ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(dtRef), array, quantidade, "Reais", null);
		chartItems.add(chartItem);

		return chartItems;
	}

}
