/*
 * For each of the three job roles that hold the most of the given employees, charts the
 * lowest-paid employee in that role. evaluate opens a session and calls getResultSet, which
 * returns those employees sorted by role and then salary. getChartItems opens a second session,
 * runs a count query to pick the three roles with the largest headcount, and takes the first row
 * of each of those roles from the sorted set. evaluate then adds the analysis metadata for id.
 * Items come out in CODCARGO order, at most three.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

public class MenorSalarioPorCargo {

	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = null;
			// null means an empty CODEMPCODFUNC list or a failed query.
			dadosRes = this.getResultSet(id, params, jdbc);

			if (dadosRes == null)
				return null;

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			// The returned list is not checked for size, so a chart with zero items can still be
			// returned.
			chartItems = this.getChartItems(id, dadosRes, params);
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			String[] eixos = { analiseRes.getString("DETALHEANALISE"), "Reais" };
			String[] series = { "Valor" };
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

	private ArrayList<ChartItem> getChartItems(BigDecimal id, ResultSet dadosRes, JsonObject requestBody) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		BigDecimal codCargo = null;
		String nomeCargo = null;
		String nomeFunc = null;
		// getChartItems opens its own JapeSession and JdbcWrapper, separate from the ones that
		// produced dadosRes, and its finally block closes them.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		ResultSet res = null;
		ArrayList<BigDecimal> listaCargos = new ArrayList<BigDecimal>();

		ChartItem chartItem;
		int count = 0;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// This uses the same [codEmp, [{"CODFUNC": n}, ...]] shape that getResultSet reads.
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT FUN.CODCARGO AS CODCARGO ");
			sql.appendSql(" ,COUNT(FUN.CODFUNC) AS QTD ");
			sql.appendSql(" FROM TFPFUN FUN ");
			sql.appendSql(" WHERE CODCARGO IS NOT NULL ");
			// The employee filter is appended twice. Each group closes its own parentheses, and
			// the final "))" closes both wrappers. With [[1,[{CODFUNC:10}]]] this gives "AND (
			// (CODEMP = 1 AND CODFUNC IN ( 10 )) AND ( (CODEMP = 1 AND CODFUNC IN ( 10 ))))".
			sql.appendSql(" AND (");

			for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
				String or = i == 0 ? "" : " OR ";
				String codFunc = "";

				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				Integer codEmp = total.get(0).getAsInt();
				sql.appendSql(or + " (CODEMP = " + codEmp.toString());

				JsonArray codFuncs = total.get(1).getAsJsonArray();
				for (int j = 0; j < codFuncs.size(); j++) {
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					if (j != codFuncs.size() - 1)
						codFunc += ", ";
				}

				sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
			}

			sql.appendSql(" AND (");
			for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
				String or = i == 0 ? "" : " OR ";
				String codFunc = "";

				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				Integer codEmp = total.get(0).getAsInt();
				sql.appendSql(or + " (CODEMP = " + codEmp.toString());

				JsonArray codFuncs = total.get(1).getAsJsonArray();
				for (int j = 0; j < codFuncs.size(); j++) {
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					if (j != codFuncs.size() - 1)
						codFunc += ", ";
				}

				sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
			}
			sql.appendSql("))");

			// Only this count query excludes SITUACAO 0 and 8. Sorting by QTD descending puts the
			// roles with the most employees first.
			sql.appendSql(" AND SITUACAO NOT IN (0,8) ");
			sql.appendSql(" GROUP BY CODCARGO ");
			sql.appendSql(" ORDER BY QTD DESC ");

			res = sql.executeQuery();

			// count is tested before next(), so no more than three rows are read. Fewer roles give
			// fewer entries, and the database decides the order among equal counts.
			while (count < 3 && res.next()) {
				count++;
				listaCargos.add(res.getBigDecimal("CODCARGO"));
			}

			res.close();

			// dadosRes is sorted by CODCARGO and then SALARIO, so the first row of each role
			// carries that role's lowest salary. codCargo remembers the current role, so later
			// rows of the same role are skipped.
			while (dadosRes.next()) {

				// Example: rows (role 5, 1500), (5, 2000), (7, 1800) with listaCargos [7] add only
				// "name - role 7" with value 1800. Role 5 is never in the list.
				if (codCargo == null || dadosRes.getBigDecimal("CODCARGO").compareTo(codCargo) != 0) {
					codCargo = dadosRes.getBigDecimal("CODCARGO");

					// Verifica se é uma das 3 maiores quantidades de pessoas em um cargo
					for (int i = 0; i < listaCargos.size(); i++) {
						if (listaCargos.get(i).compareTo(codCargo) == 0) {
							nomeCargo = dadosRes.getString("DESCRCARGO");
							nomeFunc = dadosRes.getString("NOMEFUNC");

							JsonArray array = new JsonArray();
							JsonObject object = new JsonObject();
							// The salary is read with getInt, so the chart value is an integer.
							object.addProperty("value", dadosRes.getInt("SALARIO"));
							array.add(object);

							chartItem = new ChartItem(nomeFunc + " - " + nomeCargo, array, 1, "Reais", null, null);
							analyticItems.add(chartItem);
						}
					}
				}

			}

		} catch (Exception e) {
			// An exception is printed and the items collected so far are still returned.
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}

		return analyticItems;
	}

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {

		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

		if (codEmpsCodFuncs.size() == 0) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}

		try {

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" FUN.CODFUNC ");
			sql.appendSql(" ,FUN.NOMEFUNC ");
			// The dialect check picks NVL or ISNULL. Both turn a null SALBASE into 0 so the sort
			// and getInt see a number.
			if (jdbc.isOracle()) {
				sql.appendSql(" ,NVL(SALBASE,0) AS SALARIO ");
			} else {
				sql.appendSql(" ,ISNULL(SALBASE,0) AS SALARIO ");
			}

			sql.appendSql(" ,FUN.CODCARGO ");
			sql.appendSql(" ,CAR.DESCRCARGO ");
			sql.appendSql(" FROM TFPFUN FUN ");
			sql.appendSql(" JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
			// The group list follows WHERE directly and is then repeated inside " AND ( ... )".
			// Each group closes its own parentheses.
			sql.appendSql(" WHERE ");

			for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
				String or = i == 0 ? "" : " OR ";
				String codFunc = "";

				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				Integer codEmp = total.get(0).getAsInt();
				sql.appendSql(or + " (CODEMP = " + codEmp.toString());

				JsonArray codFuncs = total.get(1).getAsJsonArray();
				for (int j = 0; j < codFuncs.size(); j++) {
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					if (j != codFuncs.size() - 1)
						codFunc += ", ";
				}

				sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
			}

			sql.appendSql(" AND (");
			for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
				String or = i == 0 ? "" : " OR ";
				String codFunc = "";

				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				Integer codEmp = total.get(0).getAsInt();
				sql.appendSql(or + " (CODEMP = " + codEmp.toString());

				JsonArray codFuncs = total.get(1).getAsJsonArray();
				for (int j = 0; j < codFuncs.size(); j++) {
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
					if (j != codFuncs.size() - 1)
						codFunc += ", ";
				}

				sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
			}
			sql.appendSql(")");

			// getChartItems relies on this role-then-salary order to find each role's minimum in
			// its first row.
			sql.appendSql(" ORDER BY FUN.CODCARGO, SALARIO");

			return sql.executeQuery();
		} catch (Exception e) {
			// On failure the method prints the error and falls through to return null.
			e.printStackTrace();
		}
		return null;
	}
}
