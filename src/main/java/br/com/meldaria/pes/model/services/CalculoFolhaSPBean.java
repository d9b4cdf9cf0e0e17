package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalculator;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.NoPermissionException;
import br.com.meldaria.pes.model.helpers.BeneficiosHelper;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.pes.model.helpers.PermissoesHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import javax.ejb.SessionBean;

/**
 * Session bean that exposes payroll calculation services, among them running
 * and tracking a calculation, confirming a payroll, and looking up admission
 * dates and provisions for an employee.
 */
public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds both directions in one map: a one-character code gives the display name, and the
	 * display name gives the code. Codes and names must never collide, or one entry would
	 * overwrite the other.
	 */
	private static HashMap<String, String> mapTipoFolhas = new HashMap<String, String>();
	static
	{
	    mapTipoFolhas.put("A", "Adiantamento");
        mapTipoFolhas.put("D", "13\u00BA Sal\u00E1rio");
        mapTipoFolhas.put("F", "F\u00E9rias");
        mapTipoFolhas.put("1", "F\u00E9rias Partidas");
        mapTipoFolhas.put("2", "F\u00E9rias Partidas 2");
        mapTipoFolhas.put("L", "Resili\u00E7\u00E3o");
        mapTipoFolhas.put("N", "Normal");
        mapTipoFolhas.put("P", "Pensionista");
        mapTipoFolhas.put("R", "Rescis\u00E3o");
        mapTipoFolhas.put("S", "Semanal");
        mapTipoFolhas.put("C", "Rescis\u00E3o Complementar");
        mapTipoFolhas.put("U", "Participa\u00E7\u00E3o nos Lucros");
        mapTipoFolhas.put("O", "Complementar");
        mapTipoFolhas.put("T", "Aut\u00F4nomo");
        mapTipoFolhas.put("I", "Intermitente");
        
        // Reverse entries. They must stay in step with the code-to-name entries above whenever a
        // payroll type is added or renamed.
        mapTipoFolhas.put("Adiantamento","A");
        mapTipoFolhas.put("13\u00BA Sal\u00E1rio" ,"D");
        mapTipoFolhas.put("F\u00E9rias"         ,"F");
        mapTipoFolhas.put("F\u00E9rias Partidas"        ,"1");
        mapTipoFolhas.put("F\u00E9rias Partidas 2"       ,"2");
        mapTipoFolhas.put("Resili\u00E7\u00E3o"       ,"L");
        mapTipoFolhas.put("Normal"        ,"N");
        mapTipoFolhas.put("Pensionista"   ,"P");
        mapTipoFolhas.put("Rescis\u00E3o"        ,"R");
        mapTipoFolhas.put("Semanal"       ,"S");
        mapTipoFolhas.put("Rescis\u00E3o Complementar",  "C");
        mapTipoFolhas.put("Participa\u00E7\u00E3o nos Lucros", "U");
        mapTipoFolhas.put("Complementar", "O");
        mapTipoFolhas.put("Aut\u00F4nomo",        "T");
        mapTipoFolhas.put("Intermitente",  "I");
	}
	
	
	/**
	 * Runs the calculation and replies with its result, or with an error object. When permission
	 * is denied, the access-denied response is written and the method returns early, but the
	 * finally block still overwrites it with the empty result object.
	 */
	public void calcular(ServiceContext ctx) throws Exception {		
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		JsonObject txResult = new JsonObject();
		JsonObject result = new JsonObject();
		
		try
		{
			JsonObject res = CalculoHelper.executaCalculo(requestBody);
			
			txResult.add("result", res);
			
			// Reads back the same object that was just added, so the reply is the helper's result.
			result = JsonUtils.getJsonObject(txResult, "result");			
		}
		catch (Exception e)
		{
			// The transaction is marked for rollback before the response is built, so a failed
			// calculation leaves nothing persisted.
			if (context != null)
			{
				context.setRollbackOnly();
			}
			
			if (e instanceof NoPermissionException)
			{
				PermissoesHelper.noAccessResponse(ctx);
				
				return;
			}
			
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao processar clculo.", e);
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Validates benefit movements for one employee, or for each employee in "funcs" when "indaut"
	 * equals "aut". In that mode the top-level codes are ignored, and an empty array validates
	 * nothing.
	 */
	public void validaMovimentosBeneficios(ServiceContext ctx) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject requestBody = ctx.getJsonRequestBody();
        JsonObject params = JsonUtils.getJsonObject(requestBody, "params");
        
        String indaut = JsonUtils.getString(params, "indaut");
        String dtRef = JsonUtils.getString(params, "dataRef");
        // Forces the day to "01" and keeps the rest, so any date in the month maps to the first
        // day; for example "15/03/2024" becomes "01/03/2024". The substring assumes a
        // two-character day prefix, and a null or shorter "dataRef" throws before any session is
        // opened.
        dtRef = "01" + dtRef.substring(2);
        Timestamp dataRef = TimeUtils.buildTimestamp(dtRef);
        // Throws if "tipoFol" is absent, because getAsJsonPrimitive then returns null.
        String tipoFol = params.getAsJsonPrimitive("tipoFol").getAsString();
        BigDecimal codEmp = JsonUtils.getBigDecimal(params, "codEmp");
        BigDecimal codFunc = JsonUtils.getBigDecimal(params, "codFunc");
        
        try
        {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();

            jdbc.openSession();
    
            if ("aut".equals(indaut))
            {               
                JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
                
                Iterator<JsonElement> ite = funcs.iterator();                
                
                while(ite.hasNext())
                {
                    JsonObject func = ite.next().getAsJsonObject();
                    
                    codEmp = JsonUtils.getBigDecimal(func, "CODEMP");
                    codFunc = JsonUtils.getBigDecimal(func, "CODFUNC");
                    
                    BeneficiosHelper.validaMovimentosBeneficio(jdbc, codEmp, codFunc, dataRef, tipoFol);
                }             
            }
            else 
            {            
                BeneficiosHelper.validaMovimentosBeneficio(jdbc, codEmp, codFunc, dataRef, tipoFol);
            }
        }
        catch (Exception e)
        {
            // Rethrown as is. Unlike the other services, this one writes no error response, so the
            // caller sees the exception.
            throw e;
        }
        finally
        {
            JdbcWrapper.closeSession(jdbc);

            JapeSession.close(hnd);
        }
    }
	
	
    /**
     * Reports progress of a running calculation looked up by key. Every failure is answered with
     * an error object instead of being thrown.
     */
    public void getCalculationStatus(ServiceContext ctx) throws Exception 
	{		
		JsonObject resultJson = new JsonObject();	
		
		int error_type = 0;
		
		try
		{		
			if (ctx.getJsonRequestBody().get("key") == null)
			{				
				// Set but never read after this point; the reply does not depend on it.
				error_type = 1;
				
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00215", new Exception("Chave para consulta do status do c\u00e1lculo n\u00e3o informada."));
			}
			
			String key = ctx.getJsonRequestBody().getAsJsonPrimitive("key").getAsString();
			
			PayrollCalculator calculo = PayrollCalculator.getCalculo(key);
			
			if (calculo == null)
			{				
				error_type = 0;
				
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00216", new Exception("C\u00e1lculo solicitado n\u00e3o encontrado para chave fornecida."));
			}
			
			resultJson = FolhaReturnObject.createSuccessReturnObject();	
			
			resultJson.addProperty("textualStatus", calculo.getTextualStatus());
			resultJson.addProperty("porcentagem", calculo.getPercentage());
			resultJson.addProperty("media", calculo.getMedia());
			resultJson.addProperty("qtd", calculo.getQtd());
		    resultJson.addProperty("estagio", calculo.getEstagio());
		}
		catch (Exception e)
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel carregar o status do c\u00e1lculo.", e);
			
			if (context != null)
			{
				context.setRollbackOnly();
			}
		}
		
		ctx.setJsonResponse(resultJson);
	}
    
    /**
     * Drops the calculation registered under the key, so later status requests for that key report
     * it as not found.
     */
    public void reconheceFinalizacaoCalculo(ServiceContext ctx) throws Exception
	{
		JsonObject result = null;
		
		try
		{
			if (ctx.getJsonRequestBody().get("key") == null)
			{
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00451", new IllegalArgumentException("A chave do c\u00e1lculo para finaliza\u00e7\u00e3o n\u00e3o foi informada"));
			}
			
			String key = ctx.getJsonRequestBody().get("key").getAsString();
			
			PayrollCalculator.removeCalculo(key);
					
			result = FolhaReturnObject.createSuccessReturnObject();
		}
		catch (Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}
	
	
    /**
     * Confirms the payroll sent in the request. Parsing happens before the session opens, so
     * malformed input throws out of the method without an error response.
     */
    public void persistPayroll(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject resultJson = new JsonObject();

		Payroll payroll = Payroll.fromJson((JsonObject)requestBody.get("payroll"));
		
		PayrollPersister persister = new PayrollPersister();
		
		try
		{
			hnd = JapeSession.open();
	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			jdbc = dwfEntityFacade.getJdbcWrapper();
	
			jdbc.openSession();
			
			persister.persist(payroll, true, false);
			
			resultJson = FolhaReturnObject.createSuccessReturnObject("folha", payroll.toJson());
		}
		catch (Exception e)
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel confirmar a folha de pagamento!", e);
			
			if (context != null)
			{
				context.setRollbackOnly();
			}
		}
		finally
		{
			// The response is written before the session closes, so an exception thrown while
			// closing does not replace it.
			ctx.setJsonResponse(resultJson);
			
			JdbcWrapper.closeSession(jdbc);
	
			JapeSession.close(hnd);
		}
	}
	
	
    public void getDataAdm(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject resultJson = null;
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			String codEmp  = JsonUtils.getString(requestBody, "CODEMP");
			String codFunc = JsonUtils.getString(requestBody, "CODFUNC");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			res = sql.executeQuery();
			
			resultJson = new JsonObject();
			// With no matching employee the reply is still a success, with an empty object and no
			// "dtAdm". A null DTADM makes the formatter throw and becomes the error response.
			if (res.next()) {
				resultJson.addProperty("dtAdm", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
			}
			
			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Recuperar Data de Admiss\u00e3o do Funcion\u00e1rio", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(resultJson);
			
			if (res != null) {
				res.close();
				res = null;
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void getProvInfo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject resultJson = null;
		
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
	
			sql = new NativeSql(jdbc);
			// The same statement is executed once per provision, so it is prepared once and reused
			// with fresh parameters on each pass.
			sql.setReuseStatements(true);
			
			sql.appendSql("SELECT DESCRCTA FROM TCBPLA WHERE CODCTACTB = :CODCTACTB");
			
			JsonArray provisoes = requestBody.get("PROVISAO").getAsJsonArray();
			
			for (int i = 0; i < provisoes.size(); i++) {
				BigDecimal codConta = provisoes.get(i).getAsJsonObject().get("CODCTACTB").getAsBigDecimal();
				
				sql.cleanParameters();
				sql.setNamedParameter("CODCTACTB", codConta);
				res = sql.executeQuery();
				
				// Provisions without a matching account keep no DESCRCTA. The input objects are
				// changed in place and returned in the same order.
				if (res.next()) {
					provisoes.get(i).getAsJsonObject().addProperty(
						"DESCRCTA", 
						res.getString("DESCRCTA")
					);
				}
	
				// Closed on each pass because every execution yields a new result set. After an
				// exception inside the loop the last one is not closed in finally.
				res.close();
			}
			
			resultJson = new JsonObject();
			resultJson.add("provisao", provisoes);
	
			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Recuperar Informa\u00e7\u00f5es de Provis\u00e3o", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(resultJson);
			
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	
	public void getProvisoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject requestBody = ctx.getJsonRequestBody();
			
		JsonArray provisoesFerias = new JsonArray();
		JsonArray provisoesDec = new JsonArray();
		JsonObject provisoesDetalhesFerias = null;
		JsonObject provisoesDetalhesDec = null;
		JsonObject resultJson = null;
		
		NativeSql sql = null;
		ResultSet res = null;
		ResultSet resAux = null;
		
		boolean consideraMediaProv = false;
		
		try {
			hnd = JapeSession.open();
	
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			jdbc = dwfEntityFacade.getJdbcWrapper();
	
			jdbc.openSession();
			
			String codEmp = JsonUtils.getString(requestBody, "CODEMP");
			String codFunc = JsonUtils.getString(requestBody, "CODFUNC");
			Timestamp dataRef = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "DATAREF");
	
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ");
			sql.appendSql("SAL.CODCTACTB, ");
			sql.appendSql("SAL.CREDITO, ");
			sql.appendSql("SAL.DEBITO, ");
			sql.appendSql("SAL.SALDO, ");
			// The previous balance is read from the row for the same account one month before the
			// reference, so the reference is expected to be the first day of a month for the two
			// months to line up. With no prior row the subquery yields null and SALDOANTERIOR is
			// sent as null.
			sql.appendSql("(SELECT SALDO FROM TFPSAL S WHERE S.CODEMP = :CODEMP AND S.CODFUNC = :CODFUNC AND S.REFERENCIA = ADD_MONTHS(:REFERENCIA, -1) AND S.CODCTACTB = SAL.CODCTACTB) AS SALDOANTERIOR, ");
			sql.appendSql("SAL.BAIXA, ");
			sql.appendSql("SAL.VLRBASE, ");
			sql.appendSql("SAL.VLRPARCELA, ");
			sql.appendSql("SAL.VLRINCORPORACAO, ");
			sql.appendSql("SAL.VLRMEDIA, ");
			sql.appendSql("SAL.VLRSALARIO, ");
			sql.appendSql("SAL.TIPPROVISAO, ");
			sql.appendSql("SAL.MESDIREITO, ");
			sql.appendSql("SAL.DIASFERIAS, ");
			sql.appendSql("FUN.DTADM, ");
			sql.appendSql("PLA.DESCRCTA ");	
			sql.appendSql("FROM TFPSAL SAL ");
			sql.appendSql("INNER JOIN TCBPLA PLA ON PLA.CODCTACTB = SAL.CODCTACTB ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = SAL.CODEMP AND FUN.CODFUNC = SAL.CODFUNC ");
			sql.appendSql("WHERE SAL.CODEMP = :CODEMP AND SAL.CODFUNC = :CODFUNC AND SAL.REFERENCIA = :REFERENCIA ");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dataRef);
			
			// The first result set stays open while the same NativeSql is reset and reused for the
			// second query. Rows are read from it only after the parameter lookup below, so that
			// setting is known before any row is turned into JSON.
			res = sql.executeQuery();
			
			sql.resetSqlBuf();
			sql.cleanParameters();
			
			sql.appendSql("SELECT CONSIDERAMEDIAPROV FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPEMP WHERE CODEMP = :CODEMP)");
			sql.setNamedParameter("CODEMP", codEmp);
			
			resAux = sql.executeQuery();
			
			if (resAux.next()) {
				// Only "S" turns on the average value; any other value or a missing row leaves it
				// off. A null column value here throws and the whole request fails with the
				// generic error.
				if (resAux.getString("CONSIDERAMEDIAPROV").equals("S")) {
					consideraMediaProv = true;
				}
			}
			
			while (res.next()) {
				JsonObject aux = new JsonObject();
				
				aux.addProperty("CODCTACTB", res.getBigDecimal("CODCTACTB"));
				aux.addProperty("CREDITO", res.getBigDecimal("CREDITO"));
				aux.addProperty("DEBITO", res.getBigDecimal("DEBITO"));
				aux.addProperty("SALDO", res.getBigDecimal("SALDO"));
				aux.addProperty("SALDOANTERIOR", res.getBigDecimal("SALDOANTERIOR"));
				aux.addProperty("BAIXA", res.getBigDecimal("BAIXA"));
				aux.addProperty("VLRBASE", res.getBigDecimal("VLRBASE"));
				aux.addProperty("VLRPARCELA", res.getBigDecimal("VLRPARCELA"));				
				aux.addProperty("TIPPROVISAO", res.getString("TIPPROVISAO"));
				aux.addProperty("DESCRCTA", res.getString("DESCRCTA"));
				
				// Any type other than "F", including null, goes to the thirteenth-salary group. A
				// null TIPPROVISAO throws on equals and ends the request with the error response.
				if (res.getString("TIPPROVISAO").equals("F")) {
					provisoesFerias.add(aux);
					
					// Detail fields come from the first row of each group only, so later rows of
					// the same type never change them. When a group has no rows its detail object
					// stays null and is added to the response as JSON null.
					if (provisoesDetalhesFerias == null) {
						provisoesDetalhesFerias = new JsonObject();
						
						provisoesDetalhesFerias.addProperty("VLRSALARIO", res.getBigDecimal("VLRSALARIO"));
						
						if (consideraMediaProv) {
							provisoesDetalhesFerias.addProperty("VLRMEDIA", res.getBigDecimal("VLRMEDIA"));
						}
						
						provisoesDetalhesFerias.addProperty("VLRINCORPORACAO", res.getBigDecimal("VLRINCORPORACAO"));
						provisoesDetalhesFerias.addProperty("MESDIREITO", res.getBigDecimal("MESDIREITO"));
						// Vacation days exist only in the vacation detail. The thirteenth-salary
						// detail below has no such field.
						provisoesDetalhesFerias.addProperty("DIASFERIAS", res.getBigDecimal("DIASFERIAS"));
						provisoesDetalhesFerias.addProperty("DTADM", res.getString("DTADM"));
					}
				}
				else {
					provisoesDec.add(aux);
					
					if (provisoesDetalhesDec == null) {
						provisoesDetalhesDec = new JsonObject();
						
						provisoesDetalhesDec.addProperty("VLRSALARIO", res.getBigDecimal("VLRSALARIO"));
						
						if (consideraMediaProv) {
							provisoesDetalhesDec.addProperty("VLRMEDIA", res.getBigDecimal("VLRMEDIA"));
						}
						
						provisoesDetalhesDec.addProperty("VLRINCORPORACAO", res.getBigDecimal("VLRINCORPORACAO"));
						provisoesDetalhesDec.addProperty("MESDIREITO", res.getBigDecimal("MESDIREITO"));
						provisoesDetalhesDec.addProperty("DTADM", res.getString("DTADM"));
					}
				}
			}
			
			resultJson = new JsonObject();
			
			resultJson.add("provisoesFerias", provisoesFerias);
			resultJson.add("provisoesDec", provisoesDec);
			
			resultJson.add("provisoesDetalhesFerias", provisoesDetalhesFerias);
			resultJson.add("provisoesDetalhesDec", provisoesDetalhesDec);	
			
			resultJson = FolhaReturnObject.createSuccessReturnObject("provisionData", resultJson);
		}
		catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel encontrar provis\u00f5es para esta folha!", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(resultJson);
			
			if (res != null) {
				res.close();
				res = null;
			}
			
			if (resAux != null) {
				resAux.close();
				resAux = null;
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
		
}
