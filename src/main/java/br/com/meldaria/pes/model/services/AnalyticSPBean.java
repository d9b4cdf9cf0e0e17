/*
 * Session bean for analyses and an employee lookup, and every method follows the same pattern. It
 * opens a Jape session, takes the DWF facade's JDBC wrapper, reads the JSON request body and does
 * its work. In finally it closes session and wrapper and sets a FolhaReturnObject as the response.
 * getAnalises delegates to AnalyticHelper, rateAnalise and pinAnalise each rewrite one field of a
 * FolhaAnalytic record, and getFuncionarios builds a dynamic TFPFUN query whose values all go
 * through bindParam.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.AnalyticHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider.FolhaSqlProviderBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ejb.SessionBean;

public class AnalyticSPBean extends BaseSPBean implements SessionBean{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Passes the "ID" array and the whole request body to AnalyticHelper.runAnalise and returns
	 * the result under "analises". Any failure becomes an error object and marks the transaction
	 * for rollback when a context exists.
	 */
	public void getAnalises(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd 			= null;
		JdbcWrapper jdbc 			= null;
		JsonObject returnObject 	= null;
		
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			AnalyticHelper analyticHelper = new AnalyticHelper(jdbc, dwfFacade);
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonArray ids = requestBody.getAsJsonArray("ID");
			
			JsonArray analise = analyticHelper.runAnalise(ids, requestBody);
			returnObject = FolhaReturnObject.createSuccessReturnObject("analises", analise);
			
		}catch(Exception e){
			returnObject = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as análises", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		}finally{
			ctx.setJsonResponse(returnObject);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Stores the request's "rate" as SCORE on the FolhaAnalytic record whose primary key is "id".
	 * The entity is fetched for writing and a value object for editing, and setValueObject hands
	 * the edited object back to the entity.
	 */
	public void rateAnalise(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd   = null;
		JdbcWrapper jdbc 	= null;
		JsonObject result	= null;
		
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
			BigDecimal rate = JsonUtils.getBigDecimal(requestBody, "rate");
			
			PersistentLocalEntity analiseEntity = dwfFacade.findEntityByPrimaryKey("FolhaAnalytic", id);
			DynamicVO analiseVo = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FolhaAnalytic", id));		
			analiseVo.setProperty("SCORE", rate);
			analiseEntity.setValueObject((EntityVO) analiseVo);
			
			result = FolhaReturnObject.createSuccessReturnObject();
		
		}catch(Exception e){
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao avaliar análise", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		}finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Same flow as rateAnalise, but the request's "sequencia" goes into SEQUENCIA; the local named
	 * rate holds that sequence value.
	 */
	public void pinAnalise(ServiceContext ctx) throws MGEModelException{
		SessionHandle hnd   = null;
		JdbcWrapper jdbc 	= null;
		JsonObject result	= null;
		
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");
			BigDecimal rate = JsonUtils.getBigDecimal(requestBody, "sequencia");
			
			PersistentLocalEntity analiseEntity = dwfFacade.findEntityByPrimaryKey("FolhaAnalytic", id);
			DynamicVO analiseVo = ((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FolhaAnalytic", id));		
			analiseVo.setProperty("SEQUENCIA", rate);
			analiseEntity.setValueObject((EntityVO) analiseVo);
			
			result = FolhaReturnObject.createSuccessReturnObject();
		
		}catch(Exception e){
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao fixar análise", e);
		}finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Returns CODEMP, CODFUNC and NOMEFUNC from TFPFUN for a list of employee keys, optionally
	 * narrowed by IN filters, and also puts the rows in the response under "funcionarios".
	 * Example: funcList [{CODEMP:1,CODFUNC:5},{CODEMP:1,CODFUNC:7}] with parameters {CODDEP:"3,4"}
	 * builds WHERE ((CODEMP = :P0 AND CODFUNC = :P1) OR (CODEMP = :P2 AND CODFUNC = :P3)) AND
	 * CODDEP IN (:P4,:P5). P0 to P5 are bound to 1, 5, 1, 7, 3 and 4.
	 */
	public JsonArray getFuncionarios(ServiceContext ctx) throws Exception{
		SessionHandle hnd 			= null;
		JdbcWrapper jdbc 			= null;
		
		JsonArray funcionarios 		= new JsonArray();
		JsonObject result 			= new JsonObject();
		
		NativeSql sql		 		= null;
		ResultSet res 		 		= null;
		
		FolhaSqlProvider sqlProvider 	= null;
		
		StringBuilder builder = new StringBuilder();
		Map<String, Object> sqlParams = new LinkedHashMap<String, Object>();
		
		try{
			hnd 				= JapeSession.open();
			EntityFacade dwfFacade 	= EntityFacadeFactory.getDWFFacade();
			jdbc 				= dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonArray funcPks 		= JsonUtils.getJsonArray(requestBody, "funcList");
			JsonObject parameters 	= JsonUtils.getJsonObject(requestBody, "parameters");
			
			// These are the default keys read from each funcList element. A "pks" value such as
			// "EMP,FUNC" makes the code read aux.EMP and aux.FUNC instead. A value without a comma
			// makes pksArray[1] throw, which ends in the catch block's error response.
			String CODEMP = "CODEMP";
			String CODFUNC = "CODFUNC";
			
			String pks = JsonUtils.getString(requestBody, "pks");
			if(pks != null && !"".equals(pks)) {
				String[] pksArray = pks.split(",");
				CODEMP = pksArray[0];
				CODFUNC = pksArray[1];
			} 
			
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			sqlProvider = new FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
			
			Iterator<JsonElement> itFunc 	= funcPks.iterator();
			Set<Entry<String, JsonElement>> set = parameters.entrySet();
			
			builder.append("SELECT CODEMP, CODFUNC, NOMEFUNC FROM TFPFUN WHERE (");
			
			// Each key pair becomes one parenthesised condition, joined to the next by OR.
			// funcList needs at least one element, or the clause is left as an empty pair of
			// parentheses.
			while(itFunc.hasNext()){
				JsonObject aux = itFunc.next().getAsJsonObject();
				
				String codEmp	= JsonUtils.getString(aux, CODEMP);
				String codFunc 	= JsonUtils.getString(aux, CODFUNC);
				
				builder.append("(CODEMP = ");
				builder.append(bindParam(sqlParams, codEmp));
				builder.append(" AND CODFUNC = ");
				builder.append(bindParam(sqlParams, codFunc));
				builder.append(")");	
				
				if(itFunc.hasNext()){
					builder.append(" OR ");
				}
			}
			builder.append(") ");
			
			// Filter keys are spliced into the SQL as column names, so each must match the
			// identifier pattern: a letter or underscore first, then letters, digits, _, $, # or
			// dots. Any other key aborts with IllegalArgumentException, and only the values become
			// bound parameters.
			if(set.size() > 0){
				for(Entry<String, JsonElement> entry : set){
					if(!entry.getKey().matches("[A-Za-z_][A-Za-z0-9_$#.]*")){
						throw new IllegalArgumentException("Parâmetro de filtro inválido.");
					}
					builder.append(" AND ");
					builder.append(entry.getKey());
					builder.append(" IN (");
					// The values arrive as one comma-separated string, so "3,4" yields two
					// placeholders inside the IN list.
					String[] params = parameters.get(entry.getKey()).getAsString().split(",");
					for(int i =0; i < params.length; i++){
						if (i > 0){
							builder.append(",");
						}
						builder.append(bindParam(sqlParams, params[i]));
					}
					builder.append(")");
				}
			}
			
			sqlProvider.setSqlStatement(builder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			// Binding comes after getNativeSql because the NativeSql exists only once the full
			// statement has been set on the provider.
			for(Entry<String, Object> param : sqlParams.entrySet()){
				sql.setNamedParameter(param.getKey(), param.getValue());
			}
			res = sql.executeQuery();
			
			while(res.next()){
				JsonObject aux = new JsonObject();
				aux.addProperty("CODEMP", res.getString("CODEMP"));
				aux.addProperty("CODFUNC", res.getString("CODFUNC"));
				aux.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				
				funcionarios.add(aux);
			}
			result = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcionarios, sqlProvider);
		}catch(Exception e){
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e);
			if(context != null) {
				context.setRollbackOnly();
			}
			// The finally block still runs before this return, so the error object becomes the
			// response. The array holds whatever rows were added before the failure, possibly
			// none.
			return funcionarios;
		}finally{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
			ctx.setJsonResponse(result);
			
			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if(res != null){
				res.close();
				res = null;
			}
			
			if(sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
		
		return funcionarios;
	}
	
	// Registers a value as a named SQL parameter and returns its placeholder.
	private static String bindParam(Map<String, Object> sqlParams, Object value){
		// The name comes from the map size, so successive calls give P0, P1, P2 and never collide
		// while entries are added only here.
		String name = "P" + sqlParams.size();
		sqlParams.put(name, value);
		return ":" + name;
	}
}
