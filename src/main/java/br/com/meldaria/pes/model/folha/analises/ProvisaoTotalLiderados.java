/*
 * Reports the summed provision balance of a team of employees, grouped by company, as a one-item
 * chart. evaluate opens the JapeSession and payroll JDBC session. getResultSet sums SALDO over
 * TFPSAL joined to TFPFUN for the listed employees and a derived reference, and getChartItems
 * wraps the total. AnalyticUtils.getAnalise supplies the name, chart type, score and sequence. An
 * empty employee list, a null or zero total or any exception returns null, and the finally block
 * closes both sessions on every exit.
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
 * RH - Proviosões Totais da Equipe
 */
public class ProvisaoTotalLiderados {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal totalProvisionado = BigDecimal.ZERO;


			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);

			// getResultSet returns null for an empty CODEMPCODFUNC array or a failed query, so
			// there is nothing to read.
			if (dadosRes == null) {
				return null;
			}

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();;
				dadosRes = null;
				return null;
			}

			// The aggregate query yields one row even with no matches, with TOTAL_PROV then NULL,
			// so this check rather than isBeforeFirst is what finds an empty team.
			if (dadosRes.next()) {
				totalProvisionado = dadosRes.getBigDecimal("TOTAL_PROV");
				if (totalProvisionado == null || totalProvisionado.compareTo(BigDecimal.ZERO) == 0) {
					dadosRes.close();
					dadosRes = null;
					return null;
				}
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(totalProvisionado);

			dadosRes.close();

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			String tipoGrafico = analiseRes.getString("CHARTTYPE");
			String detalheAnalise = analiseRes.getString("DETALHEANALISE");
			String nomeAnalise =  analiseRes.getString("NOMEANALISE");
			BigDecimal score = analiseRes.getBigDecimal("SCORE");
			BigDecimal sequencia = analiseRes.getBigDecimal("SEQUENCIA");

			String[] eixos = { detalheAnalise, "Reais" , "Qtd."};
			String[] series = { "Média" };
			ChartData chartData = new ChartData(tipoGrafico, chartItems, eixos, series);

			analiseRes.close();

			return new AnalyticData(nomeAnalise, " de " + detalheAnalise, "", id, score, sequencia, chartData,
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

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
	 * Only employees kept by the SITUACAO filter count. That is SITUACAO other than 0 and 8, or 0
	 * with DTDEM on or after the balance reference, or 8 with DTTRANSFERENCIA on or after it.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {

		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

		if (codEmpsCodFuncs.size() == 0) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}

		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		// REFERENCIA is bound to this derived date rather than to the requested one.
		Timestamp refAnterior = TimeUtils.dataAdd(referencia, -1, 2);

		try {
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql("    SUM(SAL.SALDO) AS TOTAL_PROV ");
			sql.appendSql(" FROM ");
			sql.appendSql("    TFPSAL SAL INNER JOIN TFPFUN FUN ON FUN.CODEMP = SAL.CODEMP "
					+ "AND FUN.CODFUNC = SAL.CODFUNC");
			sql.appendSql(" WHERE ");
			sql.appendSql(
					" (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= SAL.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= SAL.REFERENCIA)))");
			sql.appendSql(" AND SAL.REFERENCIA = :REFERENCIA ");

			// Id 40 limits the sum to TIPPROVISAO 'D' and 41 to 'F'; other ids add no type filter.
			if (id.equals(BigDecimal.valueOf(40))) {
				sql.appendSql(" AND SAL.TIPPROVISAO='D' ");
			}

			else if (id.equals(BigDecimal.valueOf(41))) {
				sql.appendSql(" AND SAL.TIPPROVISAO='F' ");
			}

			sql.appendSql("    AND ( ");

			// Each entry [codEmp, [{"CODFUNC": n}, ...]] becomes one OR'd term. For
			// [[1,[{"CODFUNC":10},{"CODFUNC":20}]]] the block reads ( (SAL.CODEMP = 1 AND
			// SAL.CODFUNC IN ( 10, 20 )) ).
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

			sql.setNamedParameter("REFERENCIA", refAnterior);

			return sql.executeQuery();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns a list with one item labelled "Referência passada" carrying qtdProv as its only
	 * value, or an empty list if building it throws.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal qtdProv) {

		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		try {
			ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();

			arrayList.add(qtdProv);

			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value", arrayList.get(0));
			array.add(object);
			ChartItem chartItem = new ChartItem("Referência passada", array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return analyticItems;
	}

}
