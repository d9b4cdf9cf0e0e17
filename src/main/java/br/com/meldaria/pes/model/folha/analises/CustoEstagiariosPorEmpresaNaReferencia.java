/*
 * Computes the total gross salary (SALBRUTO) and the headcount of TFPFUN employees with VINCULO 02
 * for one company, payroll reference and payroll type, optionally limited to one department. The
 * result is returned as a one-item chart. evaluate opens the sessions and calls getResultSet,
 * which joins TFPFUN to TFPBAS with bound parameters. getChartItems turns the single aggregated
 * row into one item labelled by headcount, and the row from AnalyticUtils.getAnalise fills the
 * title, chart type, score and sequence. Missing input, a zero headcount or an exception ends in
 * null, and the finally block closes both sessions.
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
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class CustoEstagiariosPorEmpresaNaReferencia {

	/**
	 * requestBody must carry CODEMP, REFERENCIA and TIPFOLHA; CODDEP is optional.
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
			// getChartItems returns null for no row or zero headcount, and an empty list when it
			// fails before adding the item.
			if (chartItems == null || chartItems.isEmpty()) {
				return null;
			}

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			// Axis labels are the analysis detail, "Reais" and "Qtd.", with one series named
			// "Média".
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems,
					new String[] { analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd." }, new String[] { "Média" });

			return new AnalyticData(analiseRes.getString("NOMEANALISE"),
					"da " + analiseRes.getString("DETALHEANALISE") + " nesta Referência", "", id,
					analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData,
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
	 * Builds at most one item. Example: QTD_FUNCIONARIOS 3 and TOTAL_VALOR 4500.00 give the label
	 * "3 pessoas" and the value array [{"value": 4500.00}]. A count of 1 gives "1 pessoa".
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();

		String descrPessoa = "";
		int qtdFunc = 0;
		ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
		ChartItem chartItem = null;

		try {
			if (dadosRes.next()) {
				qtdFunc = dadosRes.getInt("QTD_FUNCIONARIOS");
				// COUNT(*) is 0 when nothing matches (SUM is then NULL), so no item is built and
				// null is returned.
				if (qtdFunc == 0) {
					dadosRes.close();
					return null;
				}
				if (qtdFunc > 1) {
					descrPessoa = String.valueOf(qtdFunc) + " pessoas";
				} else {
					descrPessoa = String.valueOf(qtdFunc) + " pessoa";
				}

				arrayList.add(dadosRes.getBigDecimal("TOTAL_VALOR"));

				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", arrayList.get(0));
				array.add(object);

				// arrayList holds only the one total at this point, so the count argument is 1.
				chartItem = new ChartItem(descrPessoa, array, arrayList.size(), "Reais", null);
				analyticItems.add(chartItem);

				return analyticItems;
			}
			// No row at all: the set is closed and the method falls through to null.
			dadosRes.close();
		} catch (Exception e) {
			e.printStackTrace();
			return analyticItems;
		}

		return null;
	}

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		// A missing CODEMP or TIPFOLHA key throws here, outside the local try, and evaluate's
		// catch turns it into null.
		String codEmp = requestBody.get("CODEMP").getAsString();
		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		String tipFolha = requestBody.get("TIPFOLHA").getAsString();

		// Only CODEMP and REFERENCIA are checked; TIPFOLHA is bound as read.
		if (codEmp == null || referencia == null || codEmp.isEmpty()) {
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}

		try {
			BigDecimal codDepto = null;
			// A JSON null CODDEP counts as no department, so no CODDEP clause is added.
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}

			// Consulta do salário bruto total dos estagiários na referência
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   SUM(SALBRUTO) AS TOTAL_VALOR ");
			sql.appendSql("   ,COUNT(*)     AS QTD_FUNCIONARIOS ");
			sql.appendSql(" FROM ");
			sql.appendSql("   TFPFUN FUN ");
			sql.appendSql(
					"   INNER JOIN TFPBAS BAS ON FUN.CODEMP = BAS.CODEMP AND FUN.CODFUNC = BAS.CODFUNC ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   FUN.VINCULO = 02");
			sql.appendSql("   AND BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("   AND BAS.TIPFOLHA = :TIPFOLHA ");
			// The company filter is on the TFPBAS side of the join, while the department filter is
			// on TFPFUN.
			sql.appendSql("   AND BAS.CODEMP = :CODEMP ");
			if (codDepto != null) {
				sql.appendSql(" AND FUN.CODDEP = :CODDEP");
			}

			// The reference is bound as a Timestamp and matched by equality against
			// BAS.REFERENCIA.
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
}
