/*
 * Counts employees per job title (CODCARGO/DESCRCARGO) and returns one chart item per title.
 * evaluate opens a Jape session and a wrapper, then calls getResultSet. Id 77 counts explicit
 * company/employee pairs, leaving out SITUACAO 0 and 8. Id 78 counts employees that appear in
 * TFPBAS for a company, payroll type and reference, with an optional department. getChartItems
 * turns each row with a positive count into a ChartItem that carries a CODCARGO filter.
 * AnalyticUtils.getAnalise supplies the chart type, titles, score and sequence, and the session is
 * closed in finally. Null results mean no rows, no positive counts, or an error.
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

public class QtdColaboradoresPorCargo {

    /**
     * Returns null for an unknown id, a failed query, no rows or no positive counts. Exceptions
     * are printed and also give null.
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
            // isBeforeFirst is false when the result set has no rows, so an empty grouping ends
            // here and the result set is closed.
            if (!dadosRes.isBeforeFirst()) {
                dadosRes.close();
                dadosRes = null;
                return null;
            }
            
            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
            chartItems = this.getChartItems(dadosRes);
            
            // getChartItems returns null when no row had a positive count, and that also ends the
            // analysis.
            if (chartItems == null || chartItems.isEmpty()) {
                return null;
            }
            
            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            
            analiseRes.next();
            
            // The axes are the analysis detail, "Qtd. de Pessoas" and "Qtd.". The single series is
            // "Pessoas", and the units are given in singular then plural form.
            String[] eixos = new String[]{analiseRes.getString("DETALHEANALISE"),"Qtd. de Pessoas","Qtd."};
            String[] series = new String[]{"Pessoas"};
            String[] unidades = new String[]{"pessoa","pessoas"};
            
            ChartData chartData = null;
            chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);
            // Only id 78 appends " Nesta Folha " to the subtitle. With a detail of "Cargo", id 78
            // gives "Por Cargo Nesta Folha " and id 77 gives "Por Cargo".
            String vaiProGerFolha = id.equals(BigDecimal.valueOf(78L))?" Nesta Folha ":"";
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), "Por " + analiseRes.getString("DETALHEANALISE")+vaiProGerFolha, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
            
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
     * Reads every row. Each row whose QTD_PESSOAS is above zero becomes an item labelled with
     * CHAVE, holding the count as its value and its size, and a filter object {CODCARGO: code}.
     * cancelaAnalise stays true until one item is added, so the method returns null when nothing
     * qualifies. On an exception it prints the error and returns the items collected so far, not
     * null.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
        
        ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
        String chave = null;
        boolean cancelaAnalise = true;
        
        try {
            
            while(dadosRes.next()){
                
                // Both queries already use HAVING COUNT(*) > 0, so this check only repeats that
                // condition row by row.
                if (dadosRes.getInt("QTD_PESSOAS") > 0) {
                    
                    chave = dadosRes.getString("CHAVE");

                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    JsonObject filter = new JsonObject();
                    object.addProperty("value", dadosRes.getInt("QTD_PESSOAS"));
                    array.add(object);
                    
                    // The filter carries the job title code with each item, so whoever uses the
                    // chart can narrow down to that title.
                    filter.addProperty("CODCARGO", dadosRes.getString("CODCARGO"));
                    
                    ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTD_PESSOAS"), "Reais", null, filter);

                    chartItems.add(chartItem);

                    cancelaAnalise = false;
                    
                }
                
            }
            
            if (cancelaAnalise) {
                return null;
            } else {
                return chartItems;
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            return chartItems;
        }
        
    }

    /**
     * Id 77 builds a WHERE clause from the CODEMPCODFUNC pairs, and id 78 uses named parameters
     * over TFPBAS. Any other id returns null. If the id 77 branch throws, the error is printed and
     * control falls through to the final return null.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        
        if (id.equals(BigDecimal.valueOf(77L))) {
            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
            if (codEmpsCodFuncs.size() == 0){ 
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            try{
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT ");
                sql.appendSql("   CAR.CODCARGO,");
                sql.appendSql("   CAR.DESCRCARGO AS CHAVE,");
                sql.appendSql("   COUNT(*) AS QTD_PESSOAS ");
                sql.appendSql(" FROM TFPFUN FUN ");
                sql.appendSql(" INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");

                sql.appendSql(" WHERE ( ");
                // Example: [[3,[{CODFUNC:7},{CODFUNC:8}]]] produces WHERE ( (FUN.CODEMP = 3 AND
                // FUN.CODFUNC IN ( 7, 8 )) ). Further pairs are joined with OR.
                for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
                    String or = i != 0 ? " OR " : "";
                    String codFunc = "";
                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                    Integer codEmp = total.get(0).getAsInt();
                    sql.appendSql(or + " (FUN.CODEMP = "+codEmp.toString());
                    JsonArray codFuncs = total.get(1).getAsJsonArray();
                    for ( int j = 0; j < codFuncs.size() ; j++){
                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                        // parsed as a number so only numeric values reach the SQL text
                        codFunc = codFunc + codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                        if( j!= (codFuncs.size() -1)){
                            codFunc += ", ";
                        }
                    }
                    sql.appendSql(" AND FUN.CODFUNC IN ( "+codFunc+" ))");
                }
                sql.appendSql(" )");
                // This condition sits outside the parenthesised OR group, so it applies to every
                // company/employee pair.
                sql.appendSql(" AND FUN.SITUACAO NOT IN (0,8) ");
                sql.appendSql(" GROUP BY CAR.DESCRCARGO, CAR.CODCARGO HAVING COUNT(*) > 0 ");
                // ORDER BY 3 sorts by the third selected column, QTD_PESSOAS, in ascending order.
                sql.appendSql(" ORDER BY 3");
                
                return sql.executeQuery();

            } catch(Exception e){
                e.printStackTrace();
            }
        } else if (id.equals(BigDecimal.valueOf(78L))) {
            // These reads sit outside the try block. A missing CODEMP or TIPFOLHA therefore throws
            // out of this method into evaluate's catch, which prints the error and returns null.
            String codEmp = requestBody.get("CODEMP").getAsString();
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            String tipFolha = requestBody.get("TIPFOLHA").getAsString();
            if(codEmp == null || codEmp.isEmpty()){
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            try {
                BigDecimal codDepto = null;
                if(requestBody.has("CODDEP")){
                    if(requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()){
                        codDepto = requestBody.get("CODDEP").getAsBigDecimal();
                    }
                }
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT  ");
                sql.appendSql("     CAR.CODCARGO,");
                sql.appendSql("     CAR.DESCRCARGO AS CHAVE, ");
                sql.appendSql("     COUNT(*) AS QTD_PESSOAS ");
                sql.appendSql(" FROM TFPBAS BAS ");
                // The join matches on both CODFUNC and CODEMP, so a TFPBAS row pairs only with the
                // employee of the same company.
                sql.appendSql(" INNER JOIN TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
                sql.appendSql(" INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
                sql.appendSql(" WHERE BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
                if(codDepto != null){
                    // The department subquery reuses :CODEMP, which is bound once below together
                    // with the outer filter.
                    sql.appendSql(" AND BAS.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
                }
                sql.appendSql(" GROUP BY CAR.DESCRCARGO, CAR.CODCARGO HAVING COUNT(*) > 0 ");
                sql.appendSql(" ORDER BY 3 ");

                // REFERENCIA is bound as the Timestamp read through JsonUtils.getTimestamp and
                // compared for equality with BAS.REFERENCIA.
                sql.setNamedParameter("REFERENCIA", referencia);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("TIPFOLHA", tipFolha);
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
}
