/*
 * Remote handlers for eSocial pending items. Each method reads its parameters from the JSON
 * request body, calls a static PendenciaseSocialHelper method, and writes a JsonObject back with
 * setJsonResponse in finally, so a response is set whether the call succeeds or fails. Failures
 * are caught, printed and turned into an exception return object instead of being thrown. The
 * three readers wrap their array in a success object under a named key, while the three write
 * operations build no success object.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.PendenciaseSocialHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;

public class PendenciaseSocialSPBean extends BaseSPBean implements SessionBean
{
	private static final long serialVersionUID = 1L;

	/**
	 * STATUS and CODEMP go to the helper exactly as JsonUtils reads them; this method applies no
	 * defaults of its own.
	 */
	public void getEventos(ServiceContext ctx) throws Exception
	{
		JsonObject result = null;
		
		try
		{
			JsonObject requestBody = ctx.getJsonRequestBody();
			String STATUS = JsonUtils.getString(requestBody, "STATUS");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			JsonArray eventos = PendenciaseSocialHelper.getEventosComPendencias(STATUS, CODEMP);
			
			// The array is placed under the key "eventos"; callers must read it from that key.
			result = FolhaReturnObject.createSuccessReturnObject("eventos", eventos);
		}
		catch (Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos com pendências do eSocial.");
			e.printStackTrace(); // NOSONAR
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Same pattern as getEventos, with EVENTO added as a third filter; the result goes under the
	 * key "pendencias".
	 */
	public void getPendencias(ServiceContext ctx) throws Exception
	{
		JsonObject result = null;
		
		try
		{
			JsonObject requestBody = ctx.getJsonRequestBody();
			String EVENTO = JsonUtils.getString(requestBody, "EVENTO");
			String STATUS = JsonUtils.getString(requestBody, "STATUS");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			JsonArray pendenciaseSocial = PendenciaseSocialHelper.getPendencias(EVENTO, STATUS, CODEMP);
			
			result = FolhaReturnObject.createSuccessReturnObject("pendencias", pendenciaseSocial);
		}
		catch (Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as pendências do eSocial.");
			e.printStackTrace(); //NOSONAR
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}

	public void incluirPendenciaeSocial(ServiceContext ctx) throws Exception
	{
		JsonObject result = null;

		// A new formatter is created on each call because SimpleDateFormat is not thread-safe, so
		// no instance is shared between concurrent requests.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try
		{
			JsonObject requestBody = ctx.getJsonRequestBody();
			String evento = JsonUtils.getString(requestBody, "EVENTO");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String chave = JsonUtils.getString(requestBody, "CHAVE");
			String referencia = JsonUtils.getString(requestBody, "REFERENCIA");
			// REFERENCIA must be day/month/four-digit year and parses to midnight of that day in
			// the server's default time zone. The formatter is lenient, so day 31 in a 30-day
			// month rolls over to the first day of the next month. Text that cannot be parsed
			// throws ParseException, which is caught below.
			Timestamp referenciaTs = new Timestamp((sdf.parse(referencia)).getTime());

			// The helper takes the company first, then event, key and reference timestamp, which
			// is not the order the fields are read in.
			PendenciaseSocialHelper.incluirPendencia(codEmp, evento, chave, referenciaTs);
		}
		catch (Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# incluir pendência do eSocial.");
			e.printStackTrace(); // NOSONAR
		}
		finally
		{
			// On success result is still null at this point, so no success object is written.
			ctx.setJsonResponse(result);
		}
	}

	public void finalizarPendencias(ServiceContext ctx) throws Exception
	{	
		JsonObject result = null;

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try
		{
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			String referencia = JsonUtils.getString(requestBody, "REFERENCIA");
			// Uses the same lenient day/month/year parsing as incluirPendenciaeSocial, with
			// midnight in the default zone.
			Timestamp referenciaTs = new Timestamp((sdf.parse(referencia)).getTime());
			
			// Only a reference date and a company are given, so the helper decides which pending
			// items fall under that pair.
			PendenciaseSocialHelper.finalizarPendencias(referenciaTs, CODEMP);
		}
		catch (Exception e)
		{
			// This is the only handler here whose failure object also receives the exception
			// itself, not just the message.
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# finalizar pendências do eSocial.", e);
			e.printStackTrace(); // NOSONAR
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}

	public void removerPendencia(ServiceContext ctx) throws Exception
	{		
		JsonObject result = null;
		
		try
		{
			JsonObject requestBody = ctx.getJsonRequestBody();
			// ID is read as a String and handed to the helper unchanged.
			String ID = JsonUtils.getString(requestBody, "ID");
			PendenciaseSocialHelper.removerPendencia(ID);
		}
		catch (Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir pendência do eSocial.");
			e.printStackTrace(); // NOSONAR
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Takes no request parameters; the helper alone decides which companies are returned under the
	 * key "empresas".
	 */
	public void getEmpresas(ServiceContext ctx) throws Exception
	{
		JsonObject result = null;

		try
		{
			JsonArray empresas = PendenciaseSocialHelper.getEmpresas();
			result = FolhaReturnObject.createSuccessReturnObject("empresas", empresas);
		}
		catch (Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar as empresas.");
			e.printStackTrace(); // NOSONAR
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}
}
