/*
 * Lists, for one employee and reference month, each payroll event with a nonzero amount whose
 * event has INFCOMPLRAIS2 equal to 1, as one chart item per row. `evaluate` opens the session and
 * gets the rows from `getResultSet`. It checks for emptiness without moving the cursor, then lets
 * `getChartItems` walk the rows. `AnalyticUtils.getAnalise` provides the chart type, titles, score
 * and sequence. The result is null when there are no rows or when an exception occurs.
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

public class HorasExtrasPorEventoInd {
	
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = this.getResultSet(id, params, jdbc);

			// `isBeforeFirst` is false for an empty result and does not advance the cursor, so the
			// `next()` loop in `getChartItems` still starts at the first row.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			// The list created above is replaced by the one `getChartItems` builds.
			chartItems = this.getChartItems(id, dadosRes);

			// Se veio resultado, preenche o restante das propriedades da Analise pra montar JSON final
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			// There are three axis names but only the single "Valor" series.
			String eixos[] = new String[] {"Eventos", "Reais", "Qtd."};
			String series[] = new String[] {"Valor"};
			ChartData chartData = null;
			
			chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
			
			// The subtitle reads "do " plus the analysis detail plus " na Referência Atual".
			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "do " + analiseRes.getString("DETALHEANALISE") + " na Refer\u00eancia Atual", 
					"", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, 
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
		
		return null;
	}


	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		// CODFUNC, CODEMP and REFERENCIA are read from the request, and the codes are bound as
		// strings.
		String codFunc = requestBody.get("CODFUNC").getAsString();
		String codEmp = requestBody.get("CODEMP").getAsString();
		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		
		try {
			NativeSql sql = new NativeSql(jdbc);

			// selecionar somente os eventos (com valores diferentes de ZERO) para o periodo
			sql.appendSql(" SELECT ");
				sql.appendSql("  EVE.DESCREVENTO AS CHAVE,");
				sql.appendSql("  FOL.VLREVENTO AS VALOR,");
				sql.appendSql("  FOL.UNIDADE,");				
				sql.appendSql("  FOL.CODFUNC,");
				sql.appendSql("  FOL.CODEMP,");
				sql.appendSql("  FOL.REFERENCIA,");
				sql.appendSql("  FOL.TIPFOLHA");
			sql.appendSql(" FROM");
				sql.appendSql("    TFPFOL FOL");
				sql.appendSql("    INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO");
			sql.appendSql(" WHERE");
				// No TIPFOLHA condition is applied, so events from every payroll type of that
				// month are included.
				sql.appendSql("    REFERENCIA =:REFERENCIA AND FOL.VLREVENTO <> 0 AND ");
				sql.appendSql("    (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) AND ");
				sql.appendSql("    FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC ");
			// Items come out in event-description order and then by ascending value. The same
			// event can yield several items if it has several rows.
			sql.appendSql(" ORDER BY CHAVE, VALOR");
			
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			// The open result set is handed to the caller. On an exception the trace is printed
			// and null is returned instead.
			return sql.executeQuery();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private ArrayList<ChartItem> getChartItems(BigDecimal id, ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		String chave = null;
		
		try {
			while (dadosRes.next()) {
				chave = dadosRes.getString("CHAVE");
				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", dadosRes.getBigDecimal("VALOR"));
				array.add(object);
				// Each row becomes its own item, labelled with the event description and holding
				// one value, a count of 0 and the unit text "Reais".
				ChartItem chartItem = new ChartItem(chave, array, 0, "Reais", null);
				analyticItems.add(chartItem);
			}
		} catch (Exception e) {
			// If reading fails midway, the items built so far are still returned.
			e.printStackTrace();
		}
		return analyticItems;
	}
}
