/*
 * Finds the department with the lowest average base salary for one company, payroll type and
 * reference, optionally limited to one department. getResultSet returns one row per employee,
 * ordered by department description and value. getChartItems walks those rows as consecutive
 * groups and averages each group, keeping the lowest rounded mean. evaluate wraps that single item
 * with the analysis metadata for id. When only one department appears, the result is null.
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

public class MinMediaSalario {

	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = null;
			// getResultSet returns null for an empty CODEMP or a failed query. isBeforeFirst on
			// null then throws, and the catch below returns null.
			dadosRes = this.getResultSet(id, params, jdbc);

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);

			// getChartItems returns null when every row belongs to one department, so no
			// comparison is shown.
			if (chartItems == null)
				return null;

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			String[] eixos = { analiseRes.getString("DETALHEANALISE"), "Reais" };
			String[] series = { "Média" };
			ChartData chartData = null;
			chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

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

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {

		// CODEMP and TIPFOLHA are read as strings and REFERENCIA through JsonUtils.getTimestamp.
		// CODDEP is optional, and an absent or JSON-null value means all departments.
		String codEmp = requestBody.get("CODEMP").getAsString();
		Timestamp referencia = JsonUtils.getTimestamp(requestBody,"REFERENCIA");
		String tipFolha = requestBody.get("TIPFOLHA").getAsString();
		BigDecimal codDepto = null;
		if (requestBody.has("CODDEP") && !requestBody.get("CODDEP").isJsonNull()) {
			codDepto = requestBody.get("CODDEP").getAsBigDecimal();
		}

		if (codEmp == null || codEmp.isEmpty()) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}

		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("     DEP.DESCRDEP AS CHAVE, ");
			sql.appendSql("     BAS.SALBASE AS VALOR, ");
			sql.appendSql("     BAS.CODEMP, ");
			sql.appendSql("     BAS.TIPFOLHA, ");
			sql.appendSql("     BAS.REFERENCIA, ");
			sql.appendSql("     BAS.CODFUNC ");
			sql.appendSql(" FROM TFPBAS BAS ");
			sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
			sql.appendSql(" INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");

			// The optional CODDEP clause and its binding below both depend on codDepto != null and
			// must change together.
			sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
			if (codDepto != null) {
				sql.appendSql(" AND FUN.CODDEP = :CODDEP");
			}

			// Sorting by CHAVE keeps each department's rows contiguous, which the grouping in
			// getChartItems depends on.
			sql.appendSql(" ORDER BY CHAVE, VALOR ");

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

	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {

		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		ChartItem chartItem;
		String chave = null;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		BigDecimal media;
		// The search starts from a ceiling of 100000. A department is chosen only if its rounded
		// mean is strictly below the current minimum, and if none is, menorKey stays "".
		BigDecimal menorMedia = BigDecimal.valueOf(100000);
		String menorKey = "";
		boolean temVariosDepartamentos = false;

		try {
			while (dadosRes.next()) {
				if (chave == null)
					chave = dadosRes.getString("CHAVE");

				// Rows with the same CHAVE as the previous one join the current group, and a new
				// CHAVE closes it.
				if (dadosRes.getString("CHAVE").equals(chave)) {
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				} else {
					temVariosDepartamentos = true;
					media = BibliotecaAnalytics.getMedia(arrayList);
					media = media.setScale(2, RoundingMode.HALF_UP);

					// The strict less-than keeps the earlier department in CHAVE order when two
					// means are equal.
					if (media.compareTo(menorMedia) == -1) {
						menorKey = chave;
						menorMedia = media;
					}

					chave = dadosRes.getString("CHAVE");
					arrayList.clear();
					arrayList.add(dadosRes.getBigDecimal("VALOR"));
				}
			}

			// Set ultima key
			media = BibliotecaAnalytics.getMedia(arrayList);
			media = media.setScale(2, RoundingMode.HALF_UP);

			// The loop never closes the last group. Example: rows A 1000, A 2000, B 1200 make A
			// the minimum at 1500.00, then B at 1200.00 replaces it here.
			if (media.compareTo(menorMedia) == -1) {
				menorKey = chave;
				menorMedia = media;
			}

			// The flag is set only when a second CHAVE is seen, so a single department returns
			// null.
			if (temVariosDepartamentos == false) {
				dadosRes.close();
				return null;
			}

			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value", menorMedia);
			array.add(object);

			// arrayList.size() here is the row count of the last group read.
			chartItem = new ChartItem(menorKey, array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);

		} catch (Exception e) {
			// The error is printed and the list gathered so far, empty at this point, is returned.
			e.printStackTrace();
		}
		return analyticItems;
	}
}
