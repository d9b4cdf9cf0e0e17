/*
 * Builds average-salary charts from a payroll's base rows: analysis 3 splits the company's
 * employees by sex, and analysis 1 gives one bar for the company. evaluate opens the sessions,
 * getResultSet runs the query for the id, and getChartItems averages each run of equal CHAVE
 * values. The stored analysis record supplies titles, axes, score and sequence. The field
 * temMasculinoEFeminino carries state from getChartItems back to evaluate, so getChartItems must
 * run before the chart type is chosen, and evaluate clears the field afterwards.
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
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class MediaSalario {

	/**
	 * Set by getChartItems when analysis 3 finds a second sex group; evaluate reads it to pick the
	 * chart type and then clears it.
	 */
	boolean temMasculinoEFeminino = false;

	/**
	 * Returns null when the query has no rows or any step throws; the finally block closes both
	 * sessions on every exit.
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

			// Empty results are rejected here because getChartItems always emits a final item from
			// its last group.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(id, dadosRes);

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			String eixos[] = { analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd." };
			String series[] = { "Média" };

			ChartData chartData = null;
			
			// With only one sex group in analysis 3, the chart type is left null instead of the
			// stored CHARTTYPE. For example, a department with only women yields one item,
			// Feminino, and no type.
			if (!temMasculinoEFeminino && id.equals(BigDecimal.valueOf(3))) {
				chartData = new ChartData(null, chartItems, eixos, series);
			} else {
				chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
			}
			
			// Cleared so that a later call on the same instance does not inherit this result's
			// flag.
			temMasculinoEFeminino = false;
			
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
	 * Returns the rows for analysis 3 or 1. It returns null for other ids, a missing company or
	 * reference, or a query error.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {

		if (id.equals(BigDecimal.valueOf(3))) {
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			
			BigDecimal codDpto = null;
			if (requestBody.has("CODDEP") && (requestBody.get("CODDEP") != null) && !requestBody.get("CODDEP").isJsonNull()) {
				codDpto = requestBody.get("CODDEP").getAsBigDecimal();
			}
			
			if (codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT  ");
				// Any SEXO other than 'F', null included, counts as Masculino, so there are at
				// most two keys.
				sql.appendSql("  	(CASE WHEN FUN.SEXO = 'F' THEN 'Feminino' ELSE 'Masculino' END) AS CHAVE, ");
				sql.appendSql("     BAS.SALBASE AS VALOR, ");
				sql.appendSql(" 	BAS.CODEMP, ");
				sql.appendSql("     BAS.TIPFOLHA, ");
				sql.appendSql("     BAS.REFERENCIA, ");
				sql.appendSql("     BAS.CODFUNC ");
				sql.appendSql(" FROM TFPBAS BAS ");
				sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
				sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
				// Optional department filter, added together with its parameter only when CODDEP
				// is present and not JSON null.
				if (codDpto != null) {
					sql.appendSql(" AND FUN.CODDEP = :CODDEP");
				}
				// Sorting by CHAVE puts the Feminino rows before the Masculino rows, so
				// getChartItems sees each group contiguously.
				sql.appendSql(" ORDER BY CHAVE, VALOR ");
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				if (codDpto != null) {
					sql.setNamedParameter("CODDEP", codDpto);
				}
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		// Analysis 1 keys every row by the trade name of the one filtered company. The rows
		// therefore form a single group, and no ORDER BY is needed.
		if (id.equals(BigDecimal.valueOf(1))) {
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();

			if (codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT  ");
				sql.appendSql("  	EMP.NOMEFANTASIA AS CHAVE, ");
				sql.appendSql("     BAS.SALBASE AS VALOR, ");
				sql.appendSql(" 	BAS.CODEMP, ");
				sql.appendSql("     BAS.TIPFOLHA, ");
				sql.appendSql("     BAS.REFERENCIA, ");
				sql.appendSql("     BAS.CODFUNC    ");
				sql.appendSql(" FROM TFPBAS BAS ");
				sql.appendSql(" INNER JOIN TSIEMP EMP ON EMP.CODEMP = BAS.CODEMP  ");
				sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		return null;
	}

	/**
	 * Uses single-pass grouping: consecutive rows with equal CHAVE are averaged, rounded to two
	 * decimals half-up, and counted. For analysis 3, Feminino 2000 and 2400 with Masculino 3000
	 * give Feminino 2200.00 (2) and Masculino 3000.00 (1), and set the flag.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal id, ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		String chave = null;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();

		try {
			while (dadosRes.next()) {
				if (chave == null) {
					chave = dadosRes.getString("CHAVE");
				}
				if (dadosRes.getString("CHAVE").equals(chave)) {
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				} else {
					// In analysis 3, a key change means both sexes are present.
					if (id.equals(BigDecimal.valueOf(3))) {
						this.temMasculinoEFeminino = true;
					}
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));
					array.add(object);
					ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null);
					analyticItems.add(chartItem);
					// The row that changed the key opens the next group.
					chave = dadosRes.getString("CHAVE");
					arrayList.clear();
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				}
			}
			// Flushes the group still open when the rows run out.
			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value", BibliotecaAnalytics.getMedia(arrayList).setScale(2, RoundingMode.HALF_UP));
			array.add(object);
			ChartItem chartItem = new ChartItem(chave, array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return analyticItems;

	}

}
