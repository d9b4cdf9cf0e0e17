/*
 * Reports the total provision balance of a single employee as a one-item chart. evaluate opens the
 * JapeSession and payroll JDBC session. getResultSet sums SALDO in TFPSAL for the request's
 * CODEMP, CODFUNC and a derived reference, and getChartItems wraps that sum in an item labelled
 * "Referência passada". The metadata from AnalyticUtils.getAnalise completes the result. A null or
 * zero total, or any exception, yields null, and the finally block closes both sessions.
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
 * RH - Proviosões Totais por colaborador
 */
public class ProvisaoTotalColaborador {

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

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			// SUM without GROUP BY returns one row even when nothing matches, with a NULL total,
			// so the null-or-zero check is what detects missing data.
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

			// There is a single series because getChartItems gives its only item exactly one
			// value.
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
	 * The company and employee codes are read as strings from CODEMP and CODFUNC and bound as
	 * named parameters, not concatenated.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		String codFunc = requestBody.get("CODFUNC").getAsString();
		String codEmp = requestBody.get("CODEMP").getAsString();
		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		// The query matches this date from TimeUtils.dataAdd(referencia, -1, 2), not REFERENCIA
		// itself.
		Timestamp refAnterior = TimeUtils.dataAdd(referencia, -1, 2);

		try {
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT SUM(SALDO) AS TOTAL_PROV FROM TFPSAL WHERE CODEMP = :CODEMP "
					+ "AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA ");

			// Id 42 restricts the sum to TIPPROVISAO 'D' and 43 to 'F'; other ids total every
			// type.
			if (id.equals(BigDecimal.valueOf(42))) {
				sql.appendSql(" AND TIPPROVISAO='D' ");
			}

			else if (id.equals(BigDecimal.valueOf(43))) {
				sql.appendSql(" AND TIPPROVISAO='F' ");
			}

			sql.setNamedParameter("REFERENCIA", refAnterior);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			return sql.executeQuery();

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Builds a list holding one chart item whose only value is qtdProv. If building it throws, the
	 * exception is printed and the empty list is returned.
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
