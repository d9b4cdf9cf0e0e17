/*
 * Builds chart data that sums the SALBRUTO column per monthly reference for a chosen set of
 * employees. evaluate opens a Jape session and the folha JDBC session, runs the query built by
 * getResultSet, and groups its rows into chart items with getChartItems. It then reads the
 * analysis record from AnalyticUtils.getAnalise for the title, chart type, score and sequence.
 * getChartItems depends on the query's ORDER BY, so that rows of one reference arrive next to each
 * other. An exception, an empty employee list or an empty result makes evaluate return null, and
 * both sessions are closed in finally.
 */
package br.com.meldaria.pes.model.services;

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

public class EvolucaoSalarialPortalRH {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
			
             if(dadosRes == null)
                return null;
             // isBeforeFirst is false when the query returned no rows. Returning here means
             // getChartItems only ever sees at least one row, since with none its key would stay
             // null and the date parse would fail.
             if(!dadosRes.isBeforeFirst()){
                dadosRes.close();
                dadosRes = null;
                return null;
             }

            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			
			chartItems = getChartItems(dadosRes);
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			// Only the first analysis row is used, and next() must run before the getString calls
			// so the cursor sits on it.
			analiseRes.next();

			// The first label array pairs DETALHEANALISE with "Reais" and the second holds "Mês",
			// the label of the month axis.
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, new String[] { analiseRes.getString("DETALHEANALISE"), "Reais", null }, new String[] { "Mês" });

			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por " + analiseRes.getString("DETALHEANALISE"), "", id, analiseRes.getBigDecimal("SCORE"),
					analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the null returns and the catch, so the session handle
			// and the JDBC session are always released.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);;
			hnd = null;
			jdbc = null;
		}
	}

	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
		// An empty CODEMPCODFUNC array yields null without querying, and evaluate then returns
		// null.
		if(codEmpsCodFuncs.size() == 0){
			JdbcWrapper.closeSession(jdbc);
			jdbc = null;
			return null;
		}
		
		String referencia = JsonUtils.getString(requestBody, "REFERENCIA");
		try{
			NativeSql sql = new NativeSql(jdbc);
			
			sql.appendSql(" SELECT ");
			sql.appendSql("    BAS.REFERENCIA AS CHAVE,");
			sql.appendSql("    BAS.SALBRUTO AS VALOR,");
			sql.appendSql("    BAS.CODEMP,");
			sql.appendSql("    BAS.TIPFOLHA,");
			sql.appendSql("    BAS.REFERENCIA,");
			sql.appendSql("    BAS.CODFUNC");
			sql.appendSql(" FROM TFPBAS BAS");
			
			sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP");
			sql.appendSql(" WHERE ");
			sql.appendSql("    BAS.TIPFOLHA IN ('R','D','N','F') ");
			// The window is inclusive at both ends: the given reference and the three months
			// before it, which is up to four monthly references.
			sql.appendSql("    AND BAS.REFERENCIA >= ADD_MONTHS(:REFERENCIA,-3) AND BAS.REFERENCIA <= :REFERENCIA");
			sql.appendSql(" AND ( ");
			for(int i = 0; i < codEmpsCodFuncs.size(); i++){
				// Each company block after the first is joined with OR. For example,
				// [[1,[{CODFUNC:10},{CODFUNC:20}]],[2,[{CODFUNC:5}]]] produces (FUN.CODEMP = 1 AND
				// FUN.CODFUNC IN ( 10, 20 )) OR (FUN.CODEMP = 2 AND FUN.CODFUNC IN ( 5 )).
				String or = (i != 0) ? " OR " : "";
				String codFunc = "";
				JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
				
				// The company code is read as an int, so only a number is concatenated into the
				// SQL text.
				Integer codEmp = total.get(0).getAsInt();
				sql.appendSql(or + " (FUN.CODEMP = " + codEmp.toString());
				
				JsonArray codFuncs = total.get(1).getAsJsonArray();
				for(int j = 0; j < codFuncs.size(); j++){
					JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
					// Parsed as a number so that only numeric codes reach the SQL text
					codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString() ;
					if(j != (codFuncs.size() - 1))
						codFunc += ", ";
				}
				sql.appendSql(" AND FUN.CODFUNC IN ( " + codFunc + " ))");
				
			}
			sql.appendSql(" )");
			// Sorting by CHAVE keeps all rows of a reference contiguous, which the grouping in
			// getChartItems requires.
			sql.appendSql(" ORDER BY CHAVE, VALOR");
			// The reference is bound as a named parameter and is not concatenated into the SQL.
			sql.setNamedParameter("REFERENCIA", referencia);
			
			return sql.executeQuery();
		} catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		String chave = null;
		int quantidade = 0;
		BigDecimal sum = BigDecimal.ZERO;
		// Rows come ordered by reference; salaries of the same reference are summed into one item
		while (dadosRes.next()) {
			if (chave == null)
				chave = dadosRes.getString("CHAVE");

			// Equal keys add to the running sum. A new key first emits an item for the previous
			// key, so rows A 100, A 200, B 150 give an item for A with 300 and quantity 2.
			if(dadosRes.getString("CHAVE").equals(chave)) {

				sum = sum.add(dadosRes.getBigDecimal("VALOR"));
				quantidade++;

			}else{

				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();
				object.addProperty("value", sum);
				array.add(object);

				// CHAVE must parse with the pattern yyyy-MM-dd HH:mm:ss. It is reformatted to
				// MM/yyyy for the item label.
				Timestamp dtRef = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chave).getTime());
				ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(dtRef), array, quantidade, "Reais", null);
				chartItems.add(chartItem);

				chave = dadosRes.getString("CHAVE");
				// The new group starts from the current row's value with a count of 1, so that row
				// is not lost.
				sum = dadosRes.getBigDecimal("VALOR");
				quantidade = 1;	

			}

		}

		// The last group is never closed inside the loop, because no later key change follows it,
		// so it is emitted here. In the A/B example this adds B with 150 and quantity 1.
		JsonArray array = new JsonArray();
		JsonObject object = new JsonObject();
		object.addProperty("value", sum);
		array.add(object);

		Timestamp dtRef = new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(chave).getTime());
		ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(dtRef), array, quantidade, "Reais", null);
		chartItems.add(chartItem);

		return chartItems;
	}

}
