/*
 * Serves the novidades calls by passing each request to NovidadesPessoalMaisHelper: listing by a
 * filter, saving one item, deleting several and setting their published flag. Every method reads
 * its input from the request body and catches any exception, printing it and replying with an
 * exception return object built from the exception's message. None of them marks a rollback.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.NovidadesPessoalMaisHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

public class PublicacaoNovidadesSPBean  extends BaseSPBean implements SessionBean {
	
	private static final long serialVersionUID = 1L;

	public void getNovidades(ServiceContext ctx) throws Exception {
		
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody  	= ctx.getJsonRequestBody();
			JsonObject filtro 			= JsonUtils.getJsonObject(requestBody, "filtro");
			
			JsonArray novidades = NovidadesPessoalMaisHelper.getNovidades(filtro);
			// The list goes under the key novidades; because the reply is set in finally, the
			// caller gets the exception object instead when the helper throws.
			result = FolhaReturnObject.createSuccessReturnObject("novidades", novidades);
			
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e); 
			
		} finally {
			ctx.setJsonResponse(result);
		}
		
	}
	
	public void persistNovidade(ServiceContext ctx) throws MGEModelException {
		
		try {
			
			JsonObject requestBody  	= ctx.getJsonRequestBody();
			JsonObject novidade 		= JsonUtils.getJsonObject(requestBody, "novidade");
			
			BigDecimal ID = JsonUtils.getBigDecimal(novidade, "id");
			
			// com id atualiza, sem id insere
			if(ID != null) {
				novidade = NovidadesPessoalMaisHelper.updateNovidade(novidade);
			} else {
				novidade = NovidadesPessoalMaisHelper.addNovidade(novidade);
			}
			
			// The reply carries the object returned by updateNovidade or addNovidade, under the
			// key novidade.
			ctx.setJsonResponse(FolhaReturnObject.createSuccessReturnObject("novidade", novidade));
			
		} catch (Exception e) {
			e.printStackTrace();
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e));
		}
		
	}
	
	public void deleteNovidades(ServiceContext ctx) throws MGEModelException {
		
		try {
			
			JsonObject requestBody  	= ctx.getJsonRequestBody();
			JsonArray novidades 		= JsonUtils.getJsonArray(requestBody, "novidades");
			
			// On success no JSON response is set here; only a failure writes one.
			NovidadesPessoalMaisHelper.deleteNovidades(novidades);
			
		} catch (Exception e) {
			e.printStackTrace();
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e));
		}
		
	}
	
	public void changePublished(ServiceContext ctx) throws MGEModelException {
		
		try {
			
			JsonObject requestBody  	= ctx.getJsonRequestBody();
			JsonArray novidades 		= JsonUtils.getJsonArray(requestBody, "novidades");
			boolean published			= JsonUtils.getBoolean(requestBody, "published");
			
			// As in deleteNovidades, only a failure sets a response; published is read once from
			// the body root and applies to every item in the array.
			NovidadesPessoalMaisHelper.changePublished(novidades, published);
			
		} catch (Exception e) {
			e.printStackTrace();
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e));
		}
		
	}
	
}
