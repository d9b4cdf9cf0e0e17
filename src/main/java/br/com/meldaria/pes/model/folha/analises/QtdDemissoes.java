/*
 * Counts dismissals (rows with DTDEM) in the six months up to a reference date, limited to
 * explicit company/employee pairs, and returns that count as one chart item labelled "Últimos 6
 * meses". evaluate opens a Jape session and a wrapper, and gets the count from getResultSet. That
 * method builds the SQL, passes it to MacroTranslator for the wrapper's dialect, and runs it. A
 * zero count yields null. Otherwise the analysis metadata from AnalyticUtils.getAnalise completes
 * the AnalyticData. getResultSet never looks at the id, which is used only to fetch that metadata.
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

public class QtdDemissoes {
        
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
            // An empty result set is closed and gives null before the count is read.
            if (!dadosRes.isBeforeFirst()) {
                dadosRes.close();
                dadosRes = null;
                return null;
            }
            
            
            int numDemissoes = 0;
            
            // A zero dismissal count returns null, so no chart is produced for a window with no
            // dismissals.
            if (dadosRes.next()) {
                numDemissoes = dadosRes.getInt("QTDDEM");
                if (numDemissoes == 0) {
                    dadosRes.close();
                    dadosRes = null;
                    return null;
                }
            }                        
            
            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
            chartItems = this.getChartItems(numDemissoes);
            
            dadosRes.close();
            
            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            
            analiseRes.next();
            
            String tipoGrafico = analiseRes.getString("CHARTTYPE");
            String detalheAnalise = analiseRes.getString("DETALHEANALISE");
            String nomeAnalise = analiseRes.getString("NOMEANALISE");
            BigDecimal score = analiseRes.getBigDecimal("SCORE");
            BigDecimal sequencia = analiseRes.getBigDecimal("SEQUENCIA");
            
            ChartData chartData = new ChartData(tipoGrafico, chartItems, new String[]{detalheAnalise,"Reais","Qtd."}, new String[]{"Média"});
            
            analiseRes.close();
            
            // The subtitle is the analysis detail prefixed with " de ".
            return new AnalyticData(nomeAnalise, " de "+detalheAnalise, "", id, score, sequencia, chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
            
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
     * Uses the same company/employee pair filter for every id. REFERENCIA is read as a string
     * through JsonUtils.getString and bound as :REFERENCIA. An empty CODEMPCODFUNC array closes
     * the session and returns null. Any exception is printed and returns null.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc){
        
        try {

            String referencia = JsonUtils.getString(requestBody, "REFERENCIA");
            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
            if (codEmpsCodFuncs.size() == 0){ 
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            // COUNT(DTDEM) counts only rows with a non-null dismissal date.
            sql.appendSql("   COUNT(DTDEM) AS QTDDEM ");
            sql.appendSql(" FROM ");
            sql.appendSql("   TFPFUN ");
            sql.appendSql(" WHERE  ");
            // The window runs from six months before REFERENCIA up to REFERENCIA, and both ends
            // are inclusive.
            sql.appendSql("   DTDEM >= addmonths(:REFERENCIA, -6) AND DTDEM <= :REFERENCIA ");
            
		    sql.appendSql(" AND ( ");
		    for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
		    	String or = i != 0 ? " OR " : "";
                String codFunc = "";
                JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                Integer codEmp = total.get(0).getAsInt();
                // Each pair appends (CODEMP = n AND CODFUNC IN ( a, b )), and pairs after the
                // first are prefixed with OR, as in the other analyses.
                sql.appendSql(or + " (CODEMP = "+codEmp.toString());
                JsonArray codFuncs = total.get(1).getAsJsonArray();
                for ( int j = 0; j < codFuncs.size() ; j++){
                    JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                    // parsed as a number so only numeric values reach the SQL text
                    codFunc = codFunc + codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                    if( j!= (codFuncs.size() -1)){
                        codFunc += ", ";
                    }
                }
                sql.appendSql(" AND CODFUNC IN ( "+codFunc+" ))");
		    }
		    sql.appendSql(" )");   
            sql.setNamedParameter("REFERENCIA", referencia);
            // The finished SQL buffer, including the addmonths call, is passed with the wrapper's
            // dialect. This happens after the last appendSql and before executeQuery, so the whole
            // query text is covered.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            return sql.executeQuery();
                        
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
    }
    
    /**
     * Wraps the count in a single item labelled "Últimos 6 meses". The value is the count as a
     * string, for example "4", and the size argument is 1. On an exception it prints the error and
     * returns the list as it stands.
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
            
            ChartItem chartItem = new ChartItem("Últimos 6 meses", array, arrayList.size(),"Reais", null);
            analyticItems.add(chartItem);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return analyticItems;

    }

}
