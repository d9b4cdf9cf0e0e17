/*
 * Builds a chart of accrued provisions per ledger account for a team of employees grouped by
 * company, from the balances stored in TFPSAL. evaluate opens a JapeSession and a payroll JDBC
 * session. getResultSet builds and runs a grouped query, and getChartItems turns its rows into
 * chart items. Those items are wrapped with the analysis metadata from AnalyticUtils.getAnalise.
 * No rows, no items or any exception returns null, and the finally block closes both sessions on
 * every exit.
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
import java.util.ArrayList;

/*
 * Contabilidade - Proviosões por conta contábil - liderados
 */
public class ProvisaoPorContaLiderados {

	/**
	 * Returns null when getResultSet returns null, when no account has balances or when any step
	 * throws. Otherwise the getAnalise row for this id supplies the chart type, axis title, name,
	 * score and sequence.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);

			if (dadosRes == null) {
				return null;
			}

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();;
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(dadosRes);

			if (chartItems.isEmpty()) {
				dadosRes.close();;
				dadosRes = null;
				return null;
			}

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			String[] eixos = { analiseRes.getString("DETALHEANALISE"), "Reais" };
			// This order must match the order in which getChartItems adds CREDITO, DEBITO and
			// SALDO to each item.
			String[] series = {"Provisão", "Baixa", "Saldo Atual"};
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

			return new AnalyticData(analiseRes.getString("NOMEANALISE"),
					"Por " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"),
					analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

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
	 * Sums credit, debit and balance per ledger account for the employees in CODEMPCODFUNC.
	 * Returns null when that array is empty or when building or running the query throws.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {

		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

		// With no employee groups the OR block below would be empty, so it returns before any SQL
		// is built, and evaluate then returns null.
		if (codEmpsCodFuncs.size() == 0) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}

		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		// The query is bound to this date from TimeUtils.dataAdd, not to REFERENCIA itself.
		Timestamp refAnterior = TimeUtils.dataAdd(referencia, -1, 2);

		try {
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("SAL.CODCTACTB, ");
			sql.appendSql("PLA.DESCRCTA, ");
			sql.appendSql("SUM(SAL.CREDITO) AS CREDITO, ");
			sql.appendSql("SUM(SAL.DEBITO) AS DEBITO, ");
			sql.appendSql("SUM(SAL.SALDO) AS SALDO ");

			sql.appendSql("FROM TFPSAL SAL ");
			sql.appendSql("INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = SAL.CODCTACTB ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = SAL.CODEMP " + "AND FUN.CODFUNC = SAL.CODFUNC ");

			sql.appendSql("WHERE SAL.REFERENCIA = :REFERENCIA ");

			// Id 44 keeps only TIPPROVISAO 'F' and 45 only 'D'; any other id sums every provision
			// type.
			if (id.equals(BigDecimal.valueOf(44))) {
				sql.appendSql(" AND TIPPROVISAO='F' ");
			}

			else if (id.equals(BigDecimal.valueOf(45))) {
				sql.appendSql(" AND TIPPROVISAO='D' ");
			}

			sql.appendSql("AND ( ");

			// Each entry is a pair [codEmp, [{"CODFUNC": n}, ...]]. For
			// [[1,[{"CODFUNC":10},{"CODFUNC":20}]],[2,[{"CODFUNC":5}]]] the block becomes
			// (SAL.CODEMP = 1 AND SAL.CODFUNC IN ( 10, 20 )) OR (SAL.CODEMP = 2 AND SAL.CODFUNC IN
			// ( 5 )).
			for (int i = 0; i < codEmpsCodFuncs.size(); i++) {

				String or = "";
				if (i != 0) {
					or = " OR ";
				}

				String codFunc = "";
				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				Integer codEmp = total.get(0).getAsInt();

				sql.appendSql(or + " (SAL.CODEMP = " + codEmp.toString());

				JsonArray codFuncs = total.get(1).getAsJsonArray();
				for (int j = 0; j < codFuncs.size(); j++) {
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					// only numeric values are concatenated into the SQL
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					if (j != codFuncs.size() - 1) {
						codFunc += ", ";
					}

				}
				sql.appendSql(" AND SAL.CODFUNC IN ( " + codFunc + " ))");
			}

			sql.appendSql(" )");

			// An employee counts if SITUACAO is neither 0 nor 8. One at 0 counts only with DTDEM
			// on or after the balance reference, and one at 8 only with DTTRANSFERENCIA on or
			// after it.
			sql.appendSql(" AND (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= SAL.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= SAL.REFERENCIA)))");

			sql.appendSql("GROUP BY SAL.CODCTACTB, PLA.DESCRCTA");

			sql.setNamedParameter("REFERENCIA", refAnterior);
			return sql.executeQuery();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Each grouped row becomes one item labelled with the account description, holding CREDITO,
	 * DEBITO and SALDO as three values in that order. The cursor is left after the last row.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		JsonArray array;
		JsonObject object;

		while (dadosRes.next()) {
			array = new JsonArray();
			object = new JsonObject();
			object.addProperty("value", dadosRes.getBigDecimal("CREDITO"));
			array.add(object);
			object = new JsonObject();
			object.addProperty("value", dadosRes.getBigDecimal("DEBITO"));
			array.add(object);
			object = new JsonObject();
			object.addProperty("value", dadosRes.getBigDecimal("SALDO"));
			array.add(object);
			ChartItem chartItem = new ChartItem(dadosRes.getString("DESCRCTA"), array, 1, "Reais", null);
			chartItems.add(chartItem);
		}

		return chartItems;
	}

}
