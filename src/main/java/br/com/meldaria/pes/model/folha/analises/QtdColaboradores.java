/*
 * Counts employees for two analyses chosen by id and shows the count as a single-item chart. For
 * id 36 it counts the users linked to a leader user. For id 52 it counts payroll records for a
 * company, payroll type and reference, optionally limited to one department, and any other id gets
 * no result set. evaluate opens a JapeSession and a JDBC session, runs getResultSet, builds the
 * item with getChartItems and adds the analysis metadata from AnalyticUtils.getAnalise. It closes
 * the sessions in finally and returns null on a zero count or an exception.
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

public class QtdColaboradores {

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
	            // A null here means an unsupported id, missing company or reference for id 52, or
	            // a query that threw.
	            if(dadosRes == null) return null;
	            
	            int numFuncionarios = 0;
	            // COUNT returns one row, and a count of zero produces no analysis.
	            if(dadosRes.next()) {
	            	numFuncionarios = dadosRes.getInt("QTD_FUNCIONARIOS");            	
	            	
	            	if(numFuncionarios == 0) {
	            		dadosRes.close();
		            	dadosRes = null;
		            	return null;
	            	}
	            }
	            
	            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();        
	            chartItems = getChartItems(id, numFuncionarios, requestBody);
	            // The count cursor is closed before the metadata is loaded through the same
	            // wrapper.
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
	            String descricao = "";
	            
	            // Only id 52 gets a subtitle, which states that the count comes from calculated
	            // payrolls.
	            if(id.equals(BigDecimal.valueOf(52))) {
	            	descricao = "Com folhas calculadas";
	            }
	            
	            return new AnalyticData(nomeAnalise, descricao, "", id, score, sequencia, chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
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
	    	// For id 36, the query counts related users (CODUSUREL) that CODUSULIDER links with
	    	// VINCULO = 'S'. It joins through TSIUSU to each user's employee record, so only
	    	// employees whose SITUACAO is not 0 or 8 are counted.
	    	if(id.equals(BigDecimal.valueOf(36))) {
	    		try {
		            String codUsu = requestBody.get("CODUSULIDER").getAsString();
		            NativeSql sql = new NativeSql(jdbc);
		            sql.appendSql("SELECT COUNT (RUS.CODUSUREL) AS QTD_FUNCIONARIOS FROM TCSRUS RUS, TSIUSU USU, TFPFUN FUN  WHERE RUS.CODUSU = :CODUSU AND RUS.VINCULO = 'S'");
		            sql.appendSql(" AND USU.CODEMP = FUN.CODEMP AND USU.CODFUNC = FUN.CODFUNC AND RUS.CODUSUREL = USU.CODUSU AND FUN.SITUACAO NOT IN (0,8)");
		            sql.setNamedParameter("CODUSU",codUsu);
		            return sql.executeQuery();
		        } catch (Exception e){
		            e.printStackTrace();
		        }
	    	} else if (id.equals(BigDecimal.valueOf(52))) {
	    		try {
		            String codEmp = requestBody.get("CODEMP").getAsString();
		            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		            String tipFolha = requestBody.get("TIPFOLHA").getAsString();
		            // Company and reference are required; without them the session is closed here
		            // and null is returned. TIPFOLHA is read before this check, so a missing
		            // TIPFOLHA throws and lands in the catch instead.
		            if(codEmp == null || referencia == null || codEmp.isEmpty()) {
		            	JdbcWrapper.closeSession(jdbc);
	            		jdbc = null;
		            	return null;
		            }
			        BigDecimal codDep = null;
			        
		            // CODDEP is optional. When it is absent or JSON null, codDep stays null and
		            // the count covers the whole company.
		            if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
		            	codDep = requestBody.get("CODDEP").getAsBigDecimal();
		            }
		             
			        NativeSql sql = new NativeSql(jdbc);
			        sql.appendSql(" SELECT ");
			        sql.appendSql("     COUNT(*) AS QTD_FUNCIONARIOS");
			        sql.appendSql(" FROM ");
			        sql.appendSql("     TFPBASTESTE");
			        sql.appendSql(" WHERE ");
			        sql.appendSql("     CODEMP = :CODEMP AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");
			        
			        // Both the department subquery and its CODDEP binding test codDep, so they are
			        // always added together. The subquery reuses the CODEMP parameter to stay
			        // within the same company.
			        if(codDep != null) {
			        	 sql.appendSql(" AND CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP)");
			        }		                
		            sql.setNamedParameter("REFERENCIA",referencia);
		            sql.setNamedParameter("CODEMP",codEmp);
		            sql.setNamedParameter("TIPFOLHA",tipFolha);
		            
		            if(codDep != null) {
		            	sql.setNamedParameter("CODDEP",codDep);
		            }
		            
		            return sql.executeQuery();
		         } catch (Exception e){
			         e.printStackTrace();
		         }
	    	}	    	
            
	        // Reached for ids other than 36 and 52, and after any caught exception.
	        return null;
	    }
	    
	    /**
	     * Builds one item whose value is the count followed by a noun: 1 gives "1 pessoa" and 3
	     * gives "3 pessoas". For id 52 the label is the reference as month/year, so a reference in
	     * March gives 03/ followed by the year. For id 36 the label stays empty.
	     */
	    private ArrayList<ChartItem> getChartItems(BigDecimal id, int numFuncionarios, JsonObject requestBody) {
	    	ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
	    	String qtdFunc = "";
	    	String descricao = "";
	    	ArrayList<String> arrayList = new ArrayList<String>();
	        try {
	        	if (numFuncionarios > 1) {
	        		qtdFunc = String.valueOf(numFuncionarios) + " pessoas";
	        	} else {
	        		qtdFunc = String.valueOf(numFuncionarios) + " pessoa";
	        	}		    	
		    	arrayList.add(qtdFunc);
		    	
		    	if (id.equals(BigDecimal.valueOf(52))) {
		    		Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		    		descricao = new SimpleDateFormat("MM/yyyy").format(referencia);
		    	}
		    	 JsonArray array = new JsonArray();
		    	 JsonObject object = new JsonObject();
		    	 object.addProperty("value", arrayList.get(0));
		    	 array.add(object);
		    	 
		    	 ChartItem chartItem = new ChartItem(descricao, array, arrayList.size(), "Reais", null);
		         analyticItems.add(chartItem);
	         }catch (Exception e) {
	             e.printStackTrace();
	         }   
	         return analyticItems;
	    }
}
