/*
 * Builds a chart of overtime payroll totals per department for the analysis identified by id.
 * evaluate opens a session and gets rows from getResultSet. getChartItems sums VALOR per
 * department description and attaches each department code. The chart type and titles come from
 * the analysis row returned by AnalyticUtils.getAnalise. getResultSet answers only ids 73 and 81;
 * other ids, missing input or errors make evaluate return null, and both queries sort by CHAVE,
 * which the grouping relies on.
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

public class CustosHorasExtrasPorDepartamento {

	/**
	 * Returns null when there is no query, no rows or an exception. The finally block closes the
	 * session and the wrapper on each of these paths.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = this.getResultSet(id, requestBody, jdbc);

			if(dadosRes == null)
				return null;

			// An empty result returns null here, so getChartItems always receives at least one
			// row.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<>();
			chartItems = getChartItems(dadosRes);

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);

			// Only the first analysis row is read.
			analiseRes.next();
			// The first axis label is the analysis detail text itself, followed by "Reais" and
			// "Qtd.". There is a single series.
			String[] eixos = { analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd." };
			String[] series = { "Valor" };
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);

			// The description becomes "Por " + detail + " Nesta Referência"; a detail text X gives
			// "Por X Nesta Referência".
			return new AnalyticData(analiseRes.getString("NOMEANALISE"),
					"Por " + analiseRes.getString("DETALHEANALISE") + " Nesta Referência", "", id,
					analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData,
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

		} catch (final Exception e) {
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
	 * Picks a query by id. 73 filters by one company, payroll type and reference, optionally one
	 * department. 81 takes listed company and employee pairs, with the payroll type fixed to 'N'.
	 * Both join employee and department so each payroll row carries its department description as
	 * CHAVE and its CODDEP. Other ids, missing input or a thrown exception give null.
	 */
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc){

		// Verificando se a consulta é referente a Resultado
		if(id.equals(BigDecimal.valueOf(73)))
		{
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();

			// Without a company code or a reference the session is closed and null returned before
			// any SQL is built.
			if(codEmp == null || referencia == null || codEmp.isEmpty()){
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try{

				BigDecimal codDepto = null;
				// When CODDEP is absent or JSON null, codDepto stays null, so neither the
				// FUN.CODDEP clause nor its parameter is added.
				if(requestBody.has("CODDEP"))
				{
					if(requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())
						codDepto = requestBody.get("CODDEP").getAsBigDecimal();
				}

				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql("   DEP.DESCRDEP AS CHAVE, ");
				sql.appendSql("   DEP.CODDEP, ");
				sql.appendSql("   FOL.VLREVENTO AS VALOR ");
				sql.appendSql(" FROM ");
				sql.appendSql("   TFPFOL FOL ");
				sql.appendSql("   INNER JOIN TFPFUN FUN ON FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC ");
				sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
				sql.appendSql("   INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
				sql.appendSql(" WHERE ");
				sql.appendSql("  (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");
				sql.appendSql("   AND (FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA = :TIPFOLHA AND FOL.REFERENCIA = :REFERENCIA) ");
				if(codDepto != null)
					sql.appendSql(" AND FUN.CODDEP = :CODDEP");
				sql.appendSql(" ORDER BY CHAVE ");
				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);
				// CODDEP is bound only when its clause was appended above.
				if(codDepto != null)
					sql.setNamedParameter("CODDEP", codDepto);


				return sql.executeQuery();

			}catch (Exception e){
				e.printStackTrace();
				return null;
			}
		}// Verificando se a consulta é referente a Empresa
		else if(id.equals(BigDecimal.valueOf(81)))
		{
			// Pairs have the form [codEmp, [{"CODFUNC": n}, ...]]. An empty array means no query
			// runs.
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody,"REFERENCIA");

			if(codEmpsCodFuncs.size() == 0){
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try{
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT ");
				sql.appendSql("   DEP.DESCRDEP AS CHAVE, ");
				sql.appendSql("   DEP.CODDEP, ");
				sql.appendSql("   FOL.VLREVENTO AS VALOR ");
				sql.appendSql(" FROM ");
				sql.appendSql("   TFPFOL FOL ");
				sql.appendSql("   INNER JOIN TFPFUN FUN ON FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC ");
				sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
				sql.appendSql("   INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP ");
				sql.appendSql(" WHERE ");
				sql.appendSql("  (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");
				sql.appendSql("   AND (FOL.TIPFOLHA = 'N' AND FOL.REFERENCIA = :REFERENCIA) ");
				sql.appendSql("   AND ( ");

				// Each pair becomes one clause, and the clauses are joined with OR. For example,
				// [[3,[{"CODFUNC":7},{"CODFUNC":9}]]] gives " (FOL.CODEMP = 3 AND FOL.CODFUNC IN (
				// 7, 9 ))".
				for(int i = 0; i < codEmpsCodFuncs.size(); i++){
					String or = (i == 0) ? "" : " OR ";
					String codFunc = "";
					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
					Integer codEmp = total.get(0).getAsInt();
					sql.appendSql(or+" (FOL.CODEMP = "+codEmp.toString());


					JsonArray codFuncs = total.get(1).getAsJsonArray();
					for(int j = 0; j < codFuncs.size(); j++){
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
						// convertido para número antes de entrar no SQL
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
						if(j!=(codFuncs.size()-1))
							codFunc += ", ";
					}
					sql.appendSql(" AND FOL.CODFUNC IN ( "+codFunc+" ))");
				}

				sql.appendSql(" )");
				// Employees with SITUACAO 0 or 8 count only while DTDEM or DTTRANSFERENCIA,
				// respectively, is on or after the reference. Other situations always pass.
				sql.appendSql(" AND (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= FOL.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= FOL.REFERENCIA)))");
				// Ordering by CHAVE keeps each department's rows together for the grouping in
				// getChartItems.
				sql.appendSql(" ORDER BY CHAVE ");
				sql.setNamedParameter("REFERENCIA", referencia);

				return sql.executeQuery();

			}catch (Exception e){
				e.printStackTrace();
				return null;
			}
		}else
			return null;

	}

	/**
	 * Sums VALOR over consecutive rows with the same CHAVE and emits one ChartItem per run, with
	 * the total as [{"value": sum}] and an extra object {"CODDEP": code}. The code comes from the
	 * first row of each run, so rows that share a description but differ in CODDEP merge under the
	 * first code. For (A,2,100), (A,2,50), (B,5,30) the items are A with 150 and CODDEP "2", and B
	 * with 30 and CODDEP "5".
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception{
		ArrayList<ChartItem> chartItems = new ArrayList<>();
		String chave = null;
		String codDep = null;
		BigDecimal sum = BigDecimal.ZERO;
		while(dadosRes.next()){
			// The first row sets both chave and codDep, so its VALOR is added below to the zero
			// start.
			if(chave == null) {
				chave = dadosRes.getString("CHAVE");
				codDep = dadosRes.getString("CODDEP");
			}

			if(dadosRes.getString("CHAVE").equals(chave)){
				sum = sum.add(dadosRes.getBigDecimal("VALOR"));
			}else{
				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", sum);
				array.add(object);
				JsonObject aux = new JsonObject();
				aux.addProperty("CODDEP", codDep);
				ChartItem chartItem = new ChartItem(chave, array, 0, "Reais", null, aux);
				chartItems.add(chartItem);
				chave = dadosRes.getString("CHAVE");
				codDep = dadosRes.getString("CODDEP");
				sum = dadosRes.getBigDecimal("VALOR");
			}
		}
		// The last run is still open after the loop, so it is emitted here.
		JsonArray array = new JsonArray();
		JsonObject object = new JsonObject();
		object.addProperty("value", sum);
		array.add(object);
		JsonObject aux = new JsonObject();
		aux.addProperty("CODDEP", codDep);
		ChartItem chartItem = new ChartItem(chave, array, 0, "Reais", null, aux);
		chartItems.add(chartItem);
		return chartItems;
	}

}
