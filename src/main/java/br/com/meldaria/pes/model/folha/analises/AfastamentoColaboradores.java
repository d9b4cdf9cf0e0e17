/*
 * Counts TFPFUN employees in each of the SITUACAO codes 2 to 6 and turns every nonzero count into
 * a chart item for analysis 68 or 69. evaluate opens a Jape session and a payroll JDBC session,
 * then calls getResultSet. getResultSet picks a query by the analysis id: id 68 filters by
 * explicit company/employee pairs, and id 69 filters by one company plus an optional department.
 * getChartItems reads the single aggregated row, and the row from AnalyticUtils.getAnalise
 * supplies the title, chart type, score and sequence. Missing input, an unsupported id, zero
 * counts or any exception all end in null, and the finally block closes both sessions.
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

public class AfastamentoColaboradores {

	/**
	 * Returns null rather than throwing; exceptions from getResultSet that escape its own try
	 * blocks, such as a missing CODEMPCODFUNC or CODEMP key, are caught below.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = this.getResultSet(id, requestBody, jdbc);
			// Null here means an unsupported id, an empty filter or a failed query.
			if (dadosRes == null) {
				return null;
			}

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);
			// Empty when all five sums are zero. JDBC getInt returns 0 for SQL NULL, so a filter
			// that matches no employee also lands here.
			if (chartItems.isEmpty()) {
				return null;
			}

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// Positions on the metadata row for this id before any column is read.
			analiseRes.next();

			// One series labelled "Quantidade" with the unit "pessoa(s)", one value per situation
			// item.
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, new String[] { "", "" },
					new String[] { "Quantidade" }, new String[] { "pessoa(s)" });

			return new AnalyticData(analiseRes.getString("NOMEANALISE"),
					"por " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"),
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
	 * Reads only the first row and checks the five count columns in a fixed order (SITUACAO 2, 3,
	 * 4, 5, 6). Each positive count becomes an item whose value array holds one {"value": n}
	 * object, and whose aux JSON carries the matching SITUACAO code. Example: counts 0, 1, 0, 3, 0
	 * give two items, "Afastada por Acidente de Trabalho" with 1 and SITUACAO 3, then "Afastada
	 * por Licença Gestante" with 3 and SITUACAO 5.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		JsonObject aux = null;
		String chave = null;
		try {
			if (dadosRes.next()) {
				if (dadosRes.getInt("QTD_AFAST_SEM_REMUN") > 0) {
					chave = "Afastada sem Remuneração";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("QTD_AFAST_SEM_REMUN"));
					array.add(object);
					aux = new JsonObject();
					aux.addProperty("SITUACAO", 2);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_AFAST_SEM_REMUN"), "Reais",
							null, aux);
					chartItems.add(chartItem);
				}

				if (dadosRes.getInt("QTD_AFAST_ACID_TRAB") > 0) {
					chave = "Afastada por Acidente de Trabalho";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("QTD_AFAST_ACID_TRAB"));
					array.add(object);
					aux = new JsonObject();
					aux.addProperty("SITUACAO", 3);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_AFAST_ACID_TRAB"), "Reais",
							null, aux);
					chartItems.add(chartItem);
				}

				if (dadosRes.getInt("QTD_AFAST_SERV_MIL") > 0) {
					chave = "Afastada para Serviço Militar";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("QTD_AFAST_SERV_MIL"));
					array.add(object);
					aux = new JsonObject();
					aux.addProperty("SITUACAO", 4);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_AFAST_SERV_MIL"), "Reais",
							null, aux);
					chartItems.add(chartItem);
				}

				if (dadosRes.getInt("QTD_AFAST_LIC_GEST") > 0) {
					chave = "Afastada por Licença Gestante";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("QTD_AFAST_LIC_GEST"));
					array.add(object);
					aux = new JsonObject();
					aux.addProperty("SITUACAO", 5);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_AFAST_LIC_GEST"), "Reais",
							null, aux);
					chartItems.add(chartItem);
				}

				if (dadosRes.getInt("QTD_AFAST_DOENCA") > 0) {
					chave = "Afastada por Doença";
					JsonArray array = new JsonArray();
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("QTD_AFAST_DOENCA"));
					array.add(object);
					aux = new JsonObject();
					aux.addProperty("SITUACAO", 6);
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_AFAST_DOENCA"), "Reais",
							null, aux);
					chartItems.add(chartItem);
				}
			}
		} catch (Exception e) {
			// The exception is printed, and whatever items were built before it are still
			// returned.
			e.printStackTrace();
		}
		return chartItems;
	}

	/**
	 * Only ids 68 and 69 build a query; the returned ResultSet is left open for the caller to
	 * read.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		if (id.equals(BigDecimal.valueOf(68))) {
			// Filtro por códigos de funcionários
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			// An empty pair list yields null, which makes evaluate return null before it reads any
			// metadata.
			if (codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			// Montar a query
			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql(
						"    SUM(CASE WHEN SITUACAO = 2 THEN 1 ELSE 0 END) AS QTD_AFAST_SEM_REMUN"); // Afastamento
																											// sem
																											// Remuneração
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 3 THEN 1 ELSE 0 END) AS QTD_AFAST_ACID_TRAB"); // Acidente
																											// de
																											// trabalho/ocorrência
																											// de
																											// acidente
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 4 THEN 1 ELSE 0 END) AS QTD_AFAST_SERV_MIL"); // Convocação
																											// para
																											// o
																											// serviço
																											// militar
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 5 THEN 1 ELSE 0 END) AS QTD_AFAST_LIC_GEST"); // Com
																											// licença
																											// da
																											// gestante
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 6 THEN 1 ELSE 0 END) AS QTD_AFAST_DOENCA"); // Doença
				sql.appendSql(" FROM ");
				sql.appendSql("   TFPFUN");
				sql.appendSql(" WHERE ( ");

				// Expects each element as [codEmp, [{"CODFUNC": n}, ...]] and ORs one clause per
				// company. Example: [[1,[{"CODFUNC":10},{"CODFUNC":12}]],[2,[{"CODFUNC":5}]]]
				// appends " (CODEMP = 1 AND CODFUNC IN ( 10, 12 )) OR  (CODEMP = 2 AND CODFUNC IN
				// ( 5 ))".
				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					String or = (i == 0 ? "" : " OR ");
					String codFunc = "";

					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					// Read as an integer, so only a number is concatenated into the SQL.
					Integer codEmp = total.get(0).getAsInt();

					sql.appendSql(or + " (CODEMP = " + codEmp.toString());

					JsonArray codFuncs = total.get(1).getAsJsonArray();
					for (int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						// Valor numérico para não injetar texto livre na SQL
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();

						// Joins codes with ", " and no trailing comma, so {10, 12} becomes "10,
						// 12".
						if (j != (codFuncs.size() - 1)) { // Não é o último
							codFunc += ", ";
						}
					}

					sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
				}

				// Closes the OR group opened after WHERE. Without it, AND binds tighter than OR
				// and the SITUACAO filter would apply to the last pair only.
				sql.appendSql(" )");
				// Excludes codes 0 and 8. The sums count only codes 2 to 6, so other codes in the
				// result add nothing.
				sql.appendSql(" AND SITUACAO NOT IN (0,8) ");

				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if (id.equals(BigDecimal.valueOf(69))) {
			// Filtro por empresa e departamento (se houver)
			String codEmp = requestBody.get("CODEMP").getAsString();

			// An empty code stops the query. Department is optional and is read only after this
			// check.
			if (codEmp == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try {
				BigDecimal codDepto = null;
				// A JSON null for CODDEP is treated as no department chosen, so the query is not
				// filtered by department.
				if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null
						&& !requestBody.get("CODDEP").isJsonNull()) {
					codDepto = requestBody.get("CODDEP").getAsBigDecimal();
				}

				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT  ");
				sql.appendSql("    SUM(CASE WHEN SITUACAO = 2 THEN 1 ELSE 0 END) AS QTD_AFAST_SEM_REMUN"); // Afastamento
																											// sem
																											// Remuneração
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 3 THEN 1 ELSE 0 END) AS QTD_AFAST_ACID_TRAB"); // Acidente
																											// de
																											// trabalho/ocorrência
																											// de
																											// acidente
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 4 THEN 1 ELSE 0 END) AS QTD_AFAST_SERV_MIL"); // Convocação
																											// para
																											// o
																											// serviço
																											// militar
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 5 THEN 1 ELSE 0 END) AS QTD_AFAST_LIC_GEST");
				sql.appendSql("   ,SUM(CASE WHEN SITUACAO = 6 THEN 1 ELSE 0 END) AS QTD_AFAST_DOENCA");
				sql.appendSql(" FROM  ");
				// Unlike id 68, this branch lists the counted situations positively, so rows
				// outside 2 to 6 are never read.
				sql.appendSql("    TFPFUN WHERE CODEMP = :CODEMP AND SITUACAO IN (2,3,4,5,6)");
				if (codDepto != null) {
					sql.appendSql(" AND CODDEP = :CODDEP");
				}

				// Values are bound as named parameters rather than concatenated into the SQL.
				sql.setNamedParameter("CODEMP", codEmp);
				if (codDepto != null) {
					sql.setNamedParameter("CODDEP", codDepto);
				}

				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		// Any other id returns null.
		return null;
	}
}
