/*
 * Service methods for working-hour schedules that read a JSON request body from the ServiceContext
 * and write a JSON response back. Two of the methods open a JapeSession and a JDBC connection,
 * then run a query or a utility call, and release both in finally. The duration method uses no
 * database. On any exception a method builds an exception return object and marks the bean's
 * context for rollback when it has one. Every method sets the response in finally, whether or not
 * an exception occurred.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class CargaHorariaSPBean extends BaseSPBean implements SessionBean {
	/**
	 * Looks up TFPHOR rows whose CODCARGAHOR equals the request's "cargaHoraria" string, so the
	 * array holds the matching codes. For example, an unknown code still yields a success object
	 * with an empty "cargasHorarias" array.
	 */
	public void getCargasHorariasCadastradas(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet res = null;
        NativeSql sql = null;
        JsonObject resultJson = null;
        JsonObject cargasHorarias = new JsonObject();
        JsonArray result = new JsonArray();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The connection from DBUtils.openConnection replaces the facade's wrapper, and it is
            // this one that the query uses and the finally block closes.
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String cargaHoraria = JsonUtils.getString(requestBody, "cargaHoraria");
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODCARGAHOR ");
            sql.appendSql("FROM TFPHOR ");
            sql.appendSql("WHERE CODCARGAHOR = :CODCARGAHOR");
            sql.setNamedParameter("CODCARGAHOR", cargaHoraria);
            res = sql.executeQuery();
            while(res.next()){
               resultJson = new JsonObject();
               resultJson.addProperty("CODCARGAHOR", res.getString("CODCARGAHOR"));
               result.add(resultJson);
            }
            cargasHorarias  = FolhaReturnObject.createSuccessReturnObject("cargasHorarias", result);
        }catch (Exception e) {
            // This replaces the empty object created at declaration, so a failed query answers
            // with the exception wrapper and not with an empty body.
            cargasHorarias = FolhaReturnObject.createExceptionReturnObject("#Falha# ao trazer as cargas horárias existentes.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(cargasHorarias);
            // Runs after the response is set, closing the result set, statement, connection and
            // session together.
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }
	/**
	 * Computes the hours between ENTRADA and SAIDA with FolhaTimeUtils and returns them as
	 * DURJORNADAESOCIAL inside a success object under "DURACAO".
	 */
	public void getDuracaoJornada(ServiceContext ctx ) throws Exception {
		
		JsonObject result= null;
		
		try {
		
			JsonObject requestBody = ctx.getJsonRequestBody();
			 
			BigDecimal entrada = null;
			BigDecimal saida = null;
		    
			// Both keys must be present. If either is missing, both values stay null and are still
			// passed to getQtdHorasNoPeriodo.
			if(requestBody.has("ENTRADA") && requestBody.has("SAIDA"))
			{		
				entrada = JsonUtils.getBigDecimal(requestBody, "ENTRADA");
				saida = JsonUtils.getBigDecimal(requestBody, "SAIDA");

			
			}
			
			BigDecimal duracao = FolhaTimeUtils.getQtdHorasNoPeriodo(entrada, saida);
			
			JsonObject obj = new JsonObject();
			
			obj.addProperty("DURJORNADAESOCIAL", duracao);
			
			result = FolhaReturnObject.createSuccessReturnObject("DURACAO", obj);

            
		} catch (Exception e)
		{
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao trazer as cargas horárias existentes.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
		} finally {
			
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Answers whether the schedule code has entries, as reported by
	 * CargaHorariaUtils.getTemLancamento, under "lancamento". Unlike the other two methods, a
	 * normal result is returned unwrapped, without a success object.
	 */
	public void getTemLancamento(ServiceContext ctx) throws Exception {

		JsonObject result  = new JsonObject();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc = DBUtils.openConnection();
		
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codCargaHor = null;
			// Without "cargaHoraria" the code stays null and is still passed on, and the object
			// created at declaration receives the property.
			if (requestBody.has("cargaHoraria")) {
				codCargaHor = JsonUtils.getBigDecimal(requestBody, "cargaHoraria");
				result = new JsonObject();
			}
			result.add("lancamento", CargaHorariaUtils.getTemLancamento(jdbc, codCargaHor));

		} catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao trazer as cargas horárias existentes.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
		}finally {
			
			// Here the connection and session are closed before the response is set, the reverse
			// of the order in getCargasHorariasCadastradas.
			DBUtils.closeConnections(jdbc,hnd);

			ctx.setJsonResponse(result);
		}
	}
}
