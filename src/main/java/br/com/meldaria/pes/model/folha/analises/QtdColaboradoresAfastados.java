/*
 * Counts employees in TFPFUN whose SITUACAO is 2, 3, 4, 5 or 6 and returns that count as a
 * one-item chart for an analytics panel. evaluate opens a Jape session and a JDBC wrapper, and
 * asks getResultSet for the count query that matches the analysis id. A non-zero count is turned
 * into a single ChartItem by getChartItems, and the chart type, name, detail, score and sequence
 * of the analysis are then read through AnalyticUtils.getAnalise. The session and wrapper are
 * closed in the finally block on every path, including the early null returns. Any exception is
 * printed and gives null, so null means there is nothing to show.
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

public class QtdColaboradoresAfastados {
        
    /**
     * Returns null when the id has no query, the query fails, the CODEMPCODFUNC list is empty, or
     * the count is zero. Otherwise it returns an AnalyticData holding one chart item.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
        	
        JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
                
        try {
                            
            hnd = JapeSession.open();                    
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();                        
            // The payroll session is opened on the wrapper before getResultSet builds any
            // NativeSql on it.
            JdbcWrapperFolha.openSession(jdbc);
            ResultSet dadosRes = this.getResultSet(id, requestBody, jdbc);
			if (dadosRes == null){
			  	return null;
            }
            		
            int numFuncAfastados = 0;
            
            // A COUNT(*) query yields one row. A count of zero closes the result set and returns
            // null, so no chart is built for an empty total.
            if (dadosRes.next()) {
                numFuncAfastados = dadosRes.getInt("QTD_FUNCIONARIOS");
                if (numFuncAfastados == 0) {
                    dadosRes.close();
                    dadosRes = null;
                    return null;
                }
			}                        
            
            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
            // The empty list created above is replaced by the list that getChartItems returns.
            chartItems = this.getChartItems(numFuncAfastados);
            
            dadosRes.close();
            
            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
                        
            // Moves to the first row of the analysis metadata; every field read below comes from
            // that row.
            analiseRes.next();
            
            String tipoGrafico = analiseRes.getString("CHARTTYPE");
            String detalheAnalise = analiseRes.getString("DETALHEANALISE");
            String nomeAnalise = analiseRes.getString("NOMEANALISE");
            BigDecimal score = analiseRes.getBigDecimal("SCORE");
            BigDecimal sequencia = analiseRes.getBigDecimal("SEQUENCIA");
            
            // The axis labels are the analysis detail, "Reais" and "Qtd.", and the only series
            // label is "Média". These labels are passed as they stand.
            ChartData chartData = new ChartData(tipoGrafico, chartItems, new String[]{detalheAnalise,"Reais","Qtd."}, new String[]{"Média"});
                                            
            analiseRes.close();
            
            return new AnalyticData(nomeAnalise, detalheAnalise, "", id, score, sequencia, chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
            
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
     * Chooses the query by id. 67 filters by explicit company/employee pairs taken from
     * CODEMPCODFUNC. 66 filters by CODEMP, plus an optional CODDEP, through named parameters. Any
     * other id returns null. An empty CODEMPCODFUNC array closes the wrapper session and returns
     * null. Query errors are printed and return null.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc){
        
        if (id.equals(BigDecimal.valueOf(67L))) {
            // Each entry is expected as [codEmp, [{"CODFUNC": n}, ...]]: index 0 is read as an int
            // and index 1 as an array of objects.
            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
	    	if (codEmpsCodFuncs.size() == 0){ 
                    JdbcWrapper.closeSession(jdbc);
                    jdbc = null;
                    return null;
	    	}
            try{
	    		NativeSql sql = new NativeSql(jdbc);

		    	sql.appendSql(" SELECT COUNT(*) AS QTD_FUNCIONARIOS FROM TFPFUN WHERE SITUACAO IN (2,3,4,5,6) ");
                
		    	sql.appendSql(" AND ( ");
		    	// Example: [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] appends AND (
		    	// (CODEMP = 1 AND CODFUNC IN ( 10, 11 )) OR (CODEMP = 2 AND CODFUNC IN ( 5 )) ).
		    	for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
		    		String or = i != 0 ? " OR " : "";
                    String codFunc = "";
                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                    Integer codEmp = total.get(0).getAsInt();
		    		sql.appendSql(or + " (CODEMP = "+codEmp.toString());
                    JsonArray codFuncs = total.get(1).getAsJsonArray();
                    for ( int j = 0; j < codFuncs.size() ; j++){
                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                         // parsed as a number so only numeric values reach the SQL text
                         codFunc = codFunc + codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                         // A comma goes after every code except the last, so the IN list has no
                         // trailing separator.
                         if( j!= (codFuncs.size() -1)){
                             codFunc += ", ";
                         }
                    }
                    sql.appendSql(" AND CODFUNC IN ( "+codFunc+" ))");
		    	}
                
		    	// Closes the parenthesis opened before the loop, so the OR-joined pairs are
		    	// combined with the SITUACAO condition as one group.
		    	sql.appendSql(" )");                                                                
                               
	    		return sql.executeQuery();

	    	} catch(Exception e){
	    		e.printStackTrace();
	    		return null;
	    	}
        } else if (id.equals(BigDecimal.valueOf(66L))) {
            try {
                String codEmp = requestBody.get("CODEMP").getAsString();
                // A CODEMP that reads as an empty string closes the session and returns null
                // before any SQL is built.
                if(codEmp == null || codEmp.isEmpty()){
                    JdbcWrapper.closeSession(jdbc);
                    jdbc = null;
                    return null;
                }
                BigDecimal codDepto = null;
                // CODDEP is optional. If it is absent or JSON null, codDepto stays null and no
                // department filter is added.
                if(requestBody.has("CODDEP")){
                    if(requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()){
                        codDepto = requestBody.get("CODDEP").getAsBigDecimal();
                    }
                }
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql("SELECT COUNT(*) AS QTD_FUNCIONARIOS FROM TFPFUN WHERE CODEMP = :CODEMP AND SITUACAO IN (2,3,4,5,6)");
                // The CODDEP fragment and the binding at the later check test the same condition,
                // so :CODDEP is bound only when the SQL references it.
                if(codDepto != null){
                    sql.appendSql(" AND CODDEP = :CODDEP");
                }
                sql.setNamedParameter("CODEMP", codEmp);
                if(codDepto != null){
                    sql.setNamedParameter("CODDEP", codDepto);
                }
                
                return sql.executeQuery();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        
        return null;
                
    }
    
    /**
     * Builds a one-item list whose value is the count with a "pessoa"/"pessoas" suffix, and whose
     * description is empty. The size argument is arrayList.size(), which is 1. On an exception it
     * prints the error and returns whatever was added so far.
     */
    private ArrayList<ChartItem> getChartItems(int numFuncionarios) {
        
        ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();

        String qtdFunc = "";
        String descricao = "";
        
        ArrayList<String> arrayList = new ArrayList<String>();
        
        try {
            
            // Counts above one take the plural: 3 gives "3 pessoas", while 1 gives "1 pessoa".
            if (numFuncionarios > 1) {
                qtdFunc = String.valueOf(numFuncionarios) +" pessoas";
            } else {
                qtdFunc = String.valueOf(numFuncionarios) +" pessoa";
            }
            
            arrayList.add(qtdFunc);
            
            JsonArray array = new JsonArray();
            JsonObject object = new JsonObject();
            object.addProperty("value", arrayList.get(0));
            array.add(object);
            
            ChartItem chartItem = new ChartItem(descricao, array, arrayList.size(),"Reais", null);
            analyticItems.add(chartItem);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return analyticItems;

    }

}
