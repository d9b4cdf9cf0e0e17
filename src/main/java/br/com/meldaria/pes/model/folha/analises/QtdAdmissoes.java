/*
 * Counts admissions for a given set of employees over the six months ending at a reference date
 * and wraps the number in a single-item chart. evaluate opens a JapeSession and a JDBC session,
 * gets the count from getResultSet and turns it into chart items with getChartItems. It then reads
 * the analysis metadata through AnalyticUtils.getAnalise. A null result, an empty result, a count
 * of zero or any exception makes evaluate return null, and the sessions are closed in finally.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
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
import java.util.ArrayList;

public class QtdAdmissoes {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet dadosRes = null;
        ResultSet analiseRes = null;
        
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            dadosRes = getResultSet(id, requestBody, jdbc);
            // getResultSet returns null when the CODEMPCODFUNC list is empty or when building or
            // running the query throws.
            if(dadosRes == null) return null;
            if(!dadosRes.isBeforeFirst()) {
            	dadosRes.close();
            	dadosRes = null;
            	return null;
            }
            
            int numAdmissoes = 0;
            // COUNT yields one row. Zero admissions suppress the analysis rather than showing a
            // bar with no value.
            if(dadosRes.next()) {
            	numAdmissoes = dadosRes.getInt("QTDADM");            	
            	
            	if(numAdmissoes == 0) {
            		dadosRes.close();
	            	dadosRes = null;
	            	return null;
            	}
            }
            
            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();        
            chartItems = getChartItems( numAdmissoes);
            // The count cursor is closed before the metadata query runs on the same JDBC wrapper.
            dadosRes.close();            
            analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            
            String tipoGrafico = analiseRes.getString("CHARTTYPE");
            String detalheAnalise = analiseRes.getString("DETALHEANALISE");
            String nomeAnalise = analiseRes.getString("NOMEANALISE");
            BigDecimal score = analiseRes.getBigDecimal("SCORE");
            BigDecimal sequencia = analiseRes.getBigDecimal("SEQUENCIA");
            
            String[] eixos = {detalheAnalise, "Reais", "Qtd."};
            String[] series = {"Média"};
            ChartData chartData = new ChartData(tipoGrafico, chartItems, eixos, series);
            analiseRes.close();
            // The subtitle reuses the metadata detail text prefixed by " de ". The unit is NENHUMA
            // because the value is a plain count.
            return new AnalyticData(nomeAnalise," de " + detalheAnalise, "", id, score, sequencia, chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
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
    
    /**
     * Counts TFPFUN records whose SITUACAO is not 0 and whose DTADM lies between REFERENCIA minus
     * six months and REFERENCIA, restricted to the company and employee pairs in CODEMPCODFUNC.
     * Each entry of that array has the shape [codEmp, [{CODFUNC: n}, ...]].
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        try {
        	
        	String referencia = JsonUtils.getString(requestBody, "REFERENCIA");
        	JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
        	// An empty selection closes the JDBC session here and returns null, and evaluate
        	// passes that on as a null result.
        	if (codEmpsCodFuncs.size() == 0) {
        		JdbcWrapper.closeSession(jdbc);
        		jdbc = null;
        		return null;
        	}
        	
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql("   COUNT(DTADM) AS QTDADM ");
            sql.appendSql(" FROM ");
            sql.appendSql("   TFPFUN ");
            sql.appendSql(" WHERE  ");
            sql.appendSql("   SITUACAO <> 0 ");
            sql.appendSql("   AND DTADM >= addmonths(:REFERENCIA, -6) AND DTADM <= :REFERENCIA ");
            sql.appendSql(" AND ( ");
            
            // Each company becomes one parenthesised group, and the groups are joined with OR. For
            // example, [[1,[{CODFUNC:10},{CODFUNC:12}]],[2,[{CODFUNC:5}]]] produces (CODEMP = 1
            // AND CODFUNC IN ( 10, 12 )) OR (CODEMP = 2 AND CODFUNC IN ( 5 )). The company code
            // goes through getAsInt, so it is numeric as well.
            for(int i = 0; i<codEmpsCodFuncs.size();i++) {
            	String or  = (i == 0) ? "" : " OR ";	
            	String codFunc = "";
            	
            	JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
            	Integer codEmp = total.get(0).getAsInt();
            	sql.appendSql(or + " (CODEMP = " + codEmp.toString());

                JsonArray codFuncs = total.get(1).getAsJsonArray();                
                for(int j = 0; j < codFuncs.size(); j++) {
            		JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
            		
            		// somente valores numéricos entram no SQL montado
            		codFunc = codFunc + codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
            		
            		if (j != codFuncs.size() -1) codFunc = codFunc + ", "; //insere uma vírgula em todas as ocorrencias exceto a ultima
            		
            	}           	
            	
            	// This closes both the IN list and the group opened by the company condition.
            	sql.appendSql(" AND CODFUNC IN ( "+ codFunc + " ))");
            }
            
            // Closes the "AND (" that was opened before the loop.
            sql.appendSql(" )");
            sql.setNamedParameter("REFERENCIA",referencia);
            // Rewrites the addmonths macro for the active dialect before execution.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            return sql.executeQuery();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Wraps the count as the only chart value, labelled with the fixed six-month period. The count
     * is stored as a string, so 4 admissions become the value "4".
     */
    private ArrayList<ChartItem> getChartItems(int qtdDep) {
    	ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
    	ArrayList<String> arrayList = new ArrayList<String>();
        try {
		    	 arrayList.add(String.valueOf(qtdDep));
		    	 JsonArray array = new JsonArray();
		    	 JsonObject object = new JsonObject();
		    	 object.addProperty("value", arrayList.get(0));
		    	 array.add(object);
		    	 
		    	 ChartItem chartItem = new ChartItem("Últimos 6 meses", array, arrayList.size(), "Reais", null);
		         analyticItems.add(chartItem);
         }catch (Exception e) {
             e.printStackTrace();
         }   
         return analyticItems;
    }
}
