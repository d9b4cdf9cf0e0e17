/*
 * Shows one employee's current age in whole years as a single chart item labelled with the
 * employee's name. `getDataNascNomeFunc` reads the birth date and name from TFPFUN into a
 * JsonObject, and `evaluate` stops when CHAVE is absent. `getChartItems` turns the date into age
 * text through `retornaStringEmAnos`. The analysis record then supplies the chart type, axis
 * label, name, score and sequence. Any exception results in null.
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

public class IdadeAtualFuncionarioIndividual {
	
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject dadosRes = this.getDataNascNomeFunc(id, requestBody, jdbc);
			
			// When no employee row matches, CHAVE is never added, so the analysis ends here with
			// null.
			if (JsonUtils.getJsonElement(dadosRes, "CHAVE") == null) {
				return null;
			}
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = this.getChartItems(dadosRes);

			// Se veio resultado, preenche o restante das propriedades da Analise pra montar JSON final
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			
			String tipoGrafico = analiseRes.getString("CHARTTYPE");
			String detalheAnalise = analiseRes.getString("DETALHEANALISE");
			String nomeAnalise = analiseRes.getString("NOMEANALISE");
			BigDecimal score = analiseRes.getBigDecimal("SCORE");
			BigDecimal sequencia = analiseRes.getBigDecimal("SEQUENCIA");
		
			// The first axis takes the analysis detail text, and the one series is named "Idade".
			String eixos[] = new String[] {detalheAnalise, "Reais", "Qtd."};
			String series[] = new String[] {"Idade"};

			ChartData chartData = new ChartData(tipoGrafico, chartItems, eixos, series);
			// The analysis values were copied into locals above, so the cursor can be closed
			// before the result is built.
			analiseRes.close();
			
			// The subtitle and description are empty, and the unit is NENHUMA.
			return new AnalyticData(nomeAnalise, "", "", id, score, sequencia, chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());	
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

	private JsonObject getDataNascNomeFunc(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		JsonObject resultado = new JsonObject();
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// The parameter is replaced by a fresh wrapper inside a separate session that this
			// method closes itself. Reassigning a parameter does not affect the caller's `jdbc`.
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Timestamp dtNasc = null;
			
			String codFunc = requestBody.get("CODFUNC").getAsString();
			String codEmp = requestBody.get("CODEMP").getAsString();
			
			sql = new NativeSql(jdbc);			
			sql.appendSql("SELECT DTNASC AS CHAVE, NOMEFUNC FROM TFPFUN "
					+ " WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
			
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			
			rs = sql.executeQuery();
			
			if (rs.next()) {
				dtNasc = rs.getTimestamp("CHAVE");
				
				if (dtNasc != null) {
					// The birth date is stored as dd/MM/yyyy text. The name is added only when a
					// birth date exists.
					resultado.addProperty("CHAVE", new SimpleDateFormat("dd/MM/yyyy").format(dtNasc));
					resultado.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));
				} else {
					// A null birth date stores CHAVE as a JSON null, and no name is added.
					resultado.add("CHAVE", null);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
			
			// The statement and cursor are released after the session and wrapper have already
			// been closed.
			if (sql != null) { NativeSql.releaseResources(sql); sql = null; }
			if (rs != null) { rs.close(); rs = null; }
		}
		
		return resultado;
	}
	
	private ArrayList<ChartItem> getChartItems(JsonObject dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		String dataEmAnosEMeses = "";
		String descricao = "";
		ArrayList<String> arrayList = new ArrayList<String>();
		
		try {
			// The stored birth date is read back through `JsonUtils.getTimestamp` and converted
			// into age text.
			dataEmAnosEMeses = retornaStringEmAnos(JsonUtils.getTimestamp(dadosRes, "CHAVE"));
			descricao = JsonUtils.getString(dadosRes, "NOMEFUNC");
			
			arrayList.add(dataEmAnosEMeses);
			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			object.addProperty("value", arrayList.get(0));
			array.add(object);
			// The item's count is 1, since the list holds only the age text.
			ChartItem chartItem = new ChartItem(descricao, array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return analyticItems;
	}
	
	private String retornaStringEmAnos(Timestamp timestamp) {
		Timestamp hoje = new Timestamp(System.currentTimeMillis());
		
		long diffMs =  hoje.getTime() - timestamp.getTime();
		// Elapsed milliseconds are divided by a 365-day year and floored. For example, 10,000 days
		// gives 10000/365 = 27.39, so the age is 27.
		long diffYear = (long) Math.floor(diffMs / (1000.0 * 60 * 60 * 24 * 365));
		
		String res = "";
		String yearsOrYear = "";
		
		// A gap under one year, or a birth date in the future, produces an empty string. One year
		// gives "1 ano", and more years give, say, "27 anos".
		if(diffYear > 0) {
			if(diffYear == 1) {
				yearsOrYear = " ano";
			} else if(diffYear > 1){
				yearsOrYear = " anos";
			}
			
			res += diffYear + yearsOrYear;
		}	
		return res;
	}
}
