/*
 * Builds a stacked chart of payroll totals per event group for one company, reference month and
 * payroll type, with an optional department filter. `evaluate` opens a session and reads the
 * filters from the request. It runs one grouped query over TFPFOL joined to TFPEVE and maps each
 * group id to a description with `getGruposEventos`. It then packs every group row as a
 * value/label pair inside a single `ChartItem`, while `AnalyticUtils.getAnalise` supplies the
 * chart type and texts for the given id. The result is null for an empty company code, for no
 * rows, or for any exception.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistRemunPorClassifEventoEReferencia {
	
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();
			
			// An empty company code ends the call before any query runs. The wrapper is closed
			// here and `jdbc` is nulled, so the finally block receives null rather than the
			// wrapper.
			if (codEmp == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}
			
			BigDecimal codDepto = null;
			// CODDEP is optional: a missing key or a JSON null leaves `codDepto` null, and then
			// neither the department clause nor its parameter is added.
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			// The CASE yields NULL for rows whose FOL.TIPEVENTO is zero, and SUM skips NULLs, so
			// such rows add nothing to their group's total.
			sql.appendSql(" 	SUM( CASE WHEN FOL.TIPEVENTO <> 0  THEN FOL.VLREVENTO END) AS VALOR_TOTAL, ");
			sql.appendSql(" 	EVE.GRUPOEVENTO ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TFPFOL FOL INNER JOIN ");
			sql.appendSql(" 	TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
			
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	FOL.CODEMP = :CODEMP ");
			sql.appendSql(" 	AND EVE.TIPEVENTO <> 0 ");
			sql.appendSql(" 	AND FOL.REFERENCIA = :REFERENCIA ");
			sql.appendSql(" 	AND FOL.TIPFOLHA = :TIPFOLHA ");
			
			if (codDepto != null) {
				// The subquery reuses `:CODEMP`, so only employees of the same company and
				// department count.
				sql.appendSql(" AND FOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
			}
			
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	EVE.GRUPOEVENTO ");
			
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			// CODDEP is bound only when the clause above was appended, which keeps the
			// placeholders and the bound names in step.
			if (codDepto != null) {
				sql.setNamedParameter("CODDEP", codDepto);
			}
			res = sql.executeQuery();
		
			List<String> series = new ArrayList<String>();
			// The group descriptions are loaded after the main query has run, using the same
			// wrapper. A group id with no TFPGRUEVE row maps to a null label.
			HashMap<Integer, String> gruposEventos = getGruposEventos(jdbc);
			JsonObject item = null;
			BigDecimal vlrEvento;
			int index;
			JsonArray itemObjs = new JsonArray();
			if (res.next()) {
				do {
					vlrEvento = res.getBigDecimal("VALOR_TOTAL");
					// `getInt` returns 0 for a NULL GRUPOEVENTO, so such rows look up the
					// description stored under id 0.
					index = res.getInt("GRUPOEVENTO");					
					// The series names and the item labels are added in the same row order, so
					// entry n of the series matches item n.
					series.add(gruposEventos.get(index));
					
					item = new JsonObject();
					item.addProperty("value", vlrEvento);
					item.addProperty("label", gruposEventos.get(index));
					itemObjs.add(item);
				} while (res.next());
			}
			
			// `itemObjs` is created above and never reassigned, so only its size decides whether a
			// chart is built.
			if (itemObjs != null && itemObjs.size() != 0) {
				// Se veio resultado, preenche o restante das propriedades da Analise pra montar JSON final
				ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
				analiseRes.next();
				String eixos[] = new String[] {"Refer\u00eancia", "Valores"};
				String unidades[] = new String[] {"real", "reais"};
				// All groups become values of one `ChartItem` whose label is the reference
				// formatted as MM/yyyy and whose count is the number of groups, e.g. 4 groups give
				// count 4.
				ChartItem aux = new ChartItem(new SimpleDateFormat("MM/yyyy").format(referencia), itemObjs, itemObjs.size(), null, null);
				ArrayList<ChartItem> auxList = new ArrayList<ChartItem>();
				auxList.add(aux);
				
				ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), auxList, eixos, series.toArray(new String[0]), unidades);
				// Stacking makes the group values pile up in the single month column instead of
				// standing side by side.
				chartData.isStacked = true;
				// The subtitle is "Por " followed by the analysis detail text. The unit passed is
				// REAIS.
				return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por " + analiseRes.getString("DETALHEANALISE"), 
						"", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, 
						BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
			}
			
		} catch (Exception e) {
			// Any failure is only printed, and execution falls through to the final null return.
			e.printStackTrace();
		} finally {
			// The finally block also runs for the returns inside the try, so the session and
			// wrapper are closed on every exit.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
		
		return null;
	}
	
	/* Traz todos os Id's e descricoes dos Grupos de Eventos configurados no banco de dados */
	private HashMap<Integer, String> getGruposEventos(JdbcWrapper jdbc) throws Exception {
		// Reads every TFPGRUEVE row into an id to description map. If an ID appears twice, the row
		// read last wins. Exceptions are rethrown after the cursor and statement are released.
		String query = "SELECT * FROM TFPGRUEVE";
		NativeSql sql = null;
		ResultSet rs = null;
		HashMap<Integer, String> grupos = new HashMap<Integer, String>();
		
		try {
		sql = new NativeSql(jdbc);
		sql.appendSql(query);	
		
			rs = sql.executeQuery();
			
			while (rs.next()) {
				Integer id = rs.getInt("ID");
				String descricao = rs.getString("DESCRICAO");
				grupos.put(id, descricao);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// A failure while closing the cursor is printed but not rethrown, so
			// `releaseResources` below still runs.
			try{
				if (rs != null) { rs.close(); rs = null; }
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) { NativeSql.releaseResources(sql); sql = null; }
		}
		
		return grupos;
	}
}
