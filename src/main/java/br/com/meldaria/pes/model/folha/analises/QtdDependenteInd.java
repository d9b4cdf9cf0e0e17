/*
 * Counts the dependents of one employee, given by CODEMP and CODFUNC in the request, and returns
 * the count as a one-item chart. evaluate opens a session, getResultSet runs a COUNT filtered by
 * the analysis id, and getChartItems turns the count into a labelled item. The metadata row for
 * the id supplies the chart type, titles, score and sequence. Id 29 counts IRF dependents, 30
 * Salário Família, 32 pensionists, and any other id counts all dependents.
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

public class QtdDependenteInd {

	/* CONSTANTES */
	private static final BigDecimal QTD_DEPENDETE_IRF = BigDecimal.valueOf(29);
	private static final BigDecimal QTD_DEPENDETE_SALARIO_FAMILIA = BigDecimal.valueOf(30);
	private static final BigDecimal QTD_DEPENDETE_PENSIONISTA = BigDecimal.valueOf(32);

	/**
	 * Returns null when the count is zero or on any exception, which is printed and swallowed. The
	 * finally block closes both sessions on every path.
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

			int numDep = 0;
			
			// COUNT(*) always yields one row, so numDep is the employee's count, and zero
			// suppresses the analysis. A null ResultSet from getResultSet throws here and ends in
			// the catch, which returns null.
			if (dadosRes.next()) {

				numDep = dadosRes.getInt("QTDDEP");

				if (numDep == 0) {
					dadosRes.close();
					dadosRes = null;
					return null;
				}

			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

			chartItems = getChartItems(numDep);

			dadosRes.close();

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			String tipoGrafico = analiseRes.getString("CHARTTYPE");
			String detalheAnalise = analiseRes.getString("DETALHEANALISE");
			String nomeAnalise = analiseRes.getString("NOMEANALISE");
			BigDecimal score = analiseRes.getBigDecimal("SCORE");
			BigDecimal sequencia = analiseRes.getBigDecimal("SEQUENCIA");
			ChartData chartData = null;
			chartData = new ChartData(tipoGrafico, chartItems, new String[] { detalheAnalise, "Reais", "Qtd." },
				new String[] { "Média" });

			analiseRes.close();

			AnalyticData analiseDep = new AnalyticData(nomeAnalise, " do colaborador", "", id, score, sequencia,
				chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());

			return analiseDep;

		} catch (Exception err) {
			err.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}

		return null;
	}

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {

		try {

			// The codes are bound as named parameters instead of being written into the SQL text.
			String codFunc = requestBody.get("CODFUNC").getAsString();
			String codEmp = requestBody.get("CODEMP").getAsString();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT (*) AS QTDDEP FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			if (id.equals(QTD_DEPENDETE_IRF)) {
				sql.appendSql(" AND DEPENDIRF='S'");
			} else if (id.equals(QTD_DEPENDETE_SALARIO_FAMILIA)) {
				sql.appendSql(" AND SALFAM='S' ");
			} else if (id.equals(QTD_DEPENDETE_PENSIONISTA)) {
				sql.appendSql(" AND PENSIONISTA='S' ");
			}

			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			ResultSet resultQueryMedia = sql.executeQuery();

			return resultQueryMedia;

		} catch (Exception err) {
			err.printStackTrace();
		}

		return null;
	}

	private ArrayList<ChartItem> getChartItems(int qtdDep) {
		ArrayList<ChartItem> analyticItems;
		analyticItems = new ArrayList<ChartItem>();

		String qtdDependentes = "";
		String descricao = "";

		ArrayList<String> arrayList = new ArrayList<String>();

		try {
			// Example: 2 gives "2 pessoas" and 1 gives "1 pessoa". evaluate stops before a zero
			// count reaches here.
			if (qtdDep > 1) {
				qtdDependentes = String.valueOf(qtdDep) + " pessoas";
			} else {
				qtdDependentes = String.valueOf(qtdDep) + " pessoa";
			}

			arrayList.add(qtdDependentes);

			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value",arrayList.get(0));
			array.add(object);
			
			// The label is empty and the numeric value is arrayList.size(), which is always 1, so
			// the count travels only as the text in "value".
			ChartItem chartItem = new ChartItem(descricao, array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return analyticItems;
	}
}
