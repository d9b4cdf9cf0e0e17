/*
 * Builds a one-bar chart for a single employee showing how many days remain until a planned
 * vacation start that falls within six months after a reference date. evaluate opens a JapeSession
 * and a JDBC session, runs the query from getResultSet and passes its rows to getChartItems. It
 * then reads the analysis name, chart type, detail, score and sequence through
 * AnalyticUtils.getAnalise to assemble the AnalyticData. Both sessions are closed in finally
 * whatever the outcome, and any exception is printed and turns into a null result.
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ProximasFeriasIndividual {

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
            
            // An empty result makes isBeforeFirst false, so the analysis returns null instead of
            // an empty chart. A null result set from getResultSet throws here, and the catch then
            // also ends in a null return.
            dadosRes = getResultSet(id, requestBody, jdbc);
            if(!dadosRes.isBeforeFirst()) {
            	dadosRes.close();
            	dadosRes = null;
            	return null;
            }
            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();        
            chartItems = getChartItems( dadosRes);
            
            // The metadata row for this analysis id supplies the chart type and labels, and the
            // getters below read the row that next() positions.
            analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            
            String[] eixos = {analiseRes.getString("DETALHEANALISE"), "Reais", "Qtd."};
            String[] series = {"Média"};
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series);
            // The suffix describes the value as days until the planned date, matching the DIAS
            // unit option.
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), " dias até data prevista", "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.DIAS.getValor());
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
     * Only the first row is read, because the if consumes one row, so the list holds at most one
     * item with one value. chave is null before that row, so the equality test always accepts it.
     * With no row, arrayList.get(0) throws, the catch prints it and an empty list is returned.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
    	ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
    	String chave = null;
    	ArrayList<BigDecimal> arrayList = new ArrayList<BigDecimal>();
        try {
        	if (dadosRes.next()) {
                if (chave == null) {
                   chave = dadosRes.getString("CHAVE");
                }
                    
                if (dadosRes.getString("CHAVE").equals(chave)) {
                	arrayList.add(dadosRes.getBigDecimal("VALOR"));
                }
               }
        	
        	JsonArray array = new JsonArray();
        	JsonObject object = new JsonObject();
        	object.addProperty("value", arrayList.get(0));
        	array.add(object);
			// The planned date is read again from the current row, this time as a timestamp, to
			// build the label. For example, a DTPREVISTA on day 5 of month 8 is labelled 05/08
			// followed by the year.
			Timestamp dtPrevista = dadosRes.getTimestamp("CHAVE"); 
        	
			ChartItem chartItem = new ChartItem(new SimpleDateFormat("dd/MM/yyyy").format(dtPrevista), array, arrayList.size(), "Reais", null);
        	
            analyticItems.add(chartItem);
        }catch (Exception e) {
            e.printStackTrace();
        }   
        return analyticItems;
    }
    
    /**
     * CODFUNC and CODEMP must be present in the body. Gson returns null for a missing member,
     * getAsString then throws, and the method returns null. REFERENCIA is read through JsonUtils.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        try {
        	String codFunc = requestBody.get("CODFUNC").getAsString();
            String codEmp = requestBody.get("CODEMP").getAsString();
            String referencia = JsonUtils.getString(requestBody, "REFERENCIA");
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
			sql.appendSql(" FUN.CODFUNC");
			sql.appendSql(" ,FER.DTPREVISTA AS CHAVE");
			// The day count from now to the planned date depends on the dialect. On Oracle the
			// date difference is truncated, so a date 10.75 days ahead gives 10. Otherwise
			// DATEDIFF counts the day boundaries crossed between the two dates.
			if (jdbc.isOracle()) {
				sql.appendSql(" ,TRUNC(FER.DTPREVISTA - sysdate) AS VALOR");	
			}else {
				sql.appendSql(" ,ROUND(DATEDIFF(DAY, GETDATE(), FER.DTPREVISTA), 1) AS VALOR");
			}
			sql.appendSql(" ,FER.DTPREVISTA ");
			sql.appendSql(" FROM ");
			sql.appendSql(" TFPFER FER");
			sql.appendSql(" INNER JOIN TFPFUN FUN ON FER.CODEMP = FUN.CODEMP AND FER.CODFUNC = FUN.CODFUNC");
			// Only vacations not currently being taken (ATUALFERGOZ = 'N') and with no departure
			// date recorded are counted.
			sql.appendSql(" WHERE FER.ATUALFERGOZ = 'N' AND FER.DTSAIDA IS NULL ");
			// The window runs from the reference date up to six months later through the addmonths
			// macro. MacroTranslator rewrites that macro for the current dialect before the query
			// executes.
			sql.appendSql(" AND FER.DTPREVISTA >= :REFERENCIA AND FER.DTPREVISTA <= addmonths(:REFERENCIA, 6) AND FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC ");
			sql.setNamedParameter("CODEMP",codEmp);
			sql.setNamedParameter("CODFUNC",codFunc);
			sql.setNamedParameter("REFERENCIA",referencia);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			
			return sql.executeQuery();
        } catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
