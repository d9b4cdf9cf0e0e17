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
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import java.sql.SQLException;
import java.util.ArrayList;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import java.util.Calendar;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import javax.swing.text.MaskFormatter;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.pes.model.folha.PayrollItem;
import java.util.List;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import com.meldaria.util.Base64Impl;
import java.rmi.RemoteException;
import java.sql.Blob;
import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import com.meldaria.util.JdbcUtils;
import java.util.Date;
import br.com.meldaria.f1.core.FormulaInterpreter;
import br.com.meldaria.f1.core.IFormulaProvider;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.SemEventosParaRelatorioException;
import br.com.meldaria.pes.model.folha.pdf.RelatorioMediasPDF;
import br.com.meldaria.pes.model.helpers.FileUtils;
import com.google.gson.JsonParser;
import java.util.Map;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.pes.model.folha.domain.AvisoPrevio;
import static com.meldaria.util.JsonUtils.getBigDecimal;
import static com.meldaria.util.JsonUtils.getBoolean;
import static com.meldaria.util.JsonUtils.getJsonArray;
import static com.meldaria.util.JsonUtils.getString;
import static com.meldaria.util.JsonUtils.getTimestamp;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import java.util.Arrays;

/**
 * Session bean that exposes payroll calculation services, among them running
 * and tracking a calculation, confirming a payroll, and looking up admission
 * dates and provisions for an employee.
 */
@SuppressWarnings({ "serial", "unused" })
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

	public void periodoAquisitivo(ServiceContext ctx) throws Exception
	{

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resulJson = new JsonObject();
		JsonObject resultIf = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();


			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			// SQL para buscar o período aquisitivo mais recente do funcionário.
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT DTINIAQUI, DTFINAQUI");
			// A vacation row counts only while the employee has no exit date and either has a
			// planned date or is not marked as taken, so it is open or scheduled.
			sql.appendSql(" FROM TFPFER WHERE CODEMP  = :CODEMP AND CODFUNC = :CODFUNC AND (DTPREVISTA IS NOT NULL OR (ATUALFERGOZ <> 'S'))");
			// The subquery repeats the same filters so the chosen period is the latest qualifying
			// one; if several rows share that start date, only the first one read is returned.
			sql.appendSql(" AND DTSAIDA IS NULL AND DTINIAQUI = (SELECT MAX(F.DTINIAQUI) FROM TFPFER F");
			sql.appendSql(" WHERE F.CODEMP  = :CODEMP AND F.CODFUNC = :CODFUNC AND F.DTSAIDA IS NULL AND (F.DTPREVISTA IS NOT NULL OR (F.ATUALFERGOZ <> 'S')))");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();
			// No qualifying row leaves resultIf null, and the success object is still built with
			// "dtInEFi" carrying that null value.
			if ( res.next() )
			{
				resultIf = new JsonObject();
				// Both dates are sent as dd/MM/yyyy strings, e.g. a start of 2023-03-01 becomes
				// "01/03/2023".
				SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy");

				resultIf.addProperty("DTINIAQUI", date.format(res.getDate("DTINIAQUI")));
				resultIf.addProperty("DTFINAQUI", date.format(res.getDate("DTFINAQUI")));
			}


			resulJson = FolhaReturnObject.createSuccessReturnObject("dtInEFi", resultIf);
		}
		catch ( Exception e )
		{
			// Any failure, including a bad request body, is reported with this fixed message and
			// marks the container transaction rollback-only.
			resulJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível encontrar provisões para esta folha!", e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}

		}
		finally
		{
			// The response is set before the cursor and sessions are closed, so a failure while
			// closing does not keep the reply from being set.
			ctx.setJsonResponse(resulJson);

			if ( res != null )
			{
				res.close();
				res = null;
			}

			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}



	public void getDataMedias(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// These read the primitives directly, so a missing "CODEMP" or "CODFUNC" key throws
			// and is answered through the error branch with its message.
			BigDecimal codEmp = requestBody.getAsJsonPrimitive("CODEMP").getAsBigDecimal();
			BigDecimal codFunc = requestBody.getAsJsonPrimitive("CODFUNC").getAsBigDecimal();
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = JsonUtils.getString(requestBody, "TIPFOLHA");

			// The helper opens and closes its own Jape session and JDBC connection; the ones
			// opened here are only closed in finally.
			JsonArray array = consultaMediasReferencia(codEmp, codFunc, dtRef, tipFolha);
			resultJson = FolhaReturnObject.createSuccessReturnObject("medias", array);
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			ctx.setJsonResponse(resultJson);

			if ( res != null )
			{
				res.close();
				res = null;
			}

			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns one JSON object per average row for the employee, reference and origin, ordered by
	 * event code; an empty array when nothing matches.
	 */
	private JsonArray consultaMediasReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef, String tipFolha) throws Exception
	{
		JsonArray result = new JsonArray();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();


			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MED.*,EVE.DESCREVENTO FROM TFPNEWMED MED INNER JOIN TFPEVE EVE ON MED.CODEVENTO = EVE.CODEVENTO");
			sql.appendSql(" WHERE MED.CODEMP = :CODEMP AND MED.CODFUNC = :CODFUNC AND MED.REFERENCIA = :DTREF AND MED.ORIGEM = :TIPFOLHA ORDER BY MED.CODEVENTO ASC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTREF", dtRef);
			sql.setNamedParameter("TIPFOLHA", tipFolha);

			res = sql.executeQuery();

			JsonObject media = null;
			String aux = null;
			while ( res.next() )
			{
				media = new JsonObject();
				media.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				media.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				media.addProperty("SALBASEMEDIA", res.getBigDecimal("SALBASEMEDIA"));
				media.addProperty("TIPOMEDIA", res.getString("TIPOMEDIA"));
				media.addProperty("ORIGEM", res.getString("ORIGEM"));

				// getDouble yields 0 for SQL NULL, so an empty month value is sent as 0, not null.
				media.addProperty("VLR01", res.getDouble("VLR01"));
				media.addProperty("VLR02", res.getDouble("VLR02"));
				media.addProperty("VLR03", res.getDouble("VLR03"));
				media.addProperty("VLR04", res.getDouble("VLR04"));
				media.addProperty("VLR05", res.getDouble("VLR05"));
				media.addProperty("VLR06", res.getDouble("VLR06"));
				media.addProperty("VLR07", res.getDouble("VLR07"));
				media.addProperty("VLR08", res.getDouble("VLR08"));
				media.addProperty("VLR09", res.getDouble("VLR09"));
				media.addProperty("VLR10", res.getDouble("VLR10"));
				media.addProperty("VLR11", res.getDouble("VLR11"));
				media.addProperty("VLR12", res.getDouble("VLR12"));

				// Missing month labels are sent as "-" so every one of the twelve slots always
				// carries a string.
				aux = res.getString("MESANO01");
				media.addProperty("MESANO01", aux != null ? aux : "-");
				aux = res.getString("MESANO02");
				media.addProperty("MESANO02", aux != null ? aux : "-");
				aux = res.getString("MESANO03");
				media.addProperty("MESANO03", aux != null ? aux : "-");
				aux = res.getString("MESANO04");
				media.addProperty("MESANO04", aux != null ? aux : "-");
				aux = res.getString("MESANO05");
				media.addProperty("MESANO05", aux != null ? aux : "-");
				aux = res.getString("MESANO06");
				media.addProperty("MESANO06", aux != null ? aux : "-");
				aux = res.getString("MESANO07");
				media.addProperty("MESANO07", aux != null ? aux : "-");
				aux = res.getString("MESANO08");
				media.addProperty("MESANO08", aux != null ? aux : "-");
				aux = res.getString("MESANO09");
				media.addProperty("MESANO09", aux != null ? aux : "-");
				aux = res.getString("MESANO10");
				media.addProperty("MESANO10", aux != null ? aux : "-");
				aux = res.getString("MESANO11");
				media.addProperty("MESANO11", aux != null ? aux : "-");
				aux = res.getString("MESANO12");
				media.addProperty("MESANO12", aux != null ? aux : "-");

				media.addProperty("IND01", res.getDouble("IND01"));
				media.addProperty("IND02", res.getDouble("IND02"));
				media.addProperty("IND03", res.getDouble("IND03"));
				media.addProperty("IND04", res.getDouble("IND04"));
				media.addProperty("IND05", res.getDouble("IND05"));
				media.addProperty("IND06", res.getDouble("IND06"));
				media.addProperty("IND07", res.getDouble("IND07"));
				media.addProperty("IND08", res.getDouble("IND08"));
				media.addProperty("IND09", res.getDouble("IND09"));
				media.addProperty("IND10", res.getDouble("IND10"));
				media.addProperty("IND11", res.getDouble("IND11"));
				media.addProperty("IND12", res.getDouble("IND12"));

				// TOTAL and MEDIA are copied as stored; nothing is recomputed from the monthly
				// values here.
				media.addProperty("TOTAL", res.getDouble("TOTAL"));
				media.addProperty("MEDIA", res.getDouble("MEDIA"));

				result.add(media);
			}
		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			if ( res != null )
			{
				res.close();
				res = null;
			}

			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return result;
	}


	/**
	 * Deletes the single payroll sent in the request body; the payroll is parsed before the try,
	 * so a malformed body throws to the caller instead of producing an error reply.
	 */
	public void excluiFolha(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		JsonObject requestBody = ctx.getJsonRequestBody();

		ArrayList<Payroll> payrollList = new ArrayList<Payroll>();

		Payroll payroll = Payroll.fromJson((JsonObject) requestBody.get("payroll"));
		// Only the literal "N" sets the flag here, so any other value or an absent key leaves
		// tabelaTeste false; the batch services below read the same key differently.
		boolean tabelaTeste = "N".equals(JsonUtils.getString(requestBody, "tabelateste"));
		boolean excluiAvisoPrevio = false;

		if ( requestBody.has("excluiAvisoPrevio") )
		{
			excluiAvisoPrevio = "S".equals(JsonUtils.getString(requestBody, "excluiAvisoPrevio"));
		}

		try
		{
			hnd = JapeSession.open();
			// The connection comes from DBUtils here, unlike the other services, which take it
			// from the DWF facade.
			jdbc = DBUtils.openConnection();
			payrollList.add(payroll);
			resultJson = CalculoHelper.excluiFolhas(jdbc, payroll.getCodEmp(), payroll.getDatRefTimestamp(), payrollList, payroll.getTipFolha(), tabelaTeste, excluiAvisoPrevio);
			// The helper result is marked with "resultado" before being wrapped as the success
			// payload.
			resultJson.addProperty("resultado", "sucesso");
			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch ( SQLException e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject("Erro no SQL ao excluir folha do funcionário", e);
			// Rollback só quando for exceção;
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível excluir a folha do funcionário", e);
			// Rollback só quando for exceção;
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}


	/**
	 * Deletes the payrolls of a list of employees for one company, reference and type; an empty
	 * list or no recovered payroll is an error.
	 */
	public void excluiFolhas(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// A missing "codFunc" array makes size() fail with a null pointer, which is answered
			// through the generic error branch.
			JsonArray codFuncs = requestBody.getAsJsonArray("codFunc");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			Timestamp dateRef = JsonUtils.getTimestamp(requestBody, "dataRef");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			// Here only the literal "S" turns the flag on; an absent or null "tabelateste" means
			// false.
			boolean tabelaTeste = "S".equals(JsonUtils.getString(requestBody, "tabelateste"));
			boolean excluiAvisoPrevio = false;

			if ( requestBody.has("excluiAvisoPrevio") )
			{
				excluiAvisoPrevio = "S".equals(JsonUtils.getString(requestBody, "excluiAvisoPrevio"));
			}

			PayrollPersister persister = new PayrollPersister(tabelaTeste);
			ArrayList<Payroll> payrollList = new ArrayList<Payroll>();

			StringBuilder msgErrBuilder = new StringBuilder();
			boolean temFuncs = codFuncs.size() > 0;
			boolean temFolhas = false;

			if ( temFuncs )
			{
				JsonObject aux = null;
				BigDecimal codFunc = null;
				BigDecimal seqFolha = null;

				for ( int i = 0; i < codFuncs.size(); i++ )
				{
					aux = codFuncs.get(i).getAsJsonObject();
					codFunc = JsonUtils.getBigDecimal(aux, "CODFUNC");
					seqFolha = JsonUtils.getBigDecimal(aux, "SEQFOLHA");
					// Filtrar pela Sequencia da Folha.;
					if ( seqFolha != null && seqFolha.compareTo(BigDecimal.ZERO) > 0 )
					{
						payrollList.addAll(persister.recover(codEmp, codFunc, dateRef, tipoFolha, seqFolha.intValue()));
					}
					else
					{
						payrollList.addAll(persister.recover(codEmp, codFunc, dateRef, tipoFolha));
					}
				}

				temFolhas = payrollList.size() > 0;

				if ( temFolhas )
				{
					resultJson = CalculoHelper.excluiFolhas(jdbc, codEmp, dateRef, payrollList, tipoFolha, tabelaTeste, excluiAvisoPrevio);
				}
				else
				{
					msgErrBuilder.append("Não foi possível recuperar as folhas para exclusão.");
				}
			}
			else
			{
				msgErrBuilder.append("Lista de Folhas para Exclusão está vazia.");
			}

			// Reached with temFolhas false both for an empty employee list and for employees with
			// no payroll, with the message set in each case.
			if ( !temFolhas )
			{
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01677", new Exception(msgErrBuilder.toString()));
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Deletes every payroll of the company for the reference and type; when there are none, only
	 * pending warnings in LOGFOLHA are removed and the call still succeeds.
	 */
	public void excluiPacoteFolhas(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		PayrollPersister persister = null;
		boolean excluiAvisoPrevio = false;
		ArrayList<Payroll> payrollList = new ArrayList<Payroll>();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			Timestamp dateRef = JsonUtils.getTimestamp(requestBody, "dataRef");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			// Here every value except "N", including an absent or null key, turns the flag on, the
			// opposite default from excluiFolhas.
			boolean tabelaTeste = !"N".equals(JsonUtils.getString(requestBody, "tabelateste"));

			if ( requestBody.has("excluiAvisoPrevio") )
			{
				excluiAvisoPrevio = "S".equals(JsonUtils.getString(requestBody, "excluiAvisoPrevio"));
			}

			persister = new PayrollPersister(tabelaTeste);
			payrollList.addAll(persister.recover(codEmp, dateRef, tipoFolha));

			if ( payrollList.size() > 0 )
			{
				try
				{
					resultJson = CalculoHelper.excluiFolhas(jdbc, codEmp, dateRef, payrollList, tipoFolha, tabelaTeste, excluiAvisoPrevio);
				}
				catch ( Exception e )
				{
					// Any helper failure is wrapped under one error code, so the outer reply
					// carries that wrapped message.
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01485", new Exception(e));
				}
			}
			else
			{
				// SEM FOLHAS PARA EXCLUSÃO: APAGAR AS ADVERTÊNCIAS PENDENTES EM LOGFOLHA;
				try
				{
					persister.tryDeleteAdvertenciasLogFolha(codEmp, dateRef, tipoFolha);
				}
				catch ( SQLException e )
				{
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00466", new Exception("Falha de SQL ao excluir registros da LOGFOLHA"));
				}
				catch ( Exception e )
				{
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00467", new Exception("Falha genérica ao excluir registros da LOGFOLHA,<br>" + e.getMessage()));
				}

			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		}
		catch ( Exception e )
		{
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}


	/**
	 * Reports whether the official payroll table already has at least one row for the company,
	 * reference and type.
	 */
	public void existeFolhaNaOficial(ServiceContext ctx) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject pendencia = new JsonObject();
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// All three filters are bound as strings, so the database must convert them to match
			// the numeric and date columns.
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			String referencia = JsonUtils.getString(requestBody, "dataRef");

			pendencia = FolhaReturnObject.createSuccessReturnObject("TEMFOLHA", temFolhasNaOficial(jdbc, codEmp, referencia, tipoFolha));
			pendencia.addProperty("SUCESS", true);
		}
		catch ( Exception e )
		{
			pendencia = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# conferir as folhas na  tabela oficial.", e);
			if ( this.context != null )
			{
				this.context.setRollbackOnly();
			}
		}
		finally
		{
			ctx.setJsonResponse(pendencia);
			// This calls closeSession on the instance, unlike the static call used elsewhere, so
			// jdbc must be non-null by this point.
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

	}

	private JsonArray temFolhasNaOficial(JdbcWrapper jdbc, String codEmp, String referencia, String tipoFolha) throws Exception
	{
		NativeSql sql = null;
		ResultSet rs = null;

		JsonArray result = new JsonArray();

		try
		{
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPBAS WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipoFolha);

			rs = sql.executeQuery();
			JsonObject resultJson = null;

			resultJson = new JsonObject();
			// Only the first row is probed; EXISTEFOLHA is true when any matching row exists, and
			// the result is always a one-element array.
			resultJson.addProperty("EXISTEFOLHA", rs.next());

			result.add(resultJson);

		}
		catch ( Exception e )
		{
			throw e;
		}
		finally
		{
			// The statement resources are released before the result set is closed, the reverse of
			// the order used in the other methods.
			if ( sql != null )
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if ( rs != null )
			{
				rs.close();
				rs = null;
			}
		}
		return result;
	}

	/**
	 * Realiza a cópia do pacote de folhas para as tabelas oficiais.
	 */
	public void copiaPacoteFolhasParaTabelasOficiais(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		JsonArray errList = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			// dataRef must be in dd/MM/yyyy format; a parse failure goes to the catch block and
			// becomes an error response.
			Timestamp dateRef = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").
					parse(JsonUtils.getString(requestBody, "dataRef")).getTime());
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");

			// Recupera informações necessárias:
			PayrollPersister persister = new PayrollPersister(true);
			ArrayList<Payroll> payrollList = new ArrayList<Payroll>();
			payrollList.addAll(persister.recover(codEmp, dateRef, tipoFolha));

			// Copying runs only when recover returned at least one payroll; an empty result still
			// reports success with an empty deletedFuncs.
			if(payrollList.size() > 0){
				try{
					errList = persister.copyToOfficialTables(payrollList, jdbc);
				} catch (SQLException e){
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00283", new Exception("Erro no SQL ao copiar Folha do Funcionário"));
				} catch (Exception e) {
					e.printStackTrace();
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00284", new Exception("Não foi possível copiar a folha do funcionário"));
				}
			}

			// deletedFuncs lists the employee code of every recovered payroll, including those
			// whose copy produced an entry in errList.
			JsonArray delFuncs = new JsonArray();
			Iterator<Payroll> iterator = payrollList.iterator();
			while(iterator.hasNext()){
				delFuncs.add(new JsonPrimitive(iterator.next().getCodFunc()));
			}

			if(errList != null){
				resultJson.add("errList", errList);
			}
			resultJson.addProperty("resultado", "sucesso");
			resultJson.add("deletedFuncs", delFuncs);
			resultJson = FolhaReturnObject.createSuccessReturnObject("retorno", resultJson);
		} catch (Exception e) {
			// Any failure marks the container transaction for rollback when a context exists, so
			// work done through jdbc in this call is undone rather than committed.
			resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally so the caller always receives either the success or
			// the exception object, even when closing the sessions runs afterwards.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Recupera as incidências para o E-Social.
	 */
	public void getTotaisIncidenciasEsocial(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			JsonObject folha = (JsonObject) JsonUtils.getJsonElement(requestBody, "folha");
			JsonArray eventos = (JsonArray) JsonUtils.getJsonElement(folha, "evts");
			JsonObject evento = null;
			DynamicVO eventoVo = null;

			BigDecimal identificacao;
			BigDecimal valor;
			BigDecimal tipEvento;

			BigDecimal inss = BigDecimal.ZERO;
			BigDecimal irrf = BigDecimal.ZERO;
			BigDecimal fgts = BigDecimal.ZERO;
			BigDecimal sind = BigDecimal.ZERO;

			// A folha with no "evts" array is an error rather than a result of zero totals.
			if(eventos == null){
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00739", new IllegalStateException("Não foram encontrados os eventos da folha de pagamento ao buscar as incidências do e-Social."));
			}

			for(int i = 0; i < eventos.size(); i++){
				evento = (JsonObject) eventos.get(i);
				// IDENTIFICACAO and TIPEVENTO are read from the registered event, while VALOR
				// comes from the request, so the event code sent in CODIGO must exist in
				// EventosPessoal.
				eventoVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EventosPessoal", JsonUtils.getBigDecimal(evento, "CODIGO"));
				identificacao = eventoVo.asBigDecimal("IDENTIFICACAO");
				valor = JsonUtils.getBigDecimal(evento, "VALOR");
				tipEvento = eventoVo.asBigDecimal("TIPEVENTO");
				// When the event's IDENTIFICACAO is one FolhaUtils marks as ignored, VALOR is
				// subtracted from IRRF before and independently of the incidence rules below, so
				// the same event can both subtract here and add or subtract again in the IRRF
				// block.
				if(FolhaUtils.isIgnoraAvisoFolha(identificacao.toString())){
					irrf = irrf.subtract(valor);
				}

				/*INSS*/
				ArrayList<String> codNaoIncideINCCP = FolhaUtils.getCodigosNaoIncidem("INCCP");
				String codIncCcp = eventoVo.asString("CODINCCP");
				if(codIncCcp != null){
					codIncCcp = codIncCcp.trim();
				}
				// An incidence code counts only when it is present, not blank after trimming, not
				// "0" or "00", and not in the non-incidence list that FolhaUtils returns for
				// INCCP.
				if(!(codIncCcp == null
						|| ("0".equals(codIncCcp))
						|| ("00".equals(codIncCcp))
						|| (codNaoIncideINCCP.contains(codIncCcp))
						|| ("".equals(codIncCcp)))
						){
					// TIPEVENTO 1 adds the value, 0 leaves the total unchanged and any other value
					// subtracts it; the same three-way rule is repeated for IRRF, FGTS and union.
					// For example, a type 1 event of 300 and a type 2 event of 50 give 250.
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						inss = inss.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						inss = inss.subtract(valor);
					}
				}

				/*IRRF*/
				ArrayList<String> codNaoIncideIRRF = FolhaUtils.getCodigosNaoIncidem("IRRF");
				String codIncIrrf = eventoVo.asString("CODINCIRRF");
				if(codIncIrrf != null){
					codIncIrrf = codIncIrrf.trim();
				}
				// IRRF is skipped for IDENTIFICACAO 171 even when its incidence code would apply,
				// so such an event never reaches the IRRF total through this branch.
				if(!(codIncIrrf == null 	            
						|| ("0".equals(codIncIrrf))
						|| ("00".equals(codIncIrrf))
						|| (codNaoIncideIRRF.contains(codIncIrrf))
						|| ("".equals(codIncIrrf)))
						&& 
						identificacao.compareTo(BigDecimal.valueOf(171)) != 0){
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						irrf = irrf.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						irrf = irrf.subtract(valor);
					}
				}

				/*FGTS*/
				String codIncFgts = eventoVo.asString("CODINCFGTS");
				if(codIncFgts != null){
					codIncFgts = codIncFgts.trim();
				}
				// FGTS has no FolhaUtils exclusion list; only null, blank, "0" and "00" are
				// excluded.
				if(!(codIncFgts == null 	            
						|| ("0".equals(codIncFgts))  
						|| ("00".equals(codIncFgts))
						|| ("".equals(codIncFgts)))
						){
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						fgts = fgts.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						fgts = fgts.subtract(valor);
					}
				}

				/*SINDICATO*/
				String codIncSind = eventoVo.asString("CODINCSIND");
				if(codIncSind != null){
					codIncSind = codIncSind.trim();
				}
				// For union dues, code "31" is excluded by a fixed literal rather than a
				// FolhaUtils list, along with the empty and zero codes.
				if(!(codIncSind == null 	            
						|| ("0".equals(codIncSind))  
						|| ("00".equals(codIncSind))
						|| ("31".equals(codIncSind))
						|| ("".equals(codIncSind)))
						){
					if(tipEvento.compareTo(BigDecimal.ONE) == 0){
						sind = sind.add(valor);
					} else if(tipEvento.compareTo(BigDecimal.ZERO) != 0){
						sind = sind.subtract(valor);
					}
				}

				/* valores Base */
				if(identificacao != null){
					/*Base de INSS*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(8)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(9))){
						if(resultJson.has("INSSBASE")){
							BigDecimal auxValor = resultJson.get("INSSBASE").getAsBigDecimal();
							resultJson.addProperty("INSSBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("INSSBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}

					/*Base de FGTS*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(10)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(11)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(31))){
						if(resultJson.has("FGTSBASE")){
							BigDecimal auxValor = resultJson.get("FGTSBASE").getAsBigDecimal();
							resultJson.addProperty("FGTSBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("FGTSBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}

					/*Base de IRRF*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(12)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(22)) || BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(13))){
						if(resultJson.has("IRRFBASE")){
							BigDecimal auxValor = resultJson.get("IRRFBASE").getAsBigDecimal();
							resultJson.addProperty("IRRFBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("IRRFBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}

					/*Base de Sindicato*/
					if(BigDecimalUtil.safelyEquals(identificacao, BigDecimal.valueOf(26))){
						if(resultJson.has("SINDBASE")){
							BigDecimal auxValor = resultJson.get("SINDBASE").getAsBigDecimal();
							resultJson.addProperty("SINDBASE", JsonUtils.getBigDecimal(evento, "VALOR").add(auxValor));
						} else {
							resultJson.addProperty("SINDBASE", JsonUtils.getBigDecimal(evento, "VALOR"));
						}
					}
				}

			} // Finaliza o for

			resultJson.addProperty("INSS", inss);
			resultJson.addProperty("IRRF", irrf);
			resultJson.addProperty("FGTS", fgts);
			resultJson.addProperty("SIND", sind);
			// The response is an array holding a single object that carries both the four
			// incidence totals and whichever base keys were found. A base key is absent when no
			// event matched it.
			result.add(resultJson);
			// resultJson is reused here as the envelope, so the catch block below replaces it with
			// the error object instead of sending partial totals.
			resultJson = FolhaReturnObject.createSuccessReturnObject("incidencias", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Recuperar Incidências do eSocial", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Recupera os eventos Parcelados.
	 */
	public void getEventosParcelados(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		ResultSet res = null;
		NativeSql sql = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Integer i = 0;
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			JsonArray movimentosArray = JsonUtils.getJsonArray(requestBody, "movimentos");

			// With an empty movimentos array no query runs, which avoids an empty IN (), and the
			// call returns an empty list.
			if(movimentosArray.size() > 0){
				StringBuffer buffer = new StringBuffer();
				ArrayList<String> codigosEvento = new ArrayList<String>();
				JsonObject movimento = null;
				for (JsonElement jsonElement : movimentosArray) {
					// se não for o primeiro elemento coloca uma vírgula
					if(i > 0){
						buffer.append(",");
					}
					movimento = jsonElement.getAsJsonObject();
					// cada código entra como parâmetro nomeado da lista IN
					buffer.append(":CODEVENTO").append(i);
					codigosEvento.add(JsonUtils.getString(movimento, "CODIGO"));
					i++;
				}

				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT SEQUENCIA, CODEVENTO, PRAZO, PRAZOTOTAL, REFERENCIA FROM TFPMOV");
				// Only installment rows are returned: PRAZO must be nonzero and PRAZOTOTAL set,
				// for the given company, employee and reference date.
				sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND PRAZO <> 0");
				sql.appendSql(" AND PRAZOTOTAL IS NOT NULL AND REFERENCIA = :REFERENCIA AND CODEVENTO IN (");
				sql.appendSql(buffer.toString());
				sql.appendSql(")");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", referencia);
				for (int j = 0; j < codigosEvento.size(); j++) {
					sql.setNamedParameter("CODEVENTO" + j, codigosEvento.get(j));
				}

				res = sql.executeQuery();

				while (res.next()) {
					resultJson = new JsonObject();
					resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
					resultJson.addProperty("PRAZO", res.getBigDecimal("PRAZO"));
					resultJson.addProperty("PRAZOTOTAL", res.getBigDecimal("PRAZOTOTAL"));
					// REFERENCIA is formatted as dd/MM/yyyy to match the input format the other
					// services use.
					resultJson.addProperty("REFERENCIA", sdf.format(res.getTimestamp("REFERENCIA")));
					resultJson.addProperty("SEQUENCIA", res.getString("SEQUENCIA"));
					result.add(resultJson);
				}
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("eventosParcelados", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Erro ao recuperar o evento e suas parcelas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the result set and statement are released, so an
			// exception while closing them does not replace the response already assigned.
			ctx.setJsonResponse(resultJson);

			if(res != null){
				res.close();
				res = null;
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns the eSocial rubric nature and the four incidence codes of one event, each with its
	 * description taken from its own lookup table by correlated subquery. An unknown event yields
	 * an empty list.
	 */
	public void getIncidenciasEsocial(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			String codEvento = JsonUtils.getString(requestBody, "codEvento");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("EVE.CODNATRUBRICA,");
			sql.appendSql("(SELECT NOMENATRUBRICA FROM TFPRUB WHERE CODNATRUBRICA = EVE.CODNATRUBRICA) AS DESCRNATRUBRICA,");

			sql.appendSql("EVE.CODINCCP,");
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCCP WHERE CODIGO = EVE.CODINCCP) AS DESCRINCCP,");

			sql.appendSql("EVE.CODINCFGTS,");
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCFGTS WHERE CODIGO = EVE.CODINCFGTS) AS DESCRINCFGTS,");

			sql.appendSql("EVE.CODINCIRRF,");
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCIRRF WHERE CODIGO = EVE.CODINCIRRF) AS DESCRINCIRRF,");

			sql.appendSql("EVE.CODINCSIND,");
			// The descriptions come from scalar subqueries, so a code missing from its lookup
			// table gives a null description while the event row is still returned.
			sql.appendSql("(SELECT DESCRICAO FROM TFPINCSIND WHERE CODIGO = EVE.CODINCSIND) AS DESCRINCSIND ");

			sql.appendSql("FROM TFPEVE EVE WHERE EVE.CODEVENTO = :CODEVENTO");

			sql.setNamedParameter("CODEVENTO", codEvento);

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODNATRUBRICA", res.getString("CODNATRUBRICA"));
				resultJson.addProperty("DESCRNATRUBRICA", res.getString("DESCRNATRUBRICA"));

				resultJson.addProperty("CODINCCP", res.getString("CODINCCP"));
				resultJson.addProperty("DESCRINCCP", res.getString("DESCRINCCP"));

				resultJson.addProperty("CODINCFGTS", res.getString("CODINCFGTS"));
				resultJson.addProperty("DESCRINCFGTS", res.getString("DESCRINCFGTS"));

				resultJson.addProperty("CODINCIRRF", res.getString("CODINCIRRF"));
				resultJson.addProperty("DESCRINCIRRF", res.getString("DESCRINCIRRF"));

				resultJson.addProperty("CODINCSIND", res.getString("CODINCSIND"));
				resultJson.addProperty("DESCRINCSIND", res.getString("DESCRINCSIND"));
				result.add(resultJson);				
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("incidencias", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Recuperar Incidências do eSocial para o Evento Selecionado", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);

			if(res != null){
				res.close();
				res = null;
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Returns at most one employee, and only when their position exists in TFPCAR because of the
	 * inner join. With no match the list is empty, not an error.
	 */
	public void getFuncDetail(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codFunc = JsonUtils.getString(requestBody, "codFunc");
			String codEmp = JsonUtils.getString(requestBody, "codEmp");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT FUNC.NOMEFUNC, FUNC.MATRICULA, FUNC.IMAGEM, FUNC.SEXO, CAR.DESCRCARGO, FUNC.SITUACAO, FUNC.DTADM ");
			sql.appendSql("FROM TFPFUN FUNC INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODFUNC = :CODFUNC AND FUNC.CODEMP = :CODEMP");

			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();

			if(res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("nome", res.getString("NOMEFUNC"));
				resultJson.addProperty("codEmp", codEmp);

				// The company is looked up only after the employee row is found; the returned VO
				// is used without a null check, so a missing company ends in the error response.
				DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);

				resultJson.addProperty("nomeFantasia", empresaVO.asString("NOMEFANTASIA"));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("sexo", res.getString("SEXO"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("situacao", res.getString("SITUACAO"));
				// A null admission date makes format throw, turning the whole call into an error
				// response.
				resultJson.addProperty("dtAdmissao", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
				result.add(resultJson);
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("funcionario", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar Detalhes do Funcionário", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);

			if(res != null){
				res.close();
				res = null;
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getOcorrenciasFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		SimpleDateFormat sde = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();


			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codFunc = JsonUtils.getString(requestBody, "codFunc");
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT OCO.CODHISTOCOR, HIS.DESCRHISTOCOR, OCO.DTINICOCOR, OCO.DTFINALOCOR");
			sql.appendSql(" FROM TFPOCO OCO");
			sql.appendSql(" INNER JOIN TFPHIS HIS ON OCO.CODHISTOCOR = HIS.CODHISTOCOR");
			sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			if (jdbc.isOracle()) {
				// The reference month is bound as text in "MM/yyyy" form, such as "03" followed by
				// the year, and compared with the start and end dates formatted the same way.
				// Oracle uses TO_CHAR with 'mm/yyyy'. The other branch formats with CONVERT style
				// 103, which gives dd/mm/yyyy, and RIGHT(...,7) keeps only the month and year.
				// Both sides must keep this exact shape or no row will match.
				sql.appendSql(" AND (:REFERENCIA = TO_CHAR(OCO.DTINICOCOR,'mm/yyyy') ");
				sql.appendSql("		OR :REFERENCIA = TO_CHAR(OCO.DTFINALOCOR,'mm/yyyy')");
				// AND binds tighter than OR, so this third test is grouped on its own. It adds
				// open occurrences, those with no end date, that started before dataRef, even when
				// they started in an earlier month.
				sql.appendSql("		OR :DTREF > OCO.DTINICOCOR AND OCO.DTFINALOCOR IS NULL");
				sql.appendSql("		)");
			} else {
				sql.appendSql(" AND (:REFERENCIA = RIGHT(CONVERT(CHAR(10), OCO.DTINICOCOR,103),7) ");
				sql.appendSql("		OR :REFERENCIA = RIGHT(CONVERT(CHAR(10), OCO.DTFINALOCOR, 103),7) ");
				sql.appendSql("		OR :DTREF > OCO.DTINICOCOR AND OCO.DTFINALOCOR IS NULL");
				sql.appendSql("		)");
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", new SimpleDateFormat("MM/yyyy").format(dataRef));
			sql.setNamedParameter("DTREF", dataRef);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codigo", res.getString("CODHISTOCOR"));
				resultJson.addProperty("descricao",
						AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));

				// A null date is sent as an empty string so that the client always receives the
				// key.
				if (res.getDate("DTINICOCOR") == null)
					resultJson.addProperty("dtinit", "");
				else
					resultJson.addProperty("dtinit", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTINICOCOR")));

				if (res.getDate("DTFINALOCOR") == null)
					resultJson.addProperty("dtfim", "");
				else
					resultJson.addProperty("dtfim", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTFINALOCOR")));

				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("ocorrencias", result);
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar Ocorrências do Funcionário", e);
			// A failure marks the transaction for rollback. The error object is still sent by the
			// finally block.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before resources are closed, so the client gets an answer even
			// if a close call throws.
			ctx.setJsonResponse(resultJson);
			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				// Statement resources are released even when the query failed, and the session and
				// handle are closed last.
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		JsonObject funcionarios = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);
			JsonArray codEmps = null;
			Timestamp refAdm = null;
			String tipoFolha = null;
			Timestamp referencia = null;
			boolean autonomo = false;

			// A missing key and an explicit JSON null are both treated as not sent.
			if (requestBody.get("CODEMPS") != null && !requestBody.get("CODEMPS").isJsonNull()) {
				codEmps = JsonUtils.getJsonArray(requestBody, "CODEMPS");
			}
			if (requestBody.get("REFADM") != null && !requestBody.get("REFADM").isJsonNull()) {
				refAdm = JsonUtils.getTimestamp(requestBody, "REFADM");
			}
			if (requestBody.get("TIPOFOLHA") != null && !requestBody.get("TIPOFOLHA").isJsonNull()) {
				tipoFolha = JsonUtils.getString(requestBody, "TIPOFOLHA");
			}
			if (requestBody.get("REF") != null && !requestBody.get("REF").isJsonNull()) {
				referencia = JsonUtils.getTimestamp(requestBody, "REF");
			}
			if (requestBody.get("autonomo") != null && !requestBody.get("autonomo").isJsonNull()) {
				autonomo = JsonUtils.getBoolean(requestBody, "autonomo");
			}
			boolean hasCodSind = false;
			BigDecimal codSind = null;
			BigDecimal sequencia = null;
			String processo = null;
			Timestamp refReajuste = null;

			// The union filter turns on only when codSind is read as non-null. A read failure is
			// swallowed and leaves the remaining values null.
			if (requestBody.has("codSind")) {
				try {
					codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
					sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
					processo = JsonUtils.getString(requestBody, "processo");
					refReajuste = JsonUtils.getTimestamp(requestBody, "refReajuste");
				} catch (Exception e){
					// incomplete union data: the union filter is not applied
				}
				if (codSind != null) {
					hasCodSind = true;
				}
			}
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// The provider is built as a sub-select over the assembled query, so named parameters
			// are registered on the provider rather than on a NativeSql.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("SELECT ");
			stringBuilder.append("FUN.CODFUNC, ");
			stringBuilder.append("FUN.NOMEFUNC, ");
			stringBuilder.append("FUN.CODCATEGESOCIAL, ");
			stringBuilder.append("FUN.CODEMP, ");
			stringBuilder.append("EMP.NOMEFANTASIA, ");
			stringBuilder.append("FUN.CODDEP, ");
			stringBuilder.append("FUN.CODCARGO, ");
			stringBuilder.append("FUN.VINCULO, ");
			stringBuilder.append("FUN.CODSIND, ");
			stringBuilder.append("FUN.DTADM, ");
			stringBuilder.append("FUN.DTDEM, ");

			stringBuilder.append("DEP.DESCRDEP, ");
			stringBuilder.append("CAR.DESCRCARGO, ");
			stringBuilder.append("SIN.NOMESIND, ");
			stringBuilder.append("FUN.SEXO, ");
			stringBuilder.append("FUN.SITUACAO, ");
			stringBuilder.append("FUN.TIPSAL, ");
			stringBuilder.append("FUN.CODFUNCAO, ");
			stringBuilder.append("(SELECT VALIDADO FROM TFPBAS WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA) AS VALIDADO ");

			// The AVISOPREVIO column exists only for type "R", so the read below must check the
			// same condition.
			if ("R".equals(tipoFolha)) {
				stringBuilder.append(" , (SELECT count(*) FROM TFPAVI AVI WHERE AVI.CODEMP = FUN.CODEMP AND AVI.CODFUNC = FUN.CODFUNC AND DTCANCEL IS NULL) AVISOPREVIO ");
			}

			stringBuilder.append("FROM TFPFUN FUN ");
			stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
			stringBuilder.append("LEFT JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND ");
			stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
			stringBuilder.append("WHERE E.ATIVO = 'S' ");

			if (hasCodSind) {
				stringBuilder.append("AND FUN.CODSIND=:CODSIND ");
				stringBuilder.append("AND CODFUNC IN (SELECT CODFUNC FROM ( SELECT DISTINCT CODFUNC, ");
				stringBuilder.append("(SELECT count(*) FROM TFPCNV CNV2 WHERE CNV2.CODSIND = OCO.CODSIND AND CNV2.ANO < CNV.ANO  AND CNV2.DTASSINATURA = CNV.DTASSINATURA ");
				stringBuilder.append(" AND EXISTS ( SELECT 1 FROM VGF_TFPOCO_TFPOCORJS OCO2 WHERE OCO2.CODSIND = CNV2.CODSIND AND OCO2.PROCESSOCNV = CNV2.PROCESSO AND OCO2.SEQUENCIACNV = CNV2.SEQUENCIA  AND OCO2.CODEMP = OCO.CODEMP AND OCO2.CODFUNC = OCO.CODFUNC ) ) TEM_CNV_ANTERIOR, ");
				stringBuilder.append("(SELECT count(*) FROM TFPCNV CNV2 WHERE CNV2.CODSIND = OCO.CODSIND AND CNV2.ANO < CNV.ANO  AND CNV2.DTASSINATURA = CNV.DTASSINATURA ");
				stringBuilder.append(" AND EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.SEQUENCIACNV = CNV2.SEQUENCIA AND BAS.PROCESSO = CNV2.PROCESSO AND BAS.CODEMP = OCO.CODEMP AND BAS.CODFUNC = OCO.CODFUNC) ");
				stringBuilder.append(" ) TEM_CNV_ANTERIORES_COM_CALCULO ");
				stringBuilder.append("FROM VGF_TFPOCO_TFPOCORJS OCO ");
				stringBuilder.append("INNER JOIN TFPCNV CNV ON CNV.CODSIND = OCO.CODSIND AND OCO.PROCESSOCNV = CNV.PROCESSO AND CNV.SEQUENCIA = OCO.SEQUENCIACNV ");
				// REFERENCIA to REFERENCIAFIM is a half-open one-month window, so only
				// readjustments dated within the reference month are counted.
				stringBuilder.append("WHERE REAJUSTECCT='S' AND DTREAJUSTE >= :REFERENCIA AND DTREAJUSTE < :REFERENCIAFIM  AND OCO.CODSIND = :CODSIND AND OCO.PROCESSOCNV = :PROCESSO AND OCO.SEQUENCIACNV = :SEQUENCIA )");

				// An employee qualifies when no earlier agreement of the same union, with the same
				// signing date, touched them. They also qualify when every such earlier agreement
				// already has a calculation base for them.
				stringBuilder.append(" A WHERE TEM_CNV_ANTERIOR = 0 OR (TEM_CNV_ANTERIOR = TEM_CNV_ANTERIORES_COM_CALCULO) )");
				// Employees that already have a regular base ('O') for this reference, union,
				// process and sequence are left out, so the readjustment is not listed twice.
				stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.REFERENCIA = :REFERENCIA AND BAS.TIPFOLHA = 'O' AND BAS.CODEMP = FUN.CODEMP AND BAS.CODFUNC = FUN.CODFUNC AND BAS.SEQUENCIACNV = :SEQUENCIA AND BAS.PROCESSO = :PROCESSO AND BAS.CODSIND = :CODSIND) ");

				sqlProvider.setNamedParameter("CODSIND", codSind);
				sqlProvider.setNamedParameter("REFREAJUSTE", refReajuste);
				sqlProvider.setNamedParameter("PROCESSO", processo);
				sqlProvider.setNamedParameter("SEQUENCIA", sequencia);
			}

			// User ID zero gets no company-group restriction. Other users are limited only when
			// they belong to at least one decision group. CODUSU is bound in every case.
			if (!AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO)) {
				if (empresasGrupoDecisores.size() > 0) {
					stringBuilder.append(
							"AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
				}
			}

			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			// Autonomous workers are bond 90. Type "T" needs an 'M' movement in the reference
			// month, and other types need a TFPBSU base of type 'N'.
			if (autonomo) {
				stringBuilder.append("AND FUN.VINCULO = 90 ");

				if ("T".equals(tipoFolha)) {
					stringBuilder.append(
							"AND EXISTS (SELECT 1 FROM TFPMOV WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA AND TIPMOV = 'M') ");
				} else {
					stringBuilder.append(
							"AND EXISTS (SELECT 1 FROM TFPBSU BSU WHERE BSU.CODEMP = FUN.CODEMP AND BSU.CODFUNC = FUN.CODFUNC AND BSU.REFERENCIA = :REFERENCIA AND BSU.TIPFOLHA = 'N') ");
				}
			}

			// Types "F", "1" and "2" exclude eSocial category 111, while type "I" requires it.
			if ("F".equals(tipoFolha) || "1".equals(tipoFolha) || "2".equals(tipoFolha)) {
				stringBuilder.append(" AND FUN.CODCATEGESOCIAL <> 111 ");
			}

			// Company codes are written into the SQL as literal numbers separated by commas, not
			// as bound parameters. Each array element must be an object with a CODEMP field.
			stringBuilder.append(" AND FUN.CODEMP IN( ");
			Iterator<JsonElement> ite = codEmps.iterator();

			boolean first = true;
			while (ite.hasNext()) {
				JsonObject empresa = ite.next().getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(empresa, "CODEMP");
				if (first) {
					first = false;
				} else {
					stringBuilder.append(",");
				}
				stringBuilder.append(codEmp);
			}

			if (hasCodSind) {
				// In union mode, situation 0 is kept and only the listed bond types are allowed.
				// Otherwise situations 0 and 8 are both excluded.
				stringBuilder.append(") AND FUN.SITUACAO NOT IN (8) AND VINCULO IN(10,15,20,25,60,65,70,75) ");
			} else {
				stringBuilder.append(") AND FUN.SITUACAO NOT IN (0,8) ");
			}

			if (tipoFolha != null && tipoFolha.equals("I")) {
				stringBuilder.append(" AND CODCATEGESOCIAL = 111 AND EXISTS (SELECT 1 FROM TFPFCTI FCTI " +
						"WHERE FCTI.CODEMP = FUN.CODEMP AND FCTI.CODFUNC = FUN.CODFUNC AND FCTI.COMPARECEU = 'S' AND ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES))) ");
			}

			// Bond 99 appears only for payroll type "P" and is excluded from every other type.
			if (tipoFolha != null && tipoFolha.equals("P")) {
				stringBuilder.append(" AND FUN.VINCULO = 99");
			} else {
				stringBuilder.append(" AND FUN.VINCULO <> 99");
			}

			// An admission filter runs from refAdm through the last day of that same month.
			if (refAdm != null) {
				stringBuilder.append(" AND FUN.DTADM <= :ULTDIAREF AND FUN.DTADM >= :DTREFADM");
				sqlProvider.setNamedParameter("DTREFADM", refAdm);
				sqlProvider.setNamedParameter("ULTDIAREF", TimeUtils.getMonthEnd(refAdm));
			}

			// A reference date is required in every case. Type "I" also needs first and last day
			// of the month for the TFPFCTI overlap test.
			if (referencia != null && tipoFolha != null && tipoFolha.equals("I")) {
				sqlProvider.setNamedParameter("DATINIMES", TimeUtils.getMonthStart(referencia));
				sqlProvider.setNamedParameter("DATFIMMES", TimeUtils.getMonthEnd(referencia));
			} else if (referencia == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00740",
						new Exception("A data de referência deve ser informada."));
			}

			if (tipoFolha != null) {
				sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
			}
			if (referencia != null) {
				sqlProvider.setNamedParameter("REFERENCIA", referencia);
				// REFERENCIAFIM is REFERENCIA plus one calendar month and is the exclusive upper
				// bound of the window.
				Timestamp referenciaFim = TimeUtils.dataAdd(referencia, 1, Calendar.MONTH);
				sqlProvider.setNamedParameter("REFERENCIAFIM", referenciaFim);
			}

			// The statement is handed to the provider only after every clause and parameter is
			// set, then wrapped as a sub-select by getNativeSql.
			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
				resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				resultJson.addProperty("CODCATEGESOCIAL", res.getBigDecimal("CODCATEGESOCIAL"));
				resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
				resultJson.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
				resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
				resultJson.addProperty("DTADM", sdf.format(res.getTimestamp("DTADM")));
				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				resultJson.addProperty("CODDEP", res.getString("CODDEP"));
				resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				resultJson.addProperty("SEXO", res.getString("SEXO"));
				resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
				resultJson.addProperty("NOMESIND", res.getString("NOMESIND"));
				// VALIDADO is true only for 'S'. With no TFPBAS row the sub-select yields null,
				// which becomes false.
				resultJson.addProperty("VALIDADO", Boolean.valueOf("S".equals(res.getString("VALIDADO"))));
				if ("R".equals(tipoFolha)) {
					// Any count above zero of notices with no cancellation date counts as a
					// registered notice.
					resultJson.addProperty("AVISOPREVIOCADASTRADO", Boolean.valueOf(res.getInt("AVISOPREVIO") > 0));
				}

				result.add(resultJson);
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(funcionarios);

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

	// Lists the active payroll companies the current user may access. The list can be narrowed by
	// union (codSind) or, for SEFIP guides, by payrolls existing at the reference date.
	public void getEmpresas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray result = new JsonArray();
			StringBuffer buff = new StringBuffer();

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
					.useAsSubSelect().setOracle(jdbc.isOracle()).build();

			boolean hasCodSind = false;
			boolean hasGeracaoGuiaSEFIP = false;
			BigDecimal codSind = null;
			Timestamp referencia = null;

			if (requestBody.has("codSind")) {
				// An unparseable codSind is ignored, and the query then runs without the union
				// filter instead of failing.
				try {
					codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
				} catch (Exception e) {
					// not a valid codSind
				}

				if (codSind != null)
					hasCodSind = true;
			}

			if (requestBody.has("tipoGuia")) {
				// The SEFIP filter and its reference date are read only when tipoGuia is present.
				// Any other guide type leaves the company list unfiltered by TFPBAS.
				hasGeracaoGuiaSEFIP = "SEFIP".equals(JsonUtils.getString(requestBody, "tipoGuia"));
				referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			}


			buff.append("SELECT TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
			buff.append("FROM TSIEMP TSI INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
			buff.append("WHERE TFP.ATIVO = 'S' AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

			// filtra pelas empresas com funcionários do sindicato informado
			if (hasCodSind) {
				buff.append("AND TSI.CODEMP IN (SELECT CODEMP FROM TFPFUN WHERE TFPFUN.CODSIND = :CODSIND)");
				sqlProvider.setNamedParameter("CODSIND", codSind);
			}

			// Only companies that have at least one payroll of the listed types at the given
			// reference are eligible for SEFIP generation.
			if (hasGeracaoGuiaSEFIP) {
				buff.append(
						"AND EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.REFERENCIA = :REFERENCIA AND BAS.TIPFOLHA IN ('N','R','F','1','2','D','C','O') AND BAS.CODEMP = TSI.CODEMP)");
				sqlProvider.setNamedParameter("REFERENCIA", referencia);
			}

			sqlProvider.setSqlStatement(buff.toString());

			// CODUSU is always bound, because the base WHERE clause limits the result to companies
			// reachable through the current user's groups.
			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codemp", res.getString("CODEMP"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));

				String cgc = res.getString("CGC");
				String cnpj = cgc == null ? "" : cgc.trim();

				// Only a 14-character CNPJ gets the mask; for example "12345678000195" becomes
				// "12.345.678/0001-95". Any other length, such as an 11-digit CPF, is returned
				// untrimmed, and a null CGC stays null.
				if (cnpj.length() == 14) {
					MaskFormatter mask = new MaskFormatter("##.###.###/####-##");
					// The input holds only the digits, so the formatter inserts the dots, slash
					// and dash itself.
					mask.setValueContainsLiteralCharacters(false);
					resultJson.addProperty("cnpj", mask.valueToString(cnpj));
				} else
					resultJson.addProperty("cnpj", cgc);

				result.add(resultJson);
			}

			// The provider is passed along with the result so the response is built from the same
			// query context.
			resultJson = FolhaReturnObject.createSuccessReturnObject("empresas", result , sqlProvider);

		} catch (Exception e) {
			// Failures are answered as a JSON error object rather than thrown, and the transaction
			// is marked for rollback when a bean context exists.
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Recuperar Empresas", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally so that the success or error object is always sent
			// before the resources are released.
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

	/**
	 * Metodo utilizado para encontrar as empresas sugeridas para o cálculo de
	 * adiantamento, ordenadas pela quantidade de funcionários pendentes.
	 *
	 * @param ctx
	 *            Contexto do serviço (Service Context) com informações da requisição
	 * @throws Exception
	 */
	public void getEmpresasSugeridasCalcAdiantamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			final Timestamp dataRef = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("TSI.CODEMP, ");
			sql.appendSql("TSI.NOMEFANTASIA, ");
			sql.appendSql("COUNT (FUN.CODFUNC) AS QTDFUNC ");
			sql.appendSql("FROM TSIEMP TSI ");
			sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
			sql.appendSql("WHERE ");
			// Employees who already have an advance payroll (TIPFOLHA 'A') at the reference date
			// are not counted again.
			sql.appendSql("FUN.CODFUNC NOT IN (SELECT BAS.CODFUNC ");
			sql.appendSql("FROM TFPBAS BAS ");
			sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TIPFOLHA = 'A' ");
			sql.appendSql("AND FUN.CODFUNC = BAS.CODFUNC ");
			sql.appendSql("AND FUN.CODEMP = BAS.CODEMP) ");

			// Não inclui funcionários que possuem erro não resolvido:
			sql.appendSql(" AND FUN.CODFUNC NOT IN (SELECT LOG.CODFUNC ");
			sql.appendSql(" FROM LOGFOLHA LOG ");
			sql.appendSql(" WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql(" AND LOG.CODFUNC = FUN.CODFUNC ");
			sql.appendSql(" AND LOG.CODEMP = FUN.CODEMP ");
			// TFP.REFERENCIA equals :REFERENCIA because of the filter below, so errors are checked
			// against the same reference. Error types 0 and 1 that have not been dismissed block
			// the employee.
			sql.appendSql(" AND LOG.REFERENCIA = TFP.REFERENCIA ");
			sql.appendSql(" AND LOG.TIPFOLHA = 'A') ");

			// Only active companies are included, and employees in situations 0 or 8 or with link
			// type 99 are excluded. Employees without an advance percentage are also excluded,
			// since they have nothing to advance.
			sql.appendSql("AND TFP.ATIVO = 'S' AND FUN.SITUACAO NOT IN (0, 8) AND FUN.VINCULO <> 99 ");
			sql.appendSql("AND FUN.PERCADIANTAMENTO IS NOT NULL AND FUN.PERCADIANTAMENTO <> 0 ");
			sql.appendSql("AND TFP.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))");
			sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA ");
			// Companies with the most pending employees come first. Companies with no pending
			// employees do not appear at all, because of the inner join and the grouping.
			sql.appendSql("ORDER BY QTDFUNC DESC");

			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codemp", res.getString("CODEMP"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				// The count is sent as a string, like the other fields.
				resultJson.addProperty("qtdFunc", res.getString("QTDFUNC"));

				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("sugestoes", result);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar empresas sugeridas para Adiantamento", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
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

	/**
	 * Metodo utilizado para encontrar empresas sugeridas para cálculo da folha de pagamento no sistema.
	 *
	 * @param ctx
	 *            Contexto do serviço (Service Context) com informações da requisição
	 * @throws Exception
	 */
	public void getSugestoesCalculoMensal(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			final Timestamp dataRef = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);

			// The SQL resource must return CODEMP, NOMEFANTASIA, QTDFUNC and ADIANTAMENTO and use
			// the named parameters REFERENCIA and CODUSU.
			sql.appendSql(
					NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queSugestoesCalculoMensal.sql"));

			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codemp", res.getString("CODEMP"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("qtdFunc", res.getString("QTDFUNC"));
				resultJson.addProperty("qtdAdiantamento", res.getString("ADIANTAMENTO"));
				result.add(resultJson);
			}

			resultJson = FolhaReturnObject.createSuccessReturnObject("sugestoes", result);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao Encontrar Sugestões de Cálculo Mensal", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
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

	// Returns the salary type of one employee, but only if the employee's company is accessible to
	// the current user.
	public void getTipSalFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal CODEMP, CODFUNC;

			CODEMP = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODEMP");
			CODFUNC = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODFUNC");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT TIPSAL FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();
			// Only the first row is read. If the employee is not found or is not accessible, the
			// response is still a success, but tipSal is missing from the object.
			if (res.next()) {
				result.addProperty("tipSal", res.getString("TIPSAL"));
			}


			resultJson = FolhaReturnObject.createSuccessReturnObject("tipSal", result);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar tipo de salário do funcionário.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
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

    /**
     * Builds the "regras" response for one employee (codFunc, codEmp) in three blocks: union
     * ("sindicato"), calculation rules ("calculo") and fiscal regime ("regfiscal"). A failure in
     * any query discards every block and returns only the error object.
     */
    public void getRegras(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject regras = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

            JsonObject result = new JsonObject();

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql("SIN.CODSIND, ");
            sql.appendSql("SIN.NOMESIND, ");
            sql.appendSql(
                    "(CASE WHEN SIN.TIPHORANOTURNA = 'U' THEN 'Urbano' WHEN SIN.TIPHORANOTURNA = 'L' THEN 'Rural (Lavoura)' WHEN SIN.TIPHORANOTURNA = 'P' THEN 'Rural (Pecuaria)' END ) AS TIPHORANOTURNA ");
            sql.appendSql("FROM TFPFUN FUN ");
            sql.appendSql("INNER JOIN TFPSIN SIN ON FUN.CODSIND = SIN.CODSIND ");
            sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            // REFERENCIA is bound here although this first query does not use it. The resource
            // query run later reads the parameters already bound on this NativeSql, because it
            // sets none of its own.
            sql.setNamedParameter("REFERENCIA", dataRef);

            res = sql.executeQuery();

            // JsonObject.add replaces an existing key. If the join returns several union rows,
            // only the last one stays under "sindicato". If it returns no rows, the key is left
            // out.
            while (res.next()) {

                JsonObject resultJson = new JsonObject();

                resultJson.addProperty("codsind", res.getString("CODSIND"));
                resultJson.addProperty("nomesind", res.getString("NOMESIND"));
                resultJson.addProperty("tiphoranoturna", res.getString("TIPHORANOTURNA"));

                result.add("sindicato", resultJson);
            }

            res.close();
            // Only the SQL text is cleared here. The same NativeSql and its bound parameters are
            // reused by the next two queries.
            sql.resetSqlBuf();

            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queAbaRegraCalcFunc.sql"));

            // Rewrites the macros in the loaded SQL for the current database dialect before it
            // runs. The order matters: appending the resource text after this step would leave
            // those macros untranslated.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            res = sql.executeQuery();
            JsonObject resultJson = new JsonObject();

            // Only the first row is read. Any further rows from the rule query are ignored.
            if (res.next()) {

                if (res.getString("DESCRICAO") != null && !res.getString("DESCRICAO").isEmpty()) {
                    resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));
                }
                if (res.getString("RESPONSAVEL") != null && !res.getString("RESPONSAVEL").isEmpty()) {
                    resultJson.addProperty("RESPONSAVEL", res.getString("RESPONSAVEL"));
                }

                // From here on each flag column is compared with equals() on the column value
                // itself. A NULL in any of them throws, and the whole call then returns the error
                // object. A value outside the listed codes is simply skipped, and its key does not
                // appear in the JSON.
                if (res.getString("TIPMES").equals("C")) {
                    resultJson.addProperty("tipmes", "Comercial (30 dias)");
                } else if (res.getString("TIPMES").equals("R")) {
                    resultJson.addProperty("tipmes", "Real (30, 31 e 28)");
                }

                resultJson.addProperty("arredsalliq", res.getString("ARREDSALLIQ"));
                resultJson.addProperty("centvalores", res.getString("CENTVALORES"));

                if (res.getString("TIPARRED").equals("M")) {
                    resultJson.addProperty("tiparred", "Para Maior");
                } else if (res.getString("TIPARRED").equals("A")) {
                    resultJson.addProperty("tiparred", "Para Menor");
                }

                if (res.getString("ABATEFERDIVD").equals("N")) {
                    resultJson.addProperty("ABATEFERDIVD", "Não abate período de férias do dividendo");
                } else if (res.getString("ABATEFERDIVD").equals("S")) {
                    resultJson.addProperty("ABATEFERDIVD", "Abate período de férias do dividendo");
                }

                if (res.getString("ABATEFERDIVS").equals("N")) {
                    resultJson.addProperty("ABATEFERDIVS", "Não abate período de férias do divisor");
                } else if (res.getString("ABATEFERDIVS").equals("S")) {
                    resultJson.addProperty("ABATEFERDIVS", "Abate período de férias do divisor");
                }

                // QTDULTMESPERFER is sent only when the vacation period is "U". For "P" the month
                // count is left out.
                if (res.getString("PERFER").equals("U")) {
                    resultJson.addProperty("PERFER", "Últimos meses");
                    resultJson.addProperty("QTDULTMESPERFER", res.getString("QTDULTMESPERFER"));
                } else if (res.getString("PERFER").equals("P")) {
                    resultJson.addProperty("PERFER", "Aquisitivo");
                }

                // Unlike the neighbouring flags, any value other than "S" counts as "does not
                // consider", including values that are not "N".
                if (res.getString("DOISPERFER").equals("S")) {
                    resultJson.addProperty("DOISPERFER", "Considera Maior Média ");
                } else {
                    resultJson.addProperty("DOISPERFER", "Não considera Maior Média ");
                }

                if (res.getString("TIPODIVDFER").equals("P")) {
                    resultJson.addProperty("TIPODIVDFERDESCR", "período");
                    resultJson.addProperty("TIPODIVDFER", res.getString("TIPODIVDFER"));

                } else if (res.getString("TIPODIVDFER").equals("V")) {
                    resultJson.addProperty("TIPODIVDFERDESCR", "apenas meses com valor");
                    resultJson.addProperty("TIPODIVDFER", res.getString("TIPODIVDFER"));
                } else if (res.getString("TIPODIVDFER").equals("M")) {
                    resultJson.addProperty("TIPODIVDFERDESCR", "meses com maior com valor");
                    resultJson.addProperty("TIPODIVDFER", res.getString("TIPODIVDFER"));
                }

                resultJson.addProperty("MAIORVALQTDFER", res.getString("MAIORVALQTDFER"));

                if (res.getString("TIPODIVSFER").equals("P")) {
                    resultJson.addProperty("TIPODIVSFER", res.getString("TIPODIVSFER"));
                    resultJson.addProperty("TIPODIVSFERDESCR", "período");
                } else if (res.getString("TIPODIVSFER").equals("D")) {
                    resultJson.addProperty("TIPODIVSFER", res.getString("TIPODIVSFER"));
                    resultJson.addProperty("TIPODIVSFERDESCR", "número de meses do dividendo");
                }

                if (res.getString("PER13S").equals("D")) {
                    resultJson.addProperty("PER13S", res.getString("PER13S"));
                    resultJson.addProperty("PER13SDESCR", "Exercício atual");
                } else if (res.getString("PER13S").equals("U")) {
                    resultJson.addProperty("PER13S", res.getString("PER13S").equals("U"));
                    resultJson.addProperty("PER13SDESCR", "Últimos meses");
                }

                if (res.getString("TIPODIVD13S").equals("P")) {
                    resultJson.addProperty("TIPODIVD13S", res.getString("TIPODIVD13S"));
                    resultJson.addProperty("TIPODIVD13SDESCR", "período");
                } else if (res.getString("TIPODIVD13S").equals("V")) {
                    resultJson.addProperty("TIPODIVD13S", res.getString("TIPODIVD13S"));
                    resultJson.addProperty("TIPODIVD13SDESCR", "apenas meses com valor");
                } else if (res.getString("TIPODIVD13S").equals("M")) {
                    resultJson.addProperty("TIPODIVD13S", res.getString("TIPODIVD13S"));
                    resultJson.addProperty("TIPODIVD13SDESCR", " meses com maior valor");
                }

                resultJson.addProperty("MAIORVALQTD13S", res.getString("MAIORVALQTD13S"));

                if (res.getString("TIPODIVS13S").equals("P")) {
                    resultJson.addProperty("TIPODIVS13S", res.getString("TIPODIVS13S"));
                    resultJson.addProperty("TIPODIVS13SDESCR", "período");
                } else if (res.getString("TIPODIVS13S").equals("D")) {
                    resultJson.addProperty("TIPODIVS13S", res.getString("TIPODIVS13S"));
                    resultJson.addProperty("TIPODIVS13SDESCR", " número de meses do dividendo");

                }

                if (res.getString("PERRESC").equals("D")) {
                    resultJson.addProperty("PERRESC", res.getString("PERRESC"));
                    resultJson.addProperty("PERRESCDESCR", "duodecimal");
                } else if (res.getString("PERRESC").equals("U")) {
                    resultJson.addProperty("PERRESC", res.getString("PERRESC"));
                    resultJson.addProperty("PERRESCDESCR", "Últimos meses");
                }

                resultJson.addProperty("QTDULTMESPERRESC", res.getString("QTDULTMESPERRESC"));

                if (res.getString("DOISPERRESC").equals("N")) {
                    resultJson.addProperty("DOISPERRESC",
                            "Não considera maior média entre dois períodos da Rescisão");
                } else if (res.getString("DOISPERRESC").equals("S")) {
                    resultJson.addProperty("DOISPERRESC",
                            "Considera maior média entre dois períodos da Rescisão");
                }

                if (res.getString("TIPODIVDRESC").equals("P")) {
                    resultJson.addProperty("TIPODIVDRESC", res.getString("TIPODIVDRESC"));
                    resultJson.addProperty("TIPODIVDRESCDESCR", "período");
                } else if (res.getString("TIPODIVDRESC").equals("V")) {
                    resultJson.addProperty("TIPODIVDRESC", res.getString("TIPODIVDRESC"));
                    resultJson.addProperty("TIPODIVDRESCDESCR", "apenas meses com valor");

                } else if (res.getString("TIPODIVDRESC").equals("M")) {
                    resultJson.addProperty("TIPODIVDRESC", res.getString("TIPODIVDRESC"));
                    resultJson.addProperty("TIPODIVDRESCDESCR", " meses com maior valor");
                }

                if (res.getString("TIPODIVSRESC").equals("P")) {
                    resultJson.addProperty("TIPODIVSRESC", res.getString("TIPODIVSRESC"));
                    resultJson.addProperty("TIPODIVSRESCDESCR", "período");
                } else if (res.getString("TIPODIVSRESC").equals("D")) {
                    resultJson.addProperty("TIPODIVSRESC", res.getString("TIPODIVSRESC"));
                    resultJson.addProperty("TIPODIVSRESCDESCR", "número de meses do dividendo");

                }

                resultJson.addProperty("MAIORVALQTDRESC", res.getString("MAIORVALQTDRESC"));

                // If the rule query returns no row, "calculo" is absent from the response rather
                // than empty.
                result.add("calculo", resultJson);
            }

            res.close();
            sql.resetSqlBuf();

            // This query sets no parameters. It relies on CODFUNC and CODEMP still being bound
            // from the start of the method.
            sql.appendSql("SELECT ");
            sql.appendSql("FIS.TAXAGRPS, ");
            sql.appendSql("FIS.PERCINSS, ");
            sql.appendSql("FIS.TAXASEG, ");
            sql.appendSql("FIS.PERPAGTOFGTS, ");
            sql.appendSql("FIS.PERFGTSMENOR, ");
            sql.appendSql("FIS.PERFGTSCVA, ");
            sql.appendSql("FIS.PERCISEFIL, ");
            sql.appendSql("FIS.FATORFAP ");
            sql.appendSql("FROM TFPFUN FUN ");
            sql.appendSql("INNER JOIN TFPEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
            sql.appendSql("INNER JOIN TFPFIS FIS ON FIS.CODREGFIS = EMP.CODREGFIS ");
            sql.appendSql("WHERE FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP");

            res = sql.executeQuery();

            while (res.next()) {

                resultJson = new JsonObject();

                resultJson.addProperty("ttinss", res.getString("TAXAGRPS"));
                resultJson.addProperty("pinss", res.getString("PERCINSS"));
                resultJson.addProperty("ptseguro", res.getString("TAXASEG"));
                resultJson.addProperty("pfgts", res.getString("PERPAGTOFGTS"));
                resultJson.addProperty("pfgtsmenor", res.getString("PERFGTSMENOR"));
                resultJson.addProperty("pfgtsCVA", res.getString("PERFGTSCVA"));
                resultJson.addProperty("pifilantropia", res.getString("PERCISEFIL"));
                resultJson.addProperty("fap", res.getString("FATORFAP"));

                // As with "sindicato", only the last fiscal regime row is kept.
                result.add("regfiscal", resultJson);
            }

            regras = FolhaReturnObject.createSuccessReturnObject("regras", result);

        } catch (Exception e) {

            // The catch returns early, but the finally block still runs and sends this error
            // object as the response.
            regras = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as regras.", e);

            // Marks the container transaction for rollback so that nothing from this call is
            // committed. When there is no session context, this step is skipped.
            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        }

        finally {
            // The response is set before resources are released. Whatever value regras holds at
            // this point, success or error, is what the client receives.
            ctx.setJsonResponse(regras);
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

    /**
     * Receives the payslip events in the proventos, descontos and demonstrativos arrays. Returns
     * those whose code is a component of the base codBase, with values summed per code.
     */
    public void getEventosQueCompoeBase(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject eventosCompoe = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codBase = JsonUtils.getString(requestBody, "codBase");

            HashMap<String, JsonObject> eventos = new HashMap<>();

            // All three arrays must be present. getAsJsonArray returns null for a missing key, and
            // calling iterator() on that throws, so the call returns the error object.
            Iterator<JsonElement> proventos = requestBody.getAsJsonArray("proventos").iterator();
            Iterator<JsonElement> descontos = requestBody.getAsJsonArray("descontos").iterator();
            Iterator<JsonElement> demonstrativos = requestBody.getAsJsonArray("demonstrativos").iterator();

            // Event codes go into the IN list as numbers only
            StringBuilder stringBuilder = new StringBuilder();
            // This single flag is shared by all three loops. Only the very first code of the
            // combined input is written without a leading comma, so the list stays one
            // comma-separated sequence across the arrays.
            boolean first = true;

            while (proventos.hasNext()) {
                JsonObject provento = (JsonObject) proventos.next();
                if (first) {
                    first = false;
                    stringBuilder.append(provento.get("CODIGO").getAsBigDecimal().toPlainString());
                } else {
                    stringBuilder.append(",");
                    stringBuilder.append(provento.get("CODIGO").getAsBigDecimal().toPlainString());
                }
                // Events are merged by the code's string form. When a code repeats, its VALOR is
                // added into the first object seen. For example, code 10 with 100.00 and then
                // 50.00 is kept once with VALOR 150.00. The later object is dropped, so its DESC
                // and TIPOEVE are lost. A repeated code still appears again in the IN list.
                if (eventos.get(provento.get("CODIGO").getAsString()) != null) {
                    JsonObject aux = eventos.get(provento.get("CODIGO").getAsString());
                    aux.addProperty("VALOR",
                            JsonUtils.getBigDecimal(aux, "VALOR").add(provento.get("VALOR").getAsBigDecimal()));
                } else {
                    // The request's own JsonObject is stored, not a copy. Later additions to VALOR
                    // change that request element.
                    eventos.put(provento.get("CODIGO").getAsString(), provento);
                }
            }

            // The descontos share the same map and list as the proventos. A code that appears as
            // both a provento and a desconto is summed into one entry.
            while (descontos.hasNext()) {
                JsonObject desconto = (JsonObject) descontos.next();
                if (first) {
                    first = false;
                    stringBuilder.append(desconto.get("CODIGO").getAsBigDecimal().toPlainString());
                } else {
                    stringBuilder.append(",");
                    stringBuilder.append(desconto.get("CODIGO").getAsBigDecimal().toPlainString());
                }
                if (eventos.get(desconto.get("CODIGO").getAsString()) != null) {
                    JsonObject aux = eventos.get(desconto.get("CODIGO").getAsString());
                    aux.addProperty("VALOR",
                            JsonUtils.getBigDecimal(aux, "VALOR").add(desconto.get("VALOR").getAsBigDecimal()));
                } else {
                    eventos.put(desconto.get("CODIGO").getAsString(), desconto);
                }
            }

            while (demonstrativos.hasNext()) {
                JsonObject demonstrativo = (JsonObject) demonstrativos.next();
                if (first) {
                    first = false;
                    stringBuilder.append(demonstrativo.get("CODIGO").getAsBigDecimal().toPlainString());
                } else {
                    stringBuilder.append(",");
                    stringBuilder.append(demonstrativo.get("CODIGO").getAsBigDecimal().toPlainString());
                }
                if (eventos.get(demonstrativo.get("CODIGO").getAsString()) != null) {
                    JsonObject aux = eventos.get(demonstrativo.get("CODIGO").getAsString());
                    aux.addProperty("VALOR",
                            JsonUtils.getBigDecimal(aux, "VALOR").add(demonstrativo.get("VALOR").getAsBigDecimal()));
                } else {
                    eventos.put(demonstrativo.get("CODIGO").getAsString(), demonstrativo);
                }
            }

            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);

            sql.appendSql(
                    "SELECT EVE.CODEVENTO FROM TFPEBA EBA INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = EBA.CODEVENTOCOMP ");
            sql.appendSql(" WHERE EBA.CODEVENTOACUM = :CODEVENTOACUM AND EVE.CODEVENTO IN (");
            // Each code in the list is a BigDecimal printed with toPlainString. This keeps the
            // list in plain numeric form without exponent notation.
            sql.appendSql(stringBuilder.toString());
            sql.appendSql(")");
            sql.setNamedParameter("CODEVENTOACUM", codBase);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                // The map lookup uses the column value as text. It matches only when that text
                // equals the code's string form in the request. For example, "10" and "10.0" are
                // different keys.
                JsonObject evento = eventos.get(res.getString("CODEVENTO"));
                // Values are copied as strings, so the summed VALOR goes back as text. Only events
                // that belong to the base reach the result. Their order follows the query rows,
                // not the request.
                resultJson.addProperty("CODIGO", JsonUtils.getString(evento, "CODIGO"));
                resultJson.addProperty("VALOR", JsonUtils.getString(evento, "VALOR"));
                resultJson.addProperty("DESC", JsonUtils.getString(evento, "DESC"));
                resultJson.addProperty("TIPOEVE", JsonUtils.getString(evento, "TIPOEVE"));

                result.add(resultJson);
            }

            eventosCompoe = FolhaReturnObject.createSuccessReturnObject("eventosCompoe", result);

        } catch (Exception e) {

            eventosCompoe = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os eventos.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        }

        finally {
            ctx.setJsonResponse(eventosCompoe);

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

    /**
     * Stores the dismiss flag on one warning in LOGFOLHA, recording who made the change and when.
     * It then returns the employee's payroll status, recomputed after that change.
     */
    public void changeDismissAviso(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        JsonObject obj = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            String codErro = JsonUtils.getString(requestBody, "codErro");
            String tipErro = JsonUtils.getString(requestBody, "tipErro");
            String dismiss = JsonUtils.getString(requestBody, "dismiss");
            String teste = JsonUtils.getString(requestBody, "tabelateste");

            sql = new NativeSql(jdbc);

            // The row is chosen by company, employee, payroll type, reference date, error code and
            // error type together. If no row matches, nothing changes, and the status is still
            // computed and returned.
            sql.appendSql("UPDATE LOGFOLHA SET DISMISS=:DISMISS, CODUSUDISMISS=:USU, DTHR=:DTHR WHERE ");
            sql.appendSql(
                    "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND ");
            sql.appendSql("CODERRO=:CODERRO AND TIPERRO=:TIPERRO");

            sql.setNamedParameter("DTHR", TimeUtils.getNow());
            // The user recorded is the one authenticated for this request, not a value from the
            // body.
            sql.setNamedParameter("USU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DISMISS", dismiss);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("CODERRO", codErro);
            sql.setNamedParameter("TIPERRO", tipErro);

            sql.executeUpdate();

            // This runs after the update on the same JdbcWrapper, so the status it reads already
            // reflects the new dismiss value. Calling it before executeUpdate would return the old
            // state.
            BigDecimal status = verificaStatusFuncionario(codFunc, codEmp, tipFolha, dataRef, jdbc, dwfFacade, teste);

            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("status", status);

            obj = FolhaReturnObject.createSuccessReturnObject("resultado", jsonObject);

        } catch (Exception e) {

            // The update is undone through setRollbackOnly below, so a failed status lookup also
            // leaves the dismiss flag unchanged.
            obj = FolhaReturnObject.createExceptionReturnObject("Não foi possível arquivar os avisos.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        }

        finally {
            ctx.setJsonResponse(obj);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

	private BigDecimal verificaStatusFuncionario(String codFunc, String codEmp, String tipFolha, Timestamp dataRef, JdbcWrapper jdbc, EntityFacade dwfFacade, String teste) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal statusRes = BigDecimal.ZERO;
		try {
			PersistentLocalEntity funcEntity;
			DynamicVO funcVo;
			BigDecimal funcStatus;

			//status 4 quando há erro impeditivo (tipos 2 e 3) não dispensado
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("CASE WHEN EXISTS (SELECT 1 FROM LOGFOLHA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3) AND DISMISS = 'N') ");
			sql.appendSql("THEN 4 ");
			sql.appendSql("ELSE 0 END AS STATUS ");
			sql.appendSql("FROM LOGFOLHA ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3)");
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", dataRef);

			//verificação dos parâmetros
			boolean testeParametro = FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
			String entidade = "BaseCalculoFolhaTeste";

			res = sql.executeQuery();
			if (res.next()) {
				if(testeParametro == false) {
					entidade = "BaseCalculoFolha";
				} else {
					if("N".equals(teste)) {
						entidade = "BaseCalculoFolha";
					}
				}

				funcEntity = dwfFacade.findEntityByPrimaryKey(entidade,
						new Object[]{dataRef,codEmp,codFunc,tipFolha});

				funcVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(entidade,
						new Object[]{dataRef,codEmp,codFunc,tipFolha});
				
				statusRes = res.getBigDecimal("STATUS");
				funcStatus = funcVo.asBigDecimal("STATUS");
				if(funcStatus == null) {
					funcVo.setProperty("STATUS", statusRes);
					funcEntity.setValueObject((EntityVO) funcVo);
				} else {
					if(funcStatus.compareTo(statusRes) != 0) {
						funcVo.setProperty("STATUS", (statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes) );
						funcEntity.setValueObject((EntityVO) funcVo);
					}
				}
			}

		}
		catch(Exception e) {
			return null;
		}
		finally {
			if(res != null) {
				res.close();
				res = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return (statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes);
	}

	public void getAvisoChartData(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet resultSet = null;
		ResultSet analiseSet = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codAna = JsonUtils.getBigDecimal(requestBody, "codAna");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT REFERENCIA AS CHAVE, SALBASE AS VALOR ");
			sql.appendSql("FROM TFPBASTESTE ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND TIPFOLHA = :TIPFOLHA ");
			sql.appendSql("AND REFERENCIA <= :REFERENCIA ");
			if(jdbc.isOracle()) {
				sql.appendSql("AND REFERENCIA >= ADD_MONTHS(:REFERENCIA, -4) ");	
			} else {
				sql.appendSql("AND REFERENCIA >= DATEADD(MONTH, -4, :REFERENCIA) ");
			}
			sql.appendSql("ORDER BY REFERENCIA DESC ");

			List<JsonObject> params = JsonUtils.getJsonObjectList(requestBody.getAsJsonArray("PARAMS"));

			for(JsonObject object : params) {
				sql.setNamedParameter(JsonUtils.getString(object, "CHAVE"), JsonUtils.getString(object, "VALOR"));
			}

			resultSet = sql.executeQuery();
			
			//montar gráfico
			analiseSet = AnalyticUtils.getAnalise(jdbc, codAna);
			analiseSet.next();

			JsonObject chartData = new JsonObject();
			JsonArray axis = new JsonArray();

			//eixo de referência (data)
			JsonObject axisItem = new JsonObject();
			axisItem.addProperty("label", "Referência");
			axis.add(axisItem);

			//eixo de valores
			axisItem = new JsonObject();
			axisItem.addProperty("label", "Reais");
			axis.add(axisItem);

			chartData.add("axis", axis);

			JsonArray series = new JsonArray();
			JsonObject seriesItem = new JsonObject();

			//apenas 1 série: Salário
			seriesItem.addProperty("label", "Salário");
			series.add(seriesItem);
			chartData.add("series", series);

			chartData.addProperty("chartType", analiseSet.getString("CHARTTYPE"));

			JsonArray data = new JsonArray();
			
			JsonObject dataObj = new JsonObject();
			JsonArray valuesArray = new JsonArray();
			JsonObject valueObj = new JsonObject();
			while(resultSet.next()) {
				//mês/ano da verba do gráfico
				dataObj.addProperty("label", new SimpleDateFormat("MM/yyyy").format(resultSet.getDate("CHAVE")));
				dataObj.addProperty("quantity", BigDecimal.ZERO);
				dataObj.addProperty("unity", "Reais");
				//valor do salário
				valueObj.addProperty("value", resultSet.getBigDecimal("VALOR"));
				valuesArray.add(valueObj);
				
				dataObj.add("values", valuesArray);
				data.add(dataObj);
				
				dataObj = new JsonObject();
				valuesArray = new JsonArray();
				valueObj = new JsonObject();
			}

			chartData.add("data", data);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("chartData", chartData);
			result.addProperty("title", analiseSet.getString("NOMEANALISE"));
		}
		catch(Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar o gráfico da evolução salarial.", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(result);

			if(resultSet != null) {
				resultSet.close();
				resultSet = null;
			}
			if(analiseSet != null) {
				analiseSet.close();
				analiseSet = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void temFolhaFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();

			String codFunc = JsonUtils.getString(requestBody, "CODFUNC");
			String codEmp = JsonUtils.getString(requestBody, "CODEMP");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tipFolha = JsonUtils.getString(requestBody, "TIPFOL");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPBAS BAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");

			//para o tipo 'O', exige uma convenção do sindicato assinada na data de referência
			if("O".equals(tipFolha)) {
				sql.appendSql(" AND (SELECT COUNT(*) FROM TFPCNV CNV WHERE CNV.DTASSINATURA = BAS.REFERENCIA AND CNV.CODSIND = BAS.CODSIND ) = 1 ");
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", dataRef);

			rs = sql.executeQuery();
			if(rs.next()) {
				resultJson.addProperty("error", false);
				resultJson.addProperty("msg", "folhaJaExiste");
			}
		}
		catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar se o funcionário já possui folha.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(resultJson);
			if(rs != null) {
				rs.close();
				rs = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void setFolhaFunc(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject folha = requestBody.getAsJsonObject("folha");
			boolean alterado = JsonUtils.getBoolean(requestBody, "alterado");

			Payroll payroll = Payroll.fromJson(folha);
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			payroll.setCodUsu(codUsu);
			payroll.setSkipDelete(true);
			payroll.setAlterado(alterado);
			PayrollPersister persister = new PayrollPersister(true);
			persister.persist(payroll, true, true);

			String codFunc = JsonUtils.getString(folha, "CODFUNC");
			String codEmp = JsonUtils.getString(folha, "CODEMP");			
			Timestamp dataRef = JsonUtils.getTimestamp(folha, "DTREF");
			String tipFolha = JsonUtils.getString(folha, "TIPFOLHA");
			PersistentLocalEntity basEntity = dwfEntityFacade.findEntityByPrimaryKey("BaseCalculoFolhaTeste",
					new Object[] {dataRef, codEmp, codFunc, tipFolha});

			DynamicVO basVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BaseCalculoFolhaTeste",
					new Object[] {dataRef, codEmp, codFunc, tipFolha});
			basVo.setProperty("DIGITADO", "S");
			basVo.setProperty("CODUSU", codUsu);
			basVo.setProperty("DTALTER", new Timestamp (System.currentTimeMillis()));
			basEntity.setValueObject((EntityVO) basVo);
		}
		catch(Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível confirmar as alterações.", e));
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getInfosEvento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject json = requestBody.getAsJsonObject("jsonAddEvento");
			BigDecimal codEvento = JsonUtils.getBigDecimal(json, "CODIGO");
			String descEvento = JsonUtils.getString(json, "DESC");
			BigDecimal valor = JsonUtils.getBigDecimal(json, "VALOR");
			BigDecimal indice = JsonUtils.getBigDecimal(json, "INDICE");
			int tipoEvento = JsonUtils.getInt(json, "TIPOEVE");
			int sequencia = JsonUtils.getInt(json, "SEQUENCIA");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT BASELIQUIDO, ACUMULADOR, UNIDADE, INCSOBREMEDIAS, INTEGRACTB, IMPHOLLERIT, ");
			sql.appendSql("(SELECT USU.NOMEUSU FROM TSIUSU USU WHERE USU.CODUSU=:CODUSU) AS NOMEUSU ");
			sql.appendSql("FROM TFPEVE ");
			sql.appendSql("WHERE CODEVENTO=:CODEVENTO ");

			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			rs = sql.executeQuery();
			if(rs.next()) {
				PayrollItem itm = new PayrollItem();
				itm.setCodEve(codEvento);
				itm.setDescEve(descEvento);

				itm.setValEve(valor);
				itm.setIndEve(indice);
				itm.setTipoEve(tipoEvento);
				itm.setSeqEve(sequencia);

				itm.setBaseLiqEve(rs.getString("BASELIQUIDO"));
				itm.setAcumulador(rs.getString("ACUMULADOR"));
				itm.setUnidEve(rs.getString("UNIDADE"));
				itm.setIncSobreMedias(rs.getString("INCSOBREMEDIAS"));
				itm.setIntegraCtb(rs.getString("INTEGRACTB"));
				itm.setImprimeHolerite(rs.getString("IMPHOLLERIT"));
				itm.setNomeUsuEve(rs.getString("NOMEUSU"));

				JsonObject obj = itm.toJson();
				obj.addProperty("DIGITADO", "S");
				obj.addProperty("PARCELADO", false);
				obj.addProperty("INCLUSAO", true);

				resultJson = FolhaReturnObject.createSuccessReturnObject("eventoAdicionado", obj);
			}
		}catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar informações do evento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			ctx.setJsonResponse(resultJson);
			if(rs != null) {
				rs.close();
				rs = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getResumoFolhaFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp date = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(JsonUtils.getString(requestBody, "dataRef")).getTime());
			String tipoFolha = JsonUtils.getString(requestBody, "tipoFol");
			int seqFolha = -1;
			if(requestBody.get("seqFolha") != null && !requestBody.get("seqFolha").isJsonNull()){
				seqFolha = JsonUtils.getInt(requestBody,"seqFolha");
			}

			boolean x = JsonUtils.getJsonElement(requestBody, "tabela") != null && !JsonUtils.getString(requestBody, "tabela").equals("N");
			PayrollPersister persister = new PayrollPersister(x);
			ArrayList<Payroll> payrollList = persister.recover(codEmp, codFunc, date, tipoFolha, seqFolha);
			if(payrollList.size() > 0) {
				result = payrollList.get(0).toJson();
			} else {
				persister = new PayrollPersister(!x);
				payrollList = persister.recover(codEmp, codFunc, date, tipoFolha);
				if(payrollList.size() > 0) {
					result = payrollList.get(0).toJson();
				} else {
					result = FolhaReturnObject.createExceptionReturnObject("A folha não foi encontrada no banco de dados.");
				}
			}

			result.addProperty("tipFolReal", tipoFolha);
			
			String truncIndEve = (String) FolhaUtils.getParameterByKey("FPTRUNCINDEVE",  true);
			if(truncIndEve == null || "".equals(truncIndEve)) {
				truncIndEve = "2";
			}
			int fpTruncIndEve = Integer.parseInt(truncIndEve);
			result.addProperty("fpTruncIndEve", fpTruncIndEve);
		}
		catch(Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar o resumo da folha.", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getDepartamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");

			if(empresasSelecionadas.size() > 0) {
				String[] codigoEmpresas = new String[empresasSelecionadas.size()];
				for (int i = 0; i < empresasSelecionadas.size(); i++) {
					JsonElement aux = empresasSelecionadas.get(i);
					codigoEmpresas[i] = aux.getAsJsonObject().getAsJsonPrimitive("codemp").getAsString();
				}

				sql = getResDepartamento(jdbc, codigoEmpresas, requestBody);
				res = sql.executeQuery();

				while(res.next()) {
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("codemp", res.getString("CODEMPRESA"));
					resultJson.addProperty("nomeEmpresa", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));

					resultJson.addProperty("coddep", res.getString("CODDEP"));
					resultJson.addProperty("descricao", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));					

					resultJson.addProperty("qtdFunc", res.getString("QTDFUNC"));
					result.add(resultJson);
				}
				JsonObject departamento = new JsonObject();
				departamento.add("departamentos", result);

				if(departamento != null) {
					ctx.setJsonResponse(departamento);
				}
			}else {
				JsonObject vazio = new JsonObject();
				vazio.add("departamentos", new JsonObject().getAsJsonNull());
				ctx.setJsonResponse(vazio);
			}
		}
		catch(Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os departamentos.", e));
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			if(res != null) {
				res.close();
				res = null;
			}
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private NativeSql getResDepartamento(JdbcWrapper jdbc, String[] codigoEmpresas, JsonObject requestBody) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		String tipFol = JsonUtils.getString(requestBody, "tipoFol");
		Timestamp datRef = JsonUtils.getTimestamp(requestBody, "datRef");
		Timestamp datIni = TimeUtils.getMonthStart(datRef);
		Timestamp datFim = TimeUtils.getMonthEnd(datRef);
		// For folha type "I" the RIGHT JOIN limits the count to employees with a record in
		// TFPFCTI. That record must overlap the reference month or have a planned payment date
		// inside it, and it must not be marked calculated.
		String intermitenteJoin = " RIGHT JOIN TFPFCTI FCTI ON A.CODEMP = FCTI.CODEMP AND A.CODFUNC = FCTI.CODFUNC";
		String intermitenteWhere = " WHERE ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES)) AND FCTI.CALCULADO<>'S'";
		sql.appendSql(
				"SELECT" +
						" A.CODEMP AS CODEMPRESA," +
						" A.NOMEFANTASIA AS NOMEFANTASIA," +
						" D.CODDEP AS CODDEP," +
						" D.DESCRDEP AS DESCRICAO," +
						" COUNT(A.CODFUNC) AS QTDFUNC " +
						" FROM" +
						" (SELECT DISTINCT F.CODDEP, E.CODEMP, E.NOMEFANTASIA, F.CODFUNC FROM TFPFUN F" +
						" INNER JOIN (SELECT I.NOMEFANTASIA, C.CODEMP FROM TFPEMP C INNER JOIN TSIEMP I ON C.CODEMP = I.CODEMP) E" +
						" ON E.CODEMP = F.CODEMP" +
						" WHERE F.SITUACAO NOT IN (0, 8) AND F.VINCULO <> 99" +
						getFilterQuery(jdbc, sql, "F", requestBody, false) +
						" AND E.CODEMP IN (:CODEMPSEL0"
		);
		// Codigos das empresas passados como parametros
		sql.setNamedParameter("CODEMPSEL0", new BigDecimal(codigoEmpresas[0]));
		// Each company gets its own named parameter (CODEMPSEL0, CODEMPSEL1, ...), so the list
		// length can vary without string concatenation of values.
		for (int i = 1; i < codigoEmpresas.length; i++) {
			sql.appendSql(", :CODEMPSEL" + i);
			sql.setNamedParameter("CODEMPSEL" + i, new BigDecimal(codigoEmpresas[i]));
		}
		// This closes both the IN list and the DISTINCT subquery aliased A. It must stay in step
		// with the opening parenthesis above.
		sql.appendSql(
				") ) A" +
						" INNER JOIN TFPDEP D" +
						" ON D.CODDEP = A.CODDEP"
		);
		sql.appendSql("I".equals(tipFol) ? intermitenteJoin : "");
		sql.appendSql("I".equals(tipFol) ? intermitenteWhere : "");
		sql.appendSql(
				" GROUP BY A.CODEMP, D.CODDEP, A.NOMEFANTASIA,  D.DESCRDEP" +
						" ORDER BY D.DESCRDEP"
		);
		// The month parameters are bound only when the intermittent WHERE clause was appended,
		// since only that clause references them.
		if ("I".equals(tipFol)) {
			sql.setNamedParameter("DATINIMES", datIni);
			sql.setNamedParameter("DATFIMMES", datFim);
		}
		return sql;
	}

	public void getTodosFuncionariosEmpresaDepartamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtem a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtem o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject resultJson = null;
			JsonObject requestBody = ctx.getJsonRequestBody();

			// array de json com as empresas selecionadas no grid
			JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");
			JsonArray departamentosSelecionados = requestBody.getAsJsonArray("departamentosSelecionados");

			// With an empty company list the query is never run, and the response carries only a
			// null "departamentos".
			if(empresasSelecionadas.size() > 0){
				// se tiver empresas selecionadas
				String[] codigoEmpresas = new String[empresasSelecionadas.size()];
				String[] codigoDepartamentos = new String[departamentosSelecionados.size()];

				// para cada empresa selecionada
				for (int i = 0; i < empresasSelecionadas.size(); i++) {
					// pega o codigo da empresas do json, pelo nodo ['codemp']
					JsonElement aux = empresasSelecionadas.get(i);
					codigoEmpresas[i] = aux.getAsJsonObject().getAsJsonPrimitive("codemp").getAsString();
				}
				// If companies are sent but no departments, resultJson stays null, and the
				// response is set to null.
				if(departamentosSelecionados.size() > 0){

					// para cada departamento selecionado no  grid
					for (int i = 0; i < departamentosSelecionados.size(); i++) {

						// pega o codigo dos departamentos do  json, pelo nodo ['coddep']
						JsonElement aux = departamentosSelecionados.get(i);
						codigoDepartamentos[i] = aux.getAsJsonObject().getAsJsonPrimitive("coddep").getAsString();
					}
					resultJson =  getTodosFuncionariosAtivosPorEmpresasEDepartamentos(jdbc, codigoEmpresas, codigoDepartamentos, requestBody);
				}

				ctx.setJsonResponse(resultJson);

			} else {
				JsonObject vazio = new JsonObject();
				vazio.add("departamentos", new JsonObject().getAsJsonNull());
				ctx.setJsonResponse(vazio);
			}

		} catch (Exception e) {
			// Errors are reported in the JSON response rather than thrown, and the transaction is
			// marked for rollback when a context exists.
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e));
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order they
			// were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getFuncionariosSugeridosFerias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;

		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtém a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtém o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray empresasSelecionadas = requestBody.getAsJsonArray("empresasSelecionadas");
			JsonArray departamentosSelecionados = requestBody.getAsJsonArray("departamentosSelecionados");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");

			if(empresasSelecionadas.size() > 0){
				String[] codigoEmpresas = new String[empresasSelecionadas.size()];
				String[] codigoDepartamentos = new String[departamentosSelecionados.size()];

				for(int i = 0; i < empresasSelecionadas.size(); i++){
					JsonObject aux = empresasSelecionadas.get(i).getAsJsonObject();
                    // The company code is read from either lowercase "codemp" or uppercase
                    // "CODEMP", so both payload shapes are accepted.
                    String field = aux.has("codemp") ? "codemp" : "CODEMP";
					codigoEmpresas[i] = JsonUtils.getString(aux, field);
				}

				if(departamentosSelecionados.size() > 0){
					for (int i = 0; i < departamentosSelecionados.size(); i++) {
						JsonElement aux = departamentosSelecionados.get(i);
						codigoDepartamentos[i] = aux.getAsJsonObject().getAsJsonPrimitive("coddep").getAsString();
					}
					// A null department array is passed when none is selected, instead of an empty
					// one.
					res = getFuncionariosSugeridosAutomatico(jdbc, codigoEmpresas, codigoDepartamentos);
				} else {
					res = getFuncionariosSugeridosAutomatico(jdbc, codigoEmpresas, null);
				}

				while(res.next()){
					Timestamp dataAgendada = res.getTimestamp("DTPREVISTA");
					Timestamp dtiniaqui = res.getTimestamp("DTINIAQUI");
					Timestamp dtFimAqui = res.getTimestamp("DTFINAQUI");
					Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
					Timestamp umAnoAposFimAqui = TimeUtils.dataAddYear(dtFimAqui, 1);
					int diferencaEmDias= 0;
					//Status da sugestão
					//0 sem sugestao 	1 vencida 		3 vence em menos de 40 dias 		4 agendada em ate 3 dias 		5 agendada em ate 7 dias ou periodo aquisitivo encerrado 	6 agendada no mes de referencia
					int status = 0;
					// Rows with no scheduled date are kept only when the concession deadline (end
					// of the acquisition period plus one year) has passed or is less than 40 days
					// away. For example, if the period ended 01/03 and today is 10/02 of the
					// following year, 19 days remain and the row gets status 3.
					if(dataAgendada == null){
						// Sem data agendada
						if(dtAtual.after(umAnoAposFimAqui)){ // Verifica se a data atual está após um ano depois da data final do períodoaquisitivo (dtFimAqui)
							status = 1;
						}else{
							diferencaEmDias = TimeUtils.getDifference(umAnoAposFimAqui, dtAtual, true);
							if(diferencaEmDias >= 40){
								continue;
							} else {
								status = 3;
							}
						}
					} else { // Caso exista uma dataAgendada para o funcionário/período aquisitivo
						// With a scheduled date, an acquisition period that has already closed
						// wins over the scheduled date. Status 1 or 5 is then chosen only by
						// today's date.
						if(dtAtual.after(dtFimAqui)){
							if(dtAtual.after(umAnoAposFimAqui)){  // Vencida
								status = 1;
							} else {
								// Periodo aquisitivo encerrado (dataAtual>dataFimAquisitivo)
								status = 5;
							}
						} else {
							//Verificar tempo ate a data agendada
							diferencaEmDias = TimeUtils.getDifference(dtAtual, dataAgendada, true);
							SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
							String previsto = sdf.format(dataAgendada);
							String ref = sdf.format(referencia);
							// The reference month is checked before the 3 and 7 day windows, so a
							// date inside the reference month always shows as 6, even if it is
							// tomorrow. Dates more than 7 days away and outside the reference
							// month are skipped.
							if (previsto.equals(ref)){ // Verifica se o funcionário terá férias no mês selecionado
								status = 6;
							} else if (diferencaEmDias <= 3){
								status = 4;
							} else if (diferencaEmDias <= 7){
								status = 5;
							} else {
								continue;
							}
						}
					}
					// Status 2 is never assigned above, so this test passes exactly for statuses 3
					// to 6. Status 1 (vencida) is dropped here even though it is computed.
					if(status != 0 && status != 1 && status != 2){
						JsonObject resultJson = new JsonObject();
						if( dataAgendada != null ){
							resultJson.addProperty("dtAgendada", new SimpleDateFormat("dd/MM/yyyy").format(dataAgendada));
							// The suggested payment date is two business days before the scheduled
							// vacation. The holidays of that company and employee are taken into
							// account.
							resultJson.addProperty("dtPagamentoSugerida", new SimpleDateFormat("dd/MM/yyyy").format(FeriadoUtilFolha.subtraiDiasUteis(dataAgendada, 2, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), true)));
						}
						if ( dtiniaqui != null ){
							resultJson.addProperty("dtIniAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtiniaqui));
						}
						if( dtFimAqui != null ){
							resultJson.addProperty("dtFimAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtFimAqui));
						}
						resultJson.addProperty("status", status);
						resultJson.addProperty("codfunc",res.getString("CODFUNC"));
						resultJson.addProperty("codEmp", res.getString("CODEMP"));
						resultJson.addProperty("nomeEmpresa", res.getString("NOMEFANTASIA"));
						resultJson.addProperty("nomeDepto", res.getString("DESCRDEP"));
						resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
						resultJson.addProperty("matricula", res.getString("MATRICULA"));
						resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
						result.add(resultJson);
					}
				}
				JsonObject departamento = new JsonObject();
				departamento.add("funcSugeridoFerias", result);
				if(departamento != null)
					ctx.setJsonResponse(departamento);
			} else {
				JsonObject vazio = new JsonObject();
				vazio.add("departamentos", null);
				ctx.setJsonResponse(vazio);
			}
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e));
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The result set is closed before the JDBC session that produced it.
			if (res != null) {
				res.close();
				res = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
    }

	public void getFuncionariosSugeridosFeriasIndividuais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcSugeridoFeriasInd = new JsonObject();
		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtém a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtem o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			String dataRef = JsonUtils.getString(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);

			NativeSql sqlParam = null;
			ResultSet rs = null;
			String stVals[] = null;
			StringBuilder sbParams = new StringBuilder();
			int vals = 0;
			try {
				sqlParam = new NativeSql(jdbc);
				// The FPSEMFERIAS parameter holds a comma-separated list of vinculo codes to
				// exclude from vacation suggestions. Each piece must parse as a number, and spaces
				// or empty pieces throw.
				sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPSEMFERIAS'");
				rs = sqlParam.executeQuery();
				// An empty TEXTO leaves stVals null, and then the query keeps its FERIASVINCULO
				// placeholder comment unchanged.
				if (rs.next() && (! rs.getString("TEXTO").equals(""))) {
					stVals = rs.getString("TEXTO").split(",");
				}
			} catch (Exception e) {
				throw e;
			} finally {
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (sqlParam != null) {
					NativeSql.releaseResources(sqlParam);
					sqlParam = null;
				}
			}
			sql.appendSql( NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queSugestoesFeriasIndividuais.sql") );

			if( stVals != null && stVals.length > 0 ) {
				sbParams.append(" AND FUN.VINCULO NOT IN (");
				for( vals = 0; vals < stVals.length; vals++ ) {
					if(vals > 0) sbParams.append(", ");
					sbParams.append( ":PARAMVINC" + vals );
					sql.setNamedParameter("PARAMVINC" + vals, new BigDecimal(stVals[vals]));
				}
				sbParams.append(") ");
				// The NOT IN filter replaces the FERIASVINCULO comment marker in the SQL resource.
				// If the marker is absent, the exclusion has no effect.
				sql.replaceSQLComment("FERIASVINCULO", sbParams.toString() );
			}
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			// dataRef is expected as dd/MM/yyyy. REFERENCIAMAISUM is that date shifted by
			// TimeUtils.dataAdd with arguments 1 and 2, the same shift used for the rescission
			// query.
			Timestamp dataRefMaisUm = TimeUtils.dataAdd( new Timestamp(sdf.parse(dataRef).getTime()), 1, 2 );
			// REFERENCIA is bound as the raw string here, while the rescission query binds a
			// Timestamp.
			sql.setNamedParameter("REFERENCIA", dataRef);
			sql.setNamedParameter("REFERENCIAMAISUM",dataRefMaisUm);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			// Scheduled dates are updated before the query runs, so DTPREVISTA in the result
			// already reflects this update.
			atualizaDtPrevista(TimeUtils.buildTimestamp(dataRef), dataRefMaisUm, jdbc);

			res = sql.executeQuery();

			while (res.next()) {
				Timestamp dataAgendada = res.getTimestamp("DTPREVISTA");
				Timestamp dtiniaqui = res.getTimestamp("DTINIAQUI");
				Timestamp dtFimAqui = res.getTimestamp("DTFINAQUI");
				JsonObject resultJson = new JsonObject();

				if( dataAgendada != null ){
					resultJson.addProperty("dtAgendada", new SimpleDateFormat("dd/MM/yyyy").format(dataAgendada));
					resultJson.addProperty("dtPagamentoSugerida", new SimpleDateFormat("dd/MM/yyyy").format(FeriadoUtilFolha.subtraiDiasUteis(dataAgendada, 2, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), true)));
				}

				if ( dtiniaqui != null ){
					resultJson.addProperty("dtIniAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtiniaqui));
				}

				if( dtFimAqui != null ){
					resultJson.addProperty("dtFimAqui", new SimpleDateFormat("dd/MM/yyyy").format(dtFimAqui));
				}


				resultJson.addProperty("codFunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("nomeEmpresa", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("codDep", res.getString("CODDEP"));
				resultJson.addProperty("nomeDepto", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("sexo", res.getString("SEXO"));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("sequenciaIndFerias", res.getBigDecimal("SEQUENCIA"));
				result.add(resultJson);
			}
			// On success the result array is wrapped under "funcSugeridoFeriasInd". The response
			// is set in finally, so a failure still returns the exception object.
			funcSugeridoFeriasInd = FolhaReturnObject.createSuccessReturnObject("funcSugeridoFeriasInd", result);
		} catch (Exception e) {
			funcSugeridoFeriasInd = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários sugeridos.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The response is written before the result set and statement are released. It does
			// not depend on them.
			ctx.setJsonResponse(funcSugeridoFeriasInd);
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

	public void getFuncionariosSugeridosRescisaoIndividual(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcSugeridoRescisaoInd = new JsonObject();
		try {
			// Cria uma nova sessao de acesso ao banco de dados
			hnd = JapeSession.open();

			// Obtém a variavel 'EntityFacade' que sera utilizada para todo o procedimento
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Obtem o JdbcWrapper a partir do 'EntityFacade'
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			// Here dataRef arrives as a timestamp field, unlike the vacation endpoint, which reads
			// a dd/MM/yyyy string.
			Timestamp dataRef = JsonUtils.getTimestamp(ctx.getJsonRequestBody(), "dataRef");

			sql = new NativeSql(jdbc);

			sql.appendSql( NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queSugestoesRescisaoIndividual.sql") );

			Timestamp dataRefMaisUm = TimeUtils.dataAdd( dataRef, 1, 2 );
			sql.setNamedParameter("REFERENCIA",dataRef);
			sql.setNamedParameter("REFERENCIAMAISUM",dataRefMaisUm);
			sql.setNamedParameter("CODUSU",AuthenticationInfo.getCurrent().getUserID());

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("codFunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("nomeEmpresa", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
				resultJson.addProperty("codDep", res.getString("CODDEP"));
				resultJson.addProperty("nomeDepto", AnalyticUtils.upperCaseFirsts(res.getString("DESCRDEP")));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("codTpr", res.getString("CODTPR"));
				resultJson.addProperty("codAfastCaged", res.getString("CODAFASTCAGED"));
				result.add(resultJson);
			}
			funcSugeridoRescisaoInd = FolhaReturnObject.createSuccessReturnObject("funcSugeridoRescisaoInd", result);
		} catch (Exception e) {
			funcSugeridoRescisaoInd = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários sugeridos rescisão individual.", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(funcSugeridoRescisaoInd);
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

    /**
     * Returns an open ResultSet that the caller must close; the NativeSql behind it is not
     * released here. codigoEmpresas must hold at least one entry, because the first placeholder is
     * always appended. Each entry is trimmed and parsed as BigDecimal, so a blank or non-numeric
     * code throws NumberFormatException.
     */
    private ResultSet getFuncionariosSugeridosAutomatico(JdbcWrapper jdbc, String[] codigoEmpresas, String[] codigoDepartamentos) throws Exception {
        NativeSql sql = null;
        NativeSql sqlParam = null;
        ResultSet rs = null;

        String[] stVals = null;
        int vals = 0;

        try {
            sqlParam = new NativeSql(jdbc);

            // Employment types (VINCULO) listed in this parameter are left out of the suggestion
            sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPSEMFERIAS'");

            rs = sqlParam.executeQuery();
            // An empty TEXTO leaves stVals null, so no VINCULO filter is added. Entries are not
            // trimmed, so "1, 2" fails to parse at the second value.
            if (rs.next() && !rs.getString("TEXTO").equals("")) {
                stVals = rs.getString("TEXTO").split(",");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sqlParam != null) {
                NativeSql.releaseResources(sqlParam);
                sqlParam = null;
            }
        }

        // The first ResultSet and NativeSql are closed before this query starts, so the rs
        // variable can be reused for the result that is returned.
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT DISTINCT \n");
            sql.appendSql("FUN.CODFUNC,\n");
            sql.appendSql("EMP.NOMEFANTASIA,\n");
            sql.appendSql("FUN.CODEMP,\n");
            sql.appendSql("FUN.NOMEFUNC,\n");
            sql.appendSql("FUN.MATRICULA,\n");
            sql.appendSql("CAR.DESCRCARGO,\n");
            sql.appendSql("DEP.DESCRDEP,\n");
            sql.appendSql("FER.DTPREVISTA,\n");
            sql.appendSql("FER.DTINIAQUI,\n");
            sql.appendSql("FER.DTFINAQUI\n");
            sql.appendSql("FROM TFPFUN FUN\n");
            sql.appendSql("INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP\n");
            sql.appendSql("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO\n");
            sql.appendSql("INNER JOIN TFPDEP DEP ON FUN.CODDEP = DEP.CODDEP\n");
            sql.appendSql("LEFT JOIN TFPFER FER ON (FER.CODEMP = FUN.CODEMP AND FER.CODFUNC = FUN.CODFUNC)\n");
            // Requiring DTPREVISTA makes the LEFT JOIN on TFPFER behave as an inner join. Only
            // staff with a planned holiday date are listed. One named parameter is generated per
            // company, e.g. two codes give "IN (:CODEMPSUG0, :CODEMPSUG1)".
            sql.appendSql("WHERE FER.DTPREVISTA IS NOT NULL AND FUN.CODEMP IN (:CODEMPSUG0");
            sql.setNamedParameter("CODEMPSUG0", new BigDecimal(codigoEmpresas[0].trim()));
            for (int i = 1; i < codigoEmpresas.length; i++) {
                sql.appendSql(", :CODEMPSUG" + i);
                sql.setNamedParameter("CODEMPSUG" + i, new BigDecimal(codigoEmpresas[i].trim()));
            }
            sql.appendSql(")\n AND FUN.SITUACAO = 1 ");

            // A null array skips the department filter. An empty non-null array still reads index
            // 0 and throws.
            if (codigoDepartamentos != null) {
                sql.appendSql(" AND FUN.CODDEP IN (:CODDEPSUG0");
                sql.setNamedParameter("CODDEPSUG0", new BigDecimal(codigoDepartamentos[0].trim()));
                for (int i = 1; i < codigoDepartamentos.length; i++) {
                    sql.appendSql(", :CODDEPSUG" + i);
                    sql.setNamedParameter("CODDEPSUG" + i, new BigDecimal(codigoDepartamentos[i].trim()));
                }
                sql.appendSql(")\n");
            }

            // Only periods whose ATUALFERGOZ is 'N' and that have no departure date (DTSAIDA) yet
            // are offered.
            sql.appendSql(" AND FER.ATUALFERGOZ = 'N' AND FER.DTSAIDA IS NULL");

            if (stVals != null && stVals.length > 0) {
                sql.appendSql(" AND FUN.VINCULO NOT IN (");
                for (vals = 0; vals < stVals.length; vals++) {
                    if (vals > 0) {
                        sql.appendSql(", ");
                    }
                    sql.appendSql(":PARAM" + vals);
                    sql.setNamedParameter("PARAM" + vals, new BigDecimal(stVals[vals]));
                }
                sql.appendSql(")");
            }

            rs = sql.executeQuery();
            return rs;
        } catch (Exception e) {
        	throw e;
        }
    }
    
    /**
     * The cast to int limits the result to blobs under 2 GB. JDBC Blob positions start at 1, not
     * 0.
     */
    private static byte[] getBlobAsByte(Blob blob) throws SQLException{
        if (blob != null) {
            return blob.getBytes(1, (int) blob.length());
        }
        return null;
    }
    
    
    public void ejbActivate() throws EJBException, RemoteException {}
    
    public void ejbPassivate() throws EJBException, RemoteException {}
    
    public void ejbRemove() throws EJBException, RemoteException {}
    
    public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {}
    
    /**
     * Builds a PNG data URI, or an empty string when there is no blob. The image bytes are not
     * checked to be PNG.
     */
    private static String GetImage(Blob image) throws SQLException {
        String result = "";
       
	        byte[] imagem = getBlobAsByte(image);
	        if (imagem != null) {
	        result = "data:image/png;base64,".concat(Base64Impl.encode(imagem));
	        }else {
	        	result = "";
	        }
        
        return result;
        
    }
    
    /**
     * Loads the oldest open acquisition period for one employee: the smallest DTFINAQUI among rows
     * without DTSAIDA and not marked PERQUITADO. When no row matches, every field is sent as JSON
     * null and temRequisicao is false, so the client gets the same keys either way.
     */
    public void sugereInfoFer(ServiceContext ctx) throws Exception {
    	 JapeSession.SessionHandle hnd = null;
         JdbcWrapper jdbc = null;
         NativeSql sql  = null;
         ResultSet rs = null;
         
         JsonObject resultJson = new JsonObject();
         try {
         	
         	hnd = JapeSession.open();
             EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
             jdbc = dwfFacade.getJdbcWrapper();
             jdbc.openSession();
             
             JsonObject requestBody = ctx.getJsonRequestBody();
             // codEmp and codFunc are required. A missing key makes getAsJsonPrimitive return null
             // and throws, which leads to the error response.
             BigDecimal codEmp = requestBody.getAsJsonPrimitive("codEmp").getAsBigDecimal();
             BigDecimal codFunc = requestBody.getAsJsonPrimitive("codFunc").getAsBigDecimal();

             sql = new NativeSql(jdbc);
             sql.appendSql("SELECT FER.SEQUENCIA, FER.DTINIAQUI, FER.DTFINAQUI, FER.DTPREVISTA, FER.FALTPER, FER.ABONOPEC, FER.NUMDIASFER, FER.ABONOINICIO, FER.ADIANTA13SAL, FUN.ADERIMP927 ");
             sql.appendSql("FROM TFPFER FER ");
             sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC ");
             sql.appendSql("WHERE nullValue(PERQUITADO, 'N') <> 'S' AND FER.CODEMP = :CODEMP AND FER.CODFUNC = :CODFUNC AND ");
             sql.appendSql("FER.DTFINAQUI = (SELECT MIN(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NULL) ");
             sql.appendSql("AND FER.DTSAIDA IS NULL ");
             sql.appendSql("ORDER BY FER.SEQUENCIA");
             
             sql.setNamedParameter("CODEMP", codEmp);
             sql.setNamedParameter("CODFUNC", codFunc);
             
             rs = sql.executeQuery();
             
             
             // Only the first row, the lowest SEQUENCIA, is used if several rows share the same
             // minimum DTFINAQUI.
             if (rs.next()) {
                 Timestamp dtInicio = rs.getTimestamp("DTINIAQUI");
                 Timestamp dtFim = rs.getTimestamp("DTFINAQUI");
                 Integer sequencia = rs.getInt("SEQUENCIA");
                 FeriasMaisHelper helper = new FeriasMaisHelper(jdbc);                
                 // Recounts absences for the period through the helper before they are reported.
                 // This runs on the same jdbc session as the query.
                 Integer faltas = helper.atualizaFaltas(codEmp, codFunc, dtInicio, dtFim, sequencia);
         		 
                 Timestamp datapgto = rs.getTimestamp("DTPREVISTA");
                 if(datapgto == null) {
                     resultJson.add("dtpgto", null); 
                 } else {
                     // The suggested payment date is two working days before the planned start
                     // (DTPREVISTA), using the holidays of this company and employee. This is the
                     // same rule that validaDataPgtoFer enforces.
                     datapgto = FeriadoUtilFolha.subtraiDiasUteis(datapgto, 2, codEmp, codFunc, true);
                     resultJson.addProperty("dtpgto", new SimpleDateFormat("dd/MM/yyyy").format(datapgto));                  
                 }
                 
                 // Reads DTPREVISTA again, so dtsaida is the unshifted planned start, while dtpgto
                 // is the shifted date. temRequisicao is true only when a planned start exists.
                 Timestamp datasaida = rs.getTimestamp("DTPREVISTA");
                 if(datasaida != null) {
                     resultJson.addProperty("dtsaida", new SimpleDateFormat("dd/MM/yyyy").format(datasaida)); 
                     resultJson.addProperty("temRequisicao", true); 
                 } else {
                     resultJson.addProperty("temRequisicao", false); 
                 }
                 
                 resultJson.addProperty("faltas", faltas); 
                 // getInt turns a SQL NULL into 0, so a missing allowance or day count is sent as
                 // 0, not null.
                 resultJson.addProperty("abono", rs.getInt("ABONOPEC")); 
                 resultJson.addProperty("numdias", rs.getInt("NUMDIASFER")); 
                 
                 resultJson.addProperty("abonoini", rs.getString("ABONOINICIO")); 
                 resultJson.addProperty("adianta13", rs.getString("ADIANTA13SAL"));
                 resultJson.addProperty("aderimp927", rs.getString("ADERIMP927"));
                 resultJson.addProperty("sequencia", sequencia);
             } else {
                 resultJson.add("dtpgto", null); 
                 resultJson.add("dtsaida", null); 
                 resultJson.add("faltas", null); 
                 resultJson.add("abono", null); 
                 resultJson.add("adianta13", null); 
                 resultJson.add("numdias", null); 
                 resultJson.add("abonoini", null);   
                 resultJson.add("aderimp927", null);
                 resultJson.addProperty("temRequisicao", false); 
                 resultJson.add("sequencia", null);    
             } 
         } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar confirmação de cálculo de férias individual.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            // The return is overridden by finally, which still sends the error object and frees
            // resources.
            return;
         } finally {
         	ctx.setJsonResponse(resultJson);
         	 if (rs != null) {
                 rs.close();
                 rs = null;
             }
             if (sql != null) {
                 NativeSql.releaseResources(sql);
                 sql = null;
             }
             JdbcWrapper.closeSession(jdbc);
             JapeSession.close(hnd);
         }
        
    }
    
    /**
     * Answers temFerias=true when the requested range overlaps any recorded holiday. The requested
     * range runs from dtIniFerias over diasFer days inclusive, e.g. a start on the 10th with 30
     * days ends on the 39th day counted, start + 29. When the date or the day count is missing,
     * temFerias is false.
     */
    public void verificaInicioFerias(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp dtIniFerias = JsonUtils.getTimestamp(requestBody, "dtIniFerias");
            BigDecimal diasFer = JsonUtils.getBigDecimal(requestBody, "diasFer");
            
            if(dtIniFerias != null && diasFer != null){

            	Timestamp dtFimFerias = TimeUtils.dataAddDay(dtIniFerias, diasFer.subtract(BigDecimal.ONE).intValue());
	            sql = new NativeSql(jdbc);
	            sql.appendSql("SELECT 1 FROM TFPFER  ");
	            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
	
	            // The four OR branches cover every overlap case: the new start inside an existing
	            // period, the new end inside it, the existing start inside the new range, and the
	            // existing end inside the new range. Oracle adds days with date arithmetic; other
	            // databases use DATEADD. Rows with a null DTSAIDA never match.
	            if (jdbc.isOracle()) {
	                sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
	                sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DTSAIDA + NUMDIASFER - 1 ");
	                sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
	                sql.appendSql("OR DTSAIDA + NUMDIASFER - 1 >= :DTINIFERIAS AND DTSAIDA + NUMDIASFER - 1 <= :DTFIMFERIAS)");
	            } else {
	                sql.appendSql("AND (:DTINIFERIAS >= DTSAIDA AND :DTINIFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
	                sql.appendSql("OR :DTFIMFERIAS >= DTSAIDA AND :DTFIMFERIAS <= DATEADD(DD, NUMDIASFER - 1, DTSAIDA) ");
	                sql.appendSql("OR DTSAIDA >= :DTINIFERIAS AND DTSAIDA <= :DTFIMFERIAS ");
	                sql.appendSql("OR DATEADD(DD, NUMDIASFER - 1, DTSAIDA) >= :DTINIFERIAS AND DATEADD(DD, NUMDIASFER - 1, DTSAIDA) <= :DTFIMFERIAS)");
	            }
	
	            sql.setNamedParameter("CODEMP", codEmp);
	            sql.setNamedParameter("CODFUNC", codFunc);
	            sql.setNamedParameter("DTINIFERIAS", dtIniFerias);
	            sql.setNamedParameter("DTFIMFERIAS", dtFimFerias);
	            
	            res = sql.executeQuery();
	            
	            if(res.next()) {
	            	resultJson.addProperty("temFerias", true);
	            } else {
	            	resultJson.addProperty("temFerias", false);
	            }
	
            } else {
	         	resultJson.addProperty("temFerias", false);
	        }

        } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar as férias do funcionário.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
         } finally {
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

    /**
     * Reports "S" if at least one of the listed (codEmp, codfunc) pairs has ADERIMP927 = 'S',
     * otherwise "N". Note the lowercase key "codfunc" inside each array item. An empty or missing
     * FUNCS array makes the SQL end in "AND (  )", or throws, and the request gets the error
     * response.
     */
    public void verificaADERIMP927(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray FUNCS = requestBody.getAsJsonArray("FUNCS");
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT 1 FROM TFPFUN WHERE ADERIMP927 = 'S' AND ( ");
            for (int i = 0; i < FUNCS.size(); i++) {
            	String or = "";
            	if(i!=0){
					or = " OR ";
				}
            	
				JsonObject funcionario = FUNCS.get(i).getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "codEmp");
				BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "codfunc");
				
				sql.appendSql(or);
				// Parameters are numbered by array index, so every pair binds separately inside
				// one OR chain.
				sql.appendSql(" (CODEMP = :CODEMP" + i);
				sql.appendSql(" AND CODFUNC = :CODFUNC" + i);
				sql.appendSql(") ");
				sql.setNamedParameter("CODEMP" + i, codEmp);
				sql.setNamedParameter("CODFUNC" + i, codFunc);
			}
            sql.appendSql(" )");

            res = sql.executeQuery();
            
            if(res.next()) {
            	resultJson.addProperty("ADERIMP927","S");
            } else {
            	resultJson.addProperty("ADERIMP927","N");
            }

        } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar a configuração ADERIMP927 dos funcionários selecionados.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
         } finally {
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
    
    /**
     * A payment date is valid only when it is on or before the day two working days before
     * iniFerias. If it is later, the earliest acceptable date, diaCerto, is returned as the
     * suggestion. This method uses no database session, so the finally block only writes the
     * response.
     */
    public void validaDataPgtoFer(ServiceContext ctx) throws Exception {
        JsonObject resultJson = new JsonObject();
       	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp iniFerias = JsonUtils.getTimestamp(requestBody, "iniFerias");
            Timestamp newDataPagto = JsonUtils.getTimestamp(requestBody, "newDataPagto");

        	// Missing iniFerias or newDataPagto ends in an exception, which is turned into the
        	// error response.
        	Timestamp diaCerto = FeriadoUtilFolha.subtraiDiasUteis(iniFerias, 2, codEmp, codFunc, true);
        	if(diaCerto.before(newDataPagto)) {
        		resultJson.addProperty("valido", false);
        		resultJson.addProperty("dataSugerida", sdf.format(diaCerto));
        	} else {
        		resultJson.addProperty("valido", true);
        	}
        } catch (Exception e) {
        	resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar se o dia de pagamento está de acordo com os dois dias úteis antes da saída de férias.", e);            
            if (context != null) {
                context.setRollbackOnly();
            }
            return;
         } finally {
        	 ctx.setJsonResponse(resultJson);       	 
         }
        
    }

	@SuppressWarnings("unused")
	public void carregaInfoTipoRescisao(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal tipoRescisao = requestBody.getAsJsonPrimitive("tipoRescisao")
					.getAsBigDecimal();

			String codAfastRais = null;
			String descrAfastRais = null;
			String codAfastFgts = null;
			String descrAfastFgts = null;
			String codAfastCaged = null;
			String descrMotivAfast = null;
			BigDecimal codSaque = null;
			String codMotivESocial = null;
			String descrMotivEscoial = null;

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT CODAFASTRAIS AS RAIS, CODAFASTFGTS AS FGTS, CODAFASTCAGED AS MOTIVO, CODSAQUEFGTS AS SAQUE, CODMOTDESLIGESOCIAL AS ESOCIAL FROM TFPTPR WHERE CODTPR = :CODIGO");
			sql.setNamedParameter("CODIGO", tipoRescisao);

			rs = sql.executeQuery();

			// A missing CODTPR returns only error=true; the finally block still sends that object
			// as the response.
			if (rs.next()) {
				codAfastRais = rs.getString("RAIS");
				codAfastFgts = rs.getString("FGTS");
				codAfastCaged = rs.getString("MOTIVO");
				codSaque = rs.getBigDecimal("SAQUE");
				codMotivESocial = rs.getString("ESOCIAL");

			} else {
				resultJson.addProperty("error", true);
				return;
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.cleanParameters();
			sql.resetSqlBuf();

			sql.appendSql("SELECT DESCRAFAST FROM TFPAFA WHERE CODAFAST = :CODIGO AND TIPTAB = :TIPTAB");
			// Statement reuse lets the same DESCRAFAST query run three times below with only the
			// parameters changed; the SQL buffer is not reset between those runs.
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODIGO", codAfastRais);
			sql.setNamedParameter("TIPTAB", "R");

			rs = sql.executeQuery();

			// A code with no description leaves the description property null while the code is
			// still returned.
			if (rs.next()) {
				descrAfastRais = rs.getString("DESCRAFAST");
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.cleanParameters();

			sql.setNamedParameter("CODIGO", codAfastFgts);
			sql.setNamedParameter("TIPTAB", "F");

			rs = sql.executeQuery();

			if (rs.next()) {
				descrAfastFgts = rs.getString("DESCRAFAST");
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.cleanParameters();

			sql.setNamedParameter("CODIGO", codAfastCaged);
			sql.setNamedParameter("TIPTAB", "C");

			rs = sql.executeQuery();

			if (rs.next()) {
				descrMotivAfast = rs.getString("DESCRAFAST");
			}

			JdbcUtils.closeResultSet(rs);
			rs = null;
			sql.resetSqlBuf();
			sql.cleanParameters();

			sql.appendSql("SELECT DESCRMOTDESLIG FROM TFPMTD WHERE CODMOTDESLIG = :CODIGO");
			sql.setNamedParameter("CODIGO", codMotivESocial);
			rs = sql.executeQuery();

			if (rs.next()) {
				descrMotivEscoial = rs.getString("DESCRMOTDESLIG");
			}

			// The success object replaces the empty one, so the "error" flag is set again
			// explicitly.
			resultJson = FolhaReturnObject.createSuccessReturnObject();
			resultJson.addProperty("error", false);
			resultJson.addProperty("codSaque", codSaque);
			resultJson.addProperty("codAfastRais", codAfastRais);
			resultJson.addProperty("descrAfastRais", descrAfastRais);
			resultJson.addProperty("codAfastFgts", codAfastFgts);
			resultJson.addProperty("descrAfastFgts", descrAfastFgts);
			resultJson.addProperty("causaAfast", codAfastCaged);
			resultJson.addProperty("descrAfast", descrMotivAfast);
			resultJson.addProperty("codMotivDesligESocial", codMotivESocial);
			resultJson.addProperty("MotivESocial", descrMotivEscoial);

		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as informações.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			if (rs != null)
				rs.close();
			rs = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	@SuppressWarnings("unused")
	public void getDadosRescisao(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		NativeSql sql = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = requestBody.getAsJsonPrimitive("codEmp").getAsBigDecimal();
			BigDecimal codFunc = requestBody.getAsJsonPrimitive("codFunc").getAsBigDecimal();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT\n"
					+ "AVI.FGTSMESANTERIOR, AVI.FGTSSALDO, AVI.CODTPR, AVI.TIPAVISO,\n"
					+ "AVI.DIASAVISO, AVI.INDCUMPRPARC, AVI.DTAVISO, AVI.DTFIMAVISO,\n"
					+ "AVI.DTNOTIFICACAO, AVI.INICIATIVA, AVI.DTFIMAVISO, AVI.DTHOMOLOGA,\n"
					+ "AVI.DTQUITACAO, FUN.COMPENSASABADO, AVI.SEQUENCIA, AVI.DIASAVITRABIND\n"
					+ "FROM TFPAVI AVI\n" + "INNER JOIN TFPFUN FUN\n" + "ON FUN.CODEMP = AVI.CODEMP AND FUN.CODFUNC = AVI.CODFUNC\n"
					+ "WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			// Only the first active notice is read; a notice counts as active when it has no
			// cancel date and no cancel reason. If several exist, which one comes first is not
			// fixed because the query has no ORDER BY.
			if (rs.next()) {

				// The demission date and the end of activities both come from DTFIMAVISO, so
				// dtFimAviso and dataFimAtividades always carry the same value.
				Timestamp dtDem = rs.getTimestamp("DTFIMAVISO");
				Timestamp dtQuitacao = rs.getTimestamp("DTQUITACAO");
				Timestamp dtNotificacao = rs.getTimestamp("DTNOTIFICACAO");
				Timestamp dtAviso = rs.getTimestamp("DTAVISO");
				Timestamp dtFimAviso = rs.getTimestamp("DTFIMAVISO");
				Timestamp dtHomologa = rs.getTimestamp("DTHOMOLOGA");

				resultJson.addProperty("semAviso", false);
				resultJson.addProperty("fgtsMesAnt", rs.getString("FGTSMESANTERIOR"));
				resultJson.addProperty("saldoFgts", rs.getBigDecimal("FGTSSALDO"));
				resultJson.addProperty("tipoResc", rs.getInt("CODTPR"));
				// Assumes a TipoRescisao row exists for CODTPR; otherwise the cast result is null
				// and the call throws, ending in the exception response.
				resultJson.addProperty("descrTipoResc", AnalyticUtils
						.upperCaseFirsts(((DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoRescisao", rs.getInt("CODTPR")))
								.asString("DESCRTIPRESC")));
				resultJson.addProperty("tipoAvisoPrev", rs.getInt("TIPAVISO"));
				resultJson.addProperty("nDiasAvisoP", rs.getInt("DIASAVISO"));
				resultJson.addProperty("IndicCumprAVP", rs.getInt("INDCUMPRPARC"));
				resultJson.addProperty("compensaSabado", rs.getString("COMPENSASABADO"));
				resultJson.addProperty("semanaIntResc", "N");
				resultJson.addProperty("iniciativa", rs.getString("INICIATIVA"));
				resultJson.addProperty("sequencia", rs.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("diasAviTrabInd", rs.getBigDecimal("DIASAVITRABIND"));
				resultJson.addProperty("dtFimAviso", dtDem != null ? sdf.format(dtDem) : "");
				resultJson.addProperty("dataAvisoPrev", dtAviso != null ? sdf.format(dtAviso) : "");
				resultJson.addProperty("dataRecebimentoAvisoDesligamento",
						dtNotificacao != null ? sdf.format(dtNotificacao) : "");
				resultJson.addProperty("dataFimAtividades", dtFimAviso != null ? sdf.format(dtFimAviso) : "");
				resultJson.addProperty("dataHomologacao", dtHomologa != null ? sdf.format(dtHomologa) : "");
				resultJson.addProperty("dataQuintacaoRescisao", dtQuitacao != null ? sdf.format(dtQuitacao) : "");
			} else {
				resultJson.addProperty("semAviso", true);
			}

			// The second query runs whether or not a notice was found, so dtAdm and the rule flags
			// are returned in both cases.
			rs.close();
			sql.resetSqlBuf();

			sql.appendSql("SELECT FUN.DTADM, PRE.USAAVISOANOTRAB, PRE.COMPLETAUMANO FROM TFPFUN FUN ");
			sql.appendSql("INNER JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND ");
			// The calculation rule comes from the union's CODPREF when set (nullvalue maps null to
			// -1); otherwise from the company's CODPREF, defaulting to 0.
			sql.appendSql(
					"INNER JOIN TFPREGCALC PRE ON PRE.CODREGCALC = CASE WHEN nullvalue(SIN.CODPREF, -1) <> -1 THEN SIN.CODPREF ELSE (SELECT nullvalue(CODPREF, 0) FROM TFPEMP WHERE CODEMP = :CODEMP) END ");
			sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC");
			// Translates nullvalue into the database dialect's null function before execution.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

			rs = sql.executeQuery();

			if (rs.next()) {
				// DTADM is assumed to be non-null; a null admission date throws and produces the
				// exception response.
				resultJson.addProperty("dtAdm",
						sdf.format(new Date(rs.getTimestamp("DTADM").getTime())));
				resultJson.addProperty("USAAVISOANOTRAB", rs.getString("USAAVISOANOTRAB"));
				resultJson.addProperty("COMPLETAUMANO", rs.getInt("COMPLETAUMANO"));
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject(
					"Não foi possível carregar a popup (tela) de confirmação de cálculo de rescisão individual.", e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultJson);
			if (rs != null)
				rs.close();
			rs = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	@SuppressWarnings("unused")
	public void validaAdiantamento(ServiceContext ctx) throws Exception {
		JsonObject resultJson = new JsonObject();

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = requestBody.getAsJsonPrimitive("codEmp").getAsBigDecimal();
			BigDecimal codFunc = requestBody.getAsJsonPrimitive("codFunc").getAsBigDecimal();

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT 1 FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND PERCADIANTAMENTO IS NOT NULL AND PERCADIANTAMENTO <> 0");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			// A matching row means the employee has a non-zero advance percentage; then the
			// response stays an empty object. Only when no row is found is a success object
			// returned carrying errorMessage.
			if (!rs.next()) {
				resultJson = FolhaReturnObject.createSuccessReturnObject();
				resultJson.addProperty("errorMessage",
						"Funcionário selecionado não possui porcentagem de adiantamento configurado.");
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível validar os adiantamentos.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			if (rs != null)
				rs.close();
			rs = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Método que é resposável por carregar a lista com os funcionários
	 * da empresa informada na requisição
	 * 
	 * 
	 * @param ctx : Objeto com a conexão de contexto da chamada
	 * @throws Exception
	 */
	public void carregaFuncionariosPorEmpresa(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		JsonObject funcionarios = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			String tipFol = JsonUtils.getString(requestBody, "tipoFol");

			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "datRef");
			Timestamp datIni = TimeUtils.getMonthStart(datRef);
			Timestamp datFim = TimeUtils.getMonthEnd(datRef);

			String intermitenteFields = ", FCTI.CODCONV, FCTI.DTINICIO, FCTI.DTFIM";
			// RIGHT JOIN keeps every intermittent contract row; the later WHERE on FUNC columns
			// then drops contract rows with no matching employee.
			String intermitenteJoin = " RIGHT JOIN TFPFCTI FCTI ON FUNC.CODEMP = FCTI.CODEMP AND FUNC.CODFUNC = FCTI.CODFUNC";
			// A contract qualifies if its period overlaps the reference month or its expected
			// payment falls inside it, and it is not yet calculated. Example: datRef 15/03 gives
			// DATINIMES 01/03 and DATFIMMES 31/03.
			String intermitenteWhere = " AND ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES)) AND FCTI.CALCULADO<>'S'";

			// The provider is passed to getFilterQuery as its NativeSql target, so the DATINI and
			// DATFIM parameters set there land on this provider; the filter text must be built
			// before setSqlStatement replaces the statement.
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
					.useAsSubSelect().setOracle(jdbc.isOracle()).build();

			StringBuilder query = new StringBuilder();
			JsonArray result = new JsonArray();

			// SITUACAO 0 and 8 and VINCULO 99 are always excluded; the filter clauses from
			// getFilterQuery are appended last.
			query.append("SELECT FUNC.CODFUNC, FUNC.NOMEFUNC, FUNC.MATRICULA, CAR.DESCRCARGO, FUNC.SALBASE"
					+ (("I".equals(tipFol)) ? intermitenteFields : "")
					+ " FROM TFPFUN FUNC INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO"
					+ (("I".equals(tipFol)) ? intermitenteJoin : "")
					+ " WHERE FUNC.CODEMP = :CODEMP AND FUNC.SITUACAO NOT IN (0, 8) AND FUNC.VINCULO <> 99"
					+ ("I".equals(tipFol) ? intermitenteWhere : "") + getFilterQuery(jdbc, sqlProvider, "FUNC", requestBody, true));

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);

			// These parameters exist only in the intermittent clause, so they are bound only for
			// tipoFol "I".
			if ("I".equals(tipFol)) {
				sqlProvider.setNamedParameter("DATINIMES", datIni);
				sqlProvider.setNamedParameter("DATFIMMES", datFim);
			}

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", codEmp);
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				result.add(resultJson);
			}

			// The success object also receives sqlProvider.
			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);

		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.",
					e);

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {

			// The response is set before the resources are closed, so an exception while closing
			// does not stop the reply from being sent.
			ctx.setJsonResponse(funcionarios);
			if (res != null)
				res.close();
			res = null;
			if (sql != null)
				NativeSql.releaseResources(sql);
			sql = null;
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Builds extra WHERE clauses for the employee list from the request's tipoFol, datIni and
	 * datFim, and binds DATINI and DATFIM on the given statement when it adds the vacation filter.
	 * Returns an empty string when tipoFol is absent or empty.
	 */
	private String getFilterQuery(JdbcWrapper jdbc, NativeSql sql, String nomeTabela, JsonObject request, boolean emp)
			throws Exception {
		String result = "";

		String tipoFol = null;
		Timestamp datIni = null;
		Timestamp datFim = null;

		Timestamp t;
		String s;

		if (request.has("tipoFol")) {
			s = JsonUtils.getString(request, "tipoFol");
			if (s != null && !"".equals(s)) {
				tipoFol = s;
			}
		}

		if (request.has("datIni")) {
			t = JsonUtils.getTimestamp(request, "datIni");
			if (t != null) {
				datIni = t;
			}
		}

		if (request.has("datFim")) {
			t = JsonUtils.getTimestamp(request, "datFim");
			if (t != null) {
				datFim = t;
			}
		}

		if (tipoFol != null) {
			if ("F".equals(tipoFol)) {

				// The parameter value is spliced straight into the NOT IN list, so it has to be a
				// comma-separated list of VINCULO values valid in SQL.
				String fpSemFerias = FolhaUtils.getParameterByKey("FPSEMFERIAS").toString();

				if (fpSemFerias != null && !"".equals(fpSemFerias))
					result += " AND " + nomeTabela + ".VINCULO NOT IN(" + fpSemFerias + ")";

				// The vacation exclusion applies only when both dates are given; with one missing,
				// employees on vacation stay in the list.
				if (datIni != null && datFim != null) {
					result += " AND " + nomeTabela + ".CODFUNC NOT IN(SELECT CODFUNC" + " FROM TFPFER"
							+ (emp ? " WHERE CODEMP=:CODEMP" : " WHERE CODEMP=" + nomeTabela + ".CODEMP")
							+ " AND ((:DATINI BETWEEN DTSAIDA AND "
							+ (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
							+ "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER)) "
							+ " OR (:DATFIM BETWEEN DTSAIDA AND "
							+ (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
							+ "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER))))";

					sql.setNamedParameter("DATINI", datIni);
					sql.setNamedParameter("DATFIM", datFim);
				}
			}

			if ("I".equals(tipoFol))
				result += " AND " + nomeTabela + ".CODCATEGESOCIAL = 111";
		}

		return result;
	}

	private String getFilterQuery(JdbcWrapper jdbc, FolhaSqlProvider sql, String nomeTabela, JsonObject request, boolean emp)
			throws Exception {
		String result = "";

		String tipoFol = null;
		Timestamp datIni = null;
		Timestamp datFim = null;
		Timestamp datRef = null;

		if (request.has("tipoFol")) {
			String s = JsonUtils.getString(request, "tipoFol");
			if (s != null && !"".equals(s))
				tipoFol = s;
		}

		if (request.has("datIni")) {
			Timestamp t = JsonUtils.getTimestamp(request, "datIni");
			if (t != null)
				datIni = t;
		}

		if (request.has("datFim")) {
			Timestamp t = JsonUtils.getTimestamp(request, "datFim");
			if (t != null)
				datFim = t;
		}

		if (request.has("datRef")) {
			Timestamp t = JsonUtils.getTimestamp(request, "datRef");
			if (t != null)
				datRef = t;
		}

		if (tipoFol != null) {
			if ("F".equals(tipoFol)) {
				String fpSemFerias = FolhaUtils.getParameterByKey("FPSEMFERIAS").toString();
				if (fpSemFerias != null && !"".equals(fpSemFerias))
					result += " AND " + nomeTabela + ".VINCULO NOT IN(" + fpSemFerias + ")";
				if (datIni != null && datFim != null) {
					result += " AND " + nomeTabela + ".CODFUNC NOT IN(SELECT CODFUNC"
							+ " FROM TFPFER" + (emp ? " WHERE CODEMP=:CODEMP" : " WHERE CODEMP=" + nomeTabela + ".CODEMP")
							+ " AND ((:DATINI BETWEEN DTSAIDA AND " + (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
									+ "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER)) "
							+ " OR (:DATFIM BETWEEN DTSAIDA AND " + (jdbc.isSQLServer() ? jdbc.getUserName() + "." : "")
									+ "SNK_DATE_ADD(DTSAIDA, 'DD', NUMDIASFER))))";
					sql.setNamedParameter("DATINI", datIni);
					sql.setNamedParameter("DATFIM", datFim);
				}
			}
			if ("I".equals(tipoFol))
				result += " AND " + nomeTabela + ".CODCATEGESOCIAL = 111";
		}
		return result;
	}

	public void getReferenciasEmAberto(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject referencias = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);

			NativeSql sqlParam = null;
			ResultSet rs = null;
			String[] stVals = null;
			StringBuilder sbParams = new StringBuilder();
			int vals = 0;

			try {
				sqlParam = new NativeSql(jdbc);
				sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPSEMFERIAS'");
				rs = sqlParam.executeQuery();

				if (rs.next() && !rs.getString("TEXTO").equals(""))
					stVals = rs.getString("TEXTO").split(",");
			} catch (Exception e) {
				throw e;
			} finally {
				if (sqlParam != null) {
					NativeSql.releaseResources(sqlParam);
					sqlParam = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			}

			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queReferenciaSugestaoCalculo.sql"));

			if (stVals != null && stVals.length > 0) {
				sbParams.append(" AND FUN.VINCULO NOT IN (");
				for (vals = 0; vals < stVals.length; vals++) {
					if (vals > 0)
						sbParams.append(", ");
					sbParams.append(":PARAMVINC" + vals);
					sql.setNamedParameter("PARAMVINC" + vals, new BigDecimal(stVals[vals]));
				}
				sbParams.append(") ");
				sql.replaceSQLComment("FERIASVINCULO", sbParams.toString());
			}

			if (jdbc.isOracle()) {
				sql.replaceSQLComment("RESCISAOBETWEEN",
						" AND AVI.DTAVISO >= ADD_MONTHS(EMP.REFERENCIA, -1) AND AVI.DTAVISO <= ADD_MONTHS(EMP.REFERENCIA, 1) ");
				sql.replaceSQLComment("FERIASBETWEEN",
						" AND FER.DTPREVISTA >= ADD_MONTHS(EMP.REFERENCIA, -1) AND FER.DTPREVISTA <= ADD_MONTHS(EMP.REFERENCIA, 1) ");
			} else {
				sql.replaceSQLComment("RESCISAOBETWEEN",
						" AND AVI.DTAVISO >= DATEADD(month, -1, EMP.REFERENCIA) AND AVI.DTAVISO <= DATEADD(month, 1, EMP.REFERENCIA) ");
				sql.replaceSQLComment("FERIASBETWEEN",
						"  AND FER.DTPREVISTA >= DATEADD(month, -1, EMP.REFERENCIA) AND FER.DTPREVISTA <= DATEADD(month, 1, EMP.REFERENCIA) ");
			}

			res = sql.executeQuery();

			String referenciaAux = null;
			while (res.next()) {
				String referencia = new SimpleDateFormat("MM/YYYY").format(res.getTimestamp("REFERENCIA"));
				if (referenciaAux == null) {
					referenciaAux = referencia;
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("value", referenciaAux);
					resultJson.addProperty("data",
							new SimpleDateFormat("dd/MM/YYYY").format(res.getTimestamp("REFERENCIA")));
					result.add(resultJson);
				} else {
					if (!referenciaAux.equals(referencia)) {
						referenciaAux = referencia;
						JsonObject resultJson = new JsonObject();
						resultJson.addProperty("value", referenciaAux);
						resultJson.addProperty("data",
								new SimpleDateFormat("dd/MM/YYYY").format(res.getTimestamp("REFERENCIA")));
						result.add(resultJson);
					}
				}
				referenciaAux = referencia;
			}

			referencias = FolhaReturnObject.createSuccessReturnObject("referenciasEmAberto", result);
		} catch (Exception e) {
			referencias = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as referências abertas das empresas.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(referencias);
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

	public void carregaFuncionariosAtivosPorEmpresaSemCalculo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcionarios = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT ");
			sql.appendSql("FUNC.CODEMP, ");
			sql.appendSql("FUNC.CODFUNC, ");
			sql.appendSql("FUNC.NOMEFUNC, ");
			sql.appendSql("FUNC.MATRICULA, ");
			sql.appendSql("FUNC.IMAGEM, ");
			sql.appendSql("CAR.DESCRCARGO, ");
			sql.appendSql("FUNC.SALBASE ");
			sql.appendSql("FROM TFPFUN FUNC ");
			sql.appendSql("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODEMP = :CODEMP ");
			sql.appendSql("AND FUNC.SITUACAO NOT IN (0, 8) ");
			sql.appendSql("AND FUNC.VINCULO <> 99 ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT BAS.CODFUNC ");
			sql.appendSql("FROM TFPBAS BAS ");
			sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TIPFOLHA = 'N' ");
			sql.appendSql("AND FUNC.CODFUNC = BAS.CODFUNC ");
			sql.appendSql("AND FUNC.CODEMP = BAS.CODEMP) ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT LOG.CODFUNC ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODFUNC = FUNC.CODFUNC ");
			sql.appendSql("AND LOG.CODEMP = FUNC.CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'N') ");
			sql.appendSql("AND FUNC.VINCULO NOT IN(90)");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", dataRef);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));

				result.add(resultJson);
			}

			res.close();

			// Conta o número de funcionário com aviso.

			sql.resetSqlBuf();
			sql.appendSql("SELECT COUNT(1) AS FUNCS ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODEMP = :CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'N'");

			res = sql.executeQuery();

			int funcsComAdvertencia = 0;

			if (res.next()) {
				funcsComAdvertencia = res.getInt("FUNCS");
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result);
			funcionarios.addProperty("funcsComAdvertencia", funcsComAdvertencia);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(funcionarios);
			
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

	public void carregaFuncionariosAtivosPorEmpresaSemCalculoAdiantamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcionarios = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			sql.appendSql("SELECT ");
			sql.appendSql("FUNC.CODEMP, ");
			sql.appendSql("FUNC.CODFUNC, ");
			sql.appendSql("FUNC.NOMEFUNC, ");
			sql.appendSql("FUNC.MATRICULA, ");
			sql.appendSql("FUNC.IMAGEM, ");
			sql.appendSql("CAR.DESCRCARGO, ");
			sql.appendSql("FUNC.SALBASE, ");
			sql.appendSql("FUNC.PERCADIANTAMENTO ");
			sql.appendSql("FROM TFPFUN FUNC ");
			sql.appendSql("INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO ");
			sql.appendSql("WHERE FUNC.CODEMP = :CODEMP ");
			sql.appendSql("AND FUNC.SITUACAO NOT IN (0, 8) ");
			sql.appendSql("AND FUNC.VINCULO <> 99 ");
			sql.appendSql("AND FUNC.PERCADIANTAMENTO IS NOT NULL ");
			sql.appendSql("AND FUNC.PERCADIANTAMENTO <> 0 ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT BAS.CODFUNC FROM TFPBAS BAS ");
			sql.appendSql("WHERE BAS.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND TIPFOLHA = 'A' ");
			sql.appendSql("AND FUNC.CODFUNC = BAS.CODFUNC ");
			sql.appendSql("AND FUNC.CODEMP = BAS.CODEMP) ");
			sql.appendSql("AND FUNC.CODFUNC NOT IN (SELECT LOG.CODFUNC ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODFUNC = FUNC.CODFUNC ");
			sql.appendSql("AND LOG.CODEMP = FUNC.CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'A') ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", dataRef);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				resultJson.addProperty("percAdiantamento", res.getString("PERCADIANTAMENTO"));

				result.add(resultJson);
			}

			res.close();

			// Conta o número de funcionário com aviso.

			sql.resetSqlBuf();
			sql.appendSql("SELECT COUNT(1) AS FUNCS ");
			sql.appendSql("FROM LOGFOLHA LOG ");
			sql.appendSql("WHERE LOG.TIPERRO IN (0, 1) AND LOG.DISMISS = 'N' ");
			sql.appendSql("AND LOG.CODEMP = :CODEMP ");
			sql.appendSql("AND LOG.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND LOG.TIPFOLHA = 'A'");

			res = sql.executeQuery();

			int funcsComAdvertencia = 0;

			if (res.next()) {
				funcsComAdvertencia = res.getInt("FUNCS");
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result);
			funcionarios.addProperty("funcsComAdvertencia", funcsComAdvertencia);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(funcionarios);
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

	public void validaFuncionarioDemitido(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject funcionarios = new JsonObject();

		boolean ehDemitido = false;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "CODEMP");
			String codFunc = JsonUtils.getString(requestBody, "CODFUNC");

			JsonObject result = new JsonObject();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("FUNC.CODEMP, ");
			sql.appendSql("FUNC.CODFUNC, ");
			sql.appendSql("FUNC.SITUACAO ");
			sql.appendSql("FROM TFPFUN FUNC ");
			sql.appendSql("WHERE FUNC.CODEMP = :CODEMP ");
			sql.appendSql("AND FUNC.CODFUNC = :CODFUNC ");
			sql.appendSql("AND FUNC.SITUACAO IN (0,8) ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next()) {
				ehDemitido = true;
			}

			result.addProperty("ehDemitido", ehDemitido);

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result);

		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# validar a situação do funcionário.", e);
			if (context != null)
				context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(funcionarios);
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

	public void validadeNewForm(ServiceContext ctx) throws Exception {
		CompilaFormulasJobBean cfjb = null;
		JsonObject result = new JsonObject();
		FormulaInterpreter interpreter = new FormulaInterpreter("TesteFormulas");

		try {
			cfjb = new CompilaFormulasJobBean();
			cfjb.getScheduleConfig();

			JsonArray resultCompilacao = new JsonArray();

			new CompilaFormulasJobBean().removeDummies();

			PayrollFormulaManager.refreshInstance();

			for (IFormulaProvider.Formula f : PayrollFormulaManager.getInstance().getFormulas()) {
				JsonObject resultado = new JsonObject();
				try {
					interpreter.compileScript(f);
				} catch (Exception e) {
					resultado.addProperty("id", f.getId());
					resultado.addProperty("msg", e.getMessage());
					resultCompilacao.add(resultado);
				}
			}

			result = FolhaReturnObject.createSuccessReturnObject("resultados", resultCompilacao);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao validar pacote de fórmulas", e);
			return;
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	public void carregaFuncionariosPorEmpresaEDepartamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject funcionarios = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codDep = JsonUtils.getString(requestBody, "codDep");

			// Montagem do JsonArray de resposta.
			JsonArray result = new JsonArray();

			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			StringBuilder query = new StringBuilder();

			// Verifica o campo que está vindo no requestBody
			String tipFol = JsonUtils.getString(requestBody, "tipoFol");
			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "datRef");
			// For a datRef anywhere in a month, datIni and datFim are the start and end of that
			// month; they are only used when tipFol is "I".
			Timestamp datIni = TimeUtils.getMonthStart(datRef);
			Timestamp datFim = TimeUtils.getMonthEnd(datRef);

			//caso o tipo de folha seja intermitente, sera inserido campos no select, right join na tabela TFPFCTI e os parametros no where
			String intermitenteFields = ", FCTI.CODCONV, FCTI.DTINICIO, FCTI.DTFIM";
			// The RIGHT JOIN keeps every TFPFCTI row even with no matching employee, but the WHERE
			// conditions on FUNC columns then drop those unmatched rows.
			String intermitenteJoin = " RIGHT JOIN TFPFCTI FCTI ON FUNC.CODEMP = FCTI.CODEMP AND FUNC.CODFUNC = FCTI.CODFUNC";
			// Named parameters DATINIMES and DATFIMMES exist only when tipFol is "I"; they are
			// bound further down under the same condition, so the text and the bindings have to
			// change together. A contract matches when its period overlaps the month of datRef or
			// its planned payment falls inside that month, and contracts with CALCULADO equal to
			// 'S' are left out.
			String intermitenteWhere = " AND ((FCTI.DTINICIO <= :DATFIMMES AND FCTI.DTFIM >= :DATINIMES) OR (FCTI.DTPREVPGTO BETWEEN :DATINIMES AND :DATFIMMES)) AND FCTI.CALCULADO<>'S'";

			// The "I".equals(tipFol) test is done three times (fields, join, where) and again when
			// binding; a null or any other tipFol gives the plain employee query. The filter from
			// getFilterQuery is appended last, so it follows the intermitente conditions.
			query.append(new StringBuilder().append("SELECT FUNC.CODFUNC, FUNC.NOMEFUNC, FUNC.MATRICULA, CAR.DESCRCARGO, FUNC.SALBASE, DEP.DESCRDEP").append(("I".equals(tipFol)) ? intermitenteFields : "")
					.append(" FROM TFPFUN FUNC INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO")
					.append(" INNER JOIN TFPDEP DEP ON FUNC.CODDEP=DEP.CODDEP")
					.append(("I".equals(tipFol)) ? intermitenteJoin : "")
					.append(" WHERE FUNC.CODEMP=:CODEMP AND FUNC.SITUACAO NOT IN (0, 8) AND FUNC.VINCULO <> 99 AND FUNC.CODDEP=:CODDEP").append(("I".equals(tipFol)) ? intermitenteWhere : "")
					.append(getFilterQuery(jdbc, sqlProvider, "FUNC", requestBody, true)).toString());

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODDEP", codDep);

			//Caso seja um tipo de folha intermitente, coloca os parametros do periodo usados no filtro dos contratos de trabalho intermitente
			if ("I".equals(tipFol)) {
				sqlProvider.setNamedParameter("DATINIMES", datIni);
				sqlProvider.setNamedParameter("DATFIMMES", datFim);
			}

			sql = sqlProvider.getNativeSql(jdbc);

			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("codfunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", codEmp);
				// SALBASE, DESCRDEP and the intermitente columns are selected but not put in the
				// response; codEmp is the request value, not a column.
				resultJson.addProperty("nome", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
				result.add(resultJson);
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set before the cursors are closed, so a failure while closing cannot
			// replace it; on error it holds the object from the catch block.
			ctx.setJsonResponse(funcionarios);
			// Fecha resultset, nativeSQL e jdbcWrapper.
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
	/**
	 * Builds the list of active employees (SITUACAO 1, VINCULO not 80 or 99), optionally limited
	 * to the given companies and departments. It uses the caller's open JdbcWrapper and does not
	 * close it; only the cursor and the statement are released here. Exceptions are passed on to
	 * the caller.
	 */
	private JsonObject getTodosFuncionariosAtivosPorEmpresasEDepartamentos(JdbcWrapper jdbc, String[] empresas, String[] departamentos, JsonObject requestBody) throws Exception {
        JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
        JsonObject resultJson = null;

        // Montagem do JsonArray de resposta.
        JsonArray result = new JsonArray();
        ResultSet res = null;
        NativeSql sql = null;
        try {
            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle())
                    .build();
            StringBuilder query = new StringBuilder();
            query.append("SELECT FUNC.CODFUNC, FUNC.CODEMP, (SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = FUNC.CODEMP) "
                    + "AS NOMEFANTASIA, DEP.DESCRDEP, FUNC.NOMEFUNC, FUNC.MATRICULA, CAR.DESCRCARGO FROM TFPFUN FUNC "
                    + "INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO INNER JOIN TFPDEP DEP ON FUNC.CODDEP = DEP.CODDEP "
                    + "WHERE FUNC.SITUACAO = 1 AND FUNC.VINCULO NOT IN (80, 99)"
                    + getFilterQuery(jdbc, sqlProvider, "FUNC", requestBody, false));

            // A null or empty array adds no IN clause, so there is no filter on that column. For
            // three companies the text becomes " AND FUNC.CODEMP IN
            // (:EMPRESA0,:EMPRESA1,:EMPRESA2)", and each name is bound below by the same index.
            if (empresas != null && empresas.length != 0) {
                query.append(" AND FUNC.CODEMP IN (");
                for (int i = 0; i < empresas.length; i++) {
                    query.append(":EMPRESA" + i);
                    if (i != empresas.length - 1) {
                        query.append(",");
                    }
                }
                query.append(")");
            }
            if (departamentos != null && departamentos.length != 0) {
                query.append(" AND FUNC.CODDEP IN (");
                for (int i = 0; i < departamentos.length; i++) {
                    query.append(":DEPARTAMENTO" + i);
                    if (i != departamentos.length - 1) {
                        query.append(",");
                    }
                }
                query.append(")");
            }

            sqlProvider.setSqlStatement(query.toString());

            // Valores das empresas e departamentos passados como parametros da consulta
            if (empresas != null) {
                for (int i = 0; i < empresas.length; i++) {
                    sqlProvider.setNamedParameter("EMPRESA" + i, empresas[i]);
                }
            }
            if (departamentos != null) {
                for (int i = 0; i < departamentos.length; i++) {
                    sqlProvider.setNamedParameter("DEPARTAMENTO" + i, departamentos[i]);
                }
            }

            sql = sqlProvider.getNativeSql(jdbc);

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
                resultJson.addProperty("CODEMP", res.getString("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
                resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                result.add(resultJson);
            }

            resultJson = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
        } catch (Exception e) {
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return resultJson;
    }
	public void getPopUpPdfAvisoPrevio(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject avisoPrevio = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Montagem do JsonArray de resposta.
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codfunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			sql = new NativeSql(jdbc);
			// The UNION merges rows from TFPBASTESTE and TFPBAS for the same rescission (TIPFOLHA
			// 'R') and drops rows that are exact duplicates. Both parts reuse the :CODEMP and
			// :CODFUNC names.
			sql.appendSql("SELECT FUN.CODFUNC, FUN.CODEMP, AVI.TIPAVISO, AVI.INICIATIVA, BAS.REFERENCIA FROM TFPBASTESTE BAS "
						+ "INNER JOIN TFPFUN FUN ON FUN.CODFUNC = BAS.CODFUNC AND FUN.CODEMP = BAS.CODEMP  "
						+ "INNER JOIN TFPAVI AVI ON AVI.CODFUNC =  BAS.CODFUNC AND AVI.CODEMP = BAS.CODEMP "
						+ "WHERE BAS.TIPFOLHA= 'R' AND BAS.CODEMP =:CODEMP AND BAS.CODFUNC =:CODFUNC ");
			sql.appendSql(" UNION SELECT FUN.CODFUNC, FUN.CODEMP, AVI.TIPAVISO, AVI.INICIATIVA, BAS.REFERENCIA FROM TFPBAS BAS "
						+ "INNER JOIN TFPFUN FUN ON FUN.CODFUNC = BAS.CODFUNC AND FUN.CODEMP = BAS.CODEMP  "
						+ "INNER JOIN TFPAVI AVI ON AVI.CODFUNC =  BAS.CODFUNC AND AVI.CODEMP = BAS.CODEMP "
						+ "WHERE BAS.TIPFOLHA= 'R' AND BAS.CODEMP =:CODEMP AND BAS.CODFUNC =:CODFUNC ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codfunc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("codFunc", res.getString("CODFUNC"));
				resultJson.addProperty("codEmp", res.getString("CODEMP"));
				resultJson.addProperty("dataRef", 
						new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA")));
				resultJson.addProperty("tipoAvisoPrev", res.getInt("TIPAVISO"));
				resultJson.addProperty("iniciativa", res.getString("INICIATIVA"));
				result.add(resultJson);
			}

			// When no row is found the request is treated as an error; the registered exception is
			// caught below and turned into the failure response.
			if (result.size() == 0) {
				throw (SemEventosParaRelatorioException) SKError.registry(TSLevel.ERROR, "PES_E00741", new SemEventosParaRelatorioException("Funcionário não possui aviso prévio cadastrado."));
			}

			avisoPrevio = FolhaReturnObject.createSuccessReturnObject("avisoPrevio", result);
		} catch (Exception e) {
			avisoPrevio = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o aviso prévio.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(avisoPrevio);
			// Fecha resultset, nativeSQL e jdbcWrapper.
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

	public void infoRescisaoComplementar(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = 'R'");
			sql.setNamedParameter("CODEMP", JsonUtils.getString(ctx.getJsonRequestBody(), "CODEMP"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getString(ctx.getJsonRequestBody(), "CODFUNC"));
			rs = sql.executeQuery();
			// Only the first rescission row is read. If there are none, the success response
			// carries an empty REFRESC rather than an error.
			if (rs.next()) {
				resultJson = FolhaReturnObject.createSuccessReturnObject("REFRESC",
						sdf.format(rs.getTimestamp("REFERENCIA")));
			} else {
				resultJson = FolhaReturnObject.createSuccessReturnObject("REFRESC", "");
			}
		} catch (Exception e) {
			// Any failure gives the same "no rescission calculated" message, and the exception is
			// not attached.
			resultJson = FolhaReturnObject
					.createExceptionReturnObject("Funcionário #não possui# folha de rescisão calculada!");
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			// Here the response is set after the connections are closed, unlike the other
			// services, so an exception while closing skips it.
			ctx.setJsonResponse(resultJson);
		}
	}

	public void buscaRescisao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject resultJson = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			// The statement text comes from sql/queRescisaoFunc.sql, loaded relative to
			// BibliotecaFolha; it must return every column read in the loop below.
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queRescisaoFunc.sql");
			sql.setNamedParameter("CODEMP", JsonUtils.getString(ctx.getJsonRequestBody(), "CODEMP"));
			sql.setNamedParameter("CODFUNC", JsonUtils.getString(ctx.getJsonRequestBody(), "CODFUNC"));
			rs = sql.executeQuery();
			JsonArray evts = new JsonArray();
			boolean hasNext = false;
			while (rs.next()) {
				hasNext = true;
				JsonObject evt = new JsonObject();
				evt.addProperty("CODEVENTO", rs.getString("CODEVENTO"));
				evt.addProperty("SEQUENCIA", rs.getInt("SEQUENCIA"));
				evt.addProperty("VLREVENTO", rs.getDouble("VLREVENTO"));
				evt.addProperty("INDICE", rs.getDouble("INDICE"));
				evt.addProperty("UNIDADE", rs.getString("UNIDADE"));
				evt.addProperty("TIPEVENTO", rs.getInt("TIPEVENTO"));
				// getDate on a null REFERENCIA would make sdf.format fail, and the whole request
				// would then drop into the catch block.
				evt.addProperty("REFERENCIA", sdf.format(rs.getDate("REFERENCIA")));
				evt.addProperty("DESCREVENTO", rs.getString("DESCREVENTO"));
				evt.addProperty("PROTEGIDO", rs.getString("PROTEGIDO"));
				evt.addProperty("USADOESOCIAL", rs.getString("USADOESOCIAL"));
				evt.addProperty("BASELIQUIDO", rs.getString("BASELIQUIDO"));
				evts.add(evt);
			}
			// This reply uses the ERROR, ERRORMSG and EVENTOS keys instead of FolhaReturnObject;
			// finding no rows is reported as ERROR true, not as an exception.
			if (hasNext) {
				resultJson.addProperty("ERROR", false);
				resultJson.addProperty("ERRORMSG", "");
				resultJson.add("EVENTOS", evts);
				ctx.setJsonResponse(resultJson);
			} else {
				resultJson.addProperty("ERROR", true);
				resultJson.addProperty("ERRORMSG", "#Não# foi encontrada folha de @rescisão@ para este funcionário.");
				ctx.setJsonResponse(resultJson);
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar a rescisão.", e);
			ctx.setJsonResponse(resultJson);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Recupera as informações da convenção coletiva com cálculo complementar
	 * pendente para um funcionário na referência informada
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void recuperaInfoCNV(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rsMultiplasSequencias = null;
		ResultSet rsUnicaSequencia = null;
		ResultSet rsMultiplosAnos = null;
		JsonObject resultJson = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codfunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp dtref = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			// Derived from dtref through TimeUtils.dataAdd with arguments 1 and 2; it is computed
			// before the null check below, so a missing REFERENCIA reaches this call as null.
			Timestamp dtrefFim = TimeUtils.dataAdd(dtref, 1, 2);
			// This check only records error fields in resultJson and does not return, so the query
			// still runs with the missing values, and its outcome then replaces this error object.
			if (codemp == null || codfunc == null || dtref == null) {
				resultJson.addProperty("error", true);
				resultJson.addProperty("errormsg", "Informações do funcionário não foram enviadas corretamente");
			}
			sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queDataBaseAssComp.sql");
			sql.setNamedParameter("CODEMP", codemp);
			sql.setNamedParameter("CODFUNC", codfunc);
			sql.setNamedParameter("REFERENCIA", dtref);
			sql.setNamedParameter("REFERENCIAFIM", dtrefFim);

			rsUnicaSequencia = sql.executeQuery();
			if (rsUnicaSequencia.next()) {
				// buildJsonObjectFromResultSet replaces the object built so far, so any error
				// fields written above are dropped once a row is found; the date columns are then
				// added again as dd/MM/yyyy text.
				resultJson = JsonUtils.buildJsonObjectFromResultSet(rsUnicaSequencia);
				resultJson.addProperty("DTDATABASE", sdf.format(rsUnicaSequencia.getDate("DTDATABASE")));
				resultJson.addProperty("DTASSINATURA", sdf.format(rsUnicaSequencia.getDate("DTASSINATURA")));
				resultJson.addProperty("DTREAJUSTE", sdf.format(rsUnicaSequencia.getDate("DTREAJUSTE")));
				resultJson.addProperty("PERCCNV", rsUnicaSequencia.getBigDecimal("PERCCNV"));
				resultJson.addProperty("SEQUENCIA", rsUnicaSequencia.getBigDecimal("SEQUENCIA"));
				resultJson.addProperty("PROCESSO", rsUnicaSequencia.getString("PROCESSO"));
				resultJson.addProperty("DTREFSALBASE", sdf.format(rsUnicaSequencia.getDate("DTREFSALBASE")));
			} else {
				// The key is "errorMsg" here but "errormsg" in the parameter check above, so
				// callers reading only one spelling miss the other message.
				resultJson.addProperty("error", true);
				resultJson.addProperty("errorMsg",
						"Não existe convenção coletiva com cálculo complementar pendente para esta referência.");
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações.",
					e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			// rsMultiplasSequencias and rsMultiplosAnos are never assigned in this method, so
			// these two branches never run; only rsUnicaSequencia holds a cursor.
			if (rsMultiplasSequencias != null) {
				rsMultiplasSequencias.close();
				rsMultiplasSequencias = null;
			}
			if (rsMultiplosAnos != null) {
				rsMultiplosAnos.close();
				rsMultiplosAnos = null;
			}
			if (rsUnicaSequencia != null) {
				rsUnicaSequencia.close();
				rsUnicaSequencia = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getRelatorioMediasPDF(ServiceContext ctx) throws Exception {

		JsonObject resultJson = new JsonObject();
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonArray usuarioEmpresa = new JsonArray();

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		hnd = JapeSession.open();

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();

		try {
			sql = new NativeSql(jdbc);

			/*
			 * DADOS DO FUNCIONARIO
			 */
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInfoFuncRelatMedias.sql"));
			sql.setReuseStatements(true);

			RelatorioMediasPDF rmp = new RelatorioMediasPDF();
			HashMap<String, Object> headerInfo = new HashMap<String, Object>();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
			String nomeFunc = null;

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			// The header stays empty when the employee query returns no row, and nomeFunc stays
			// null. The PDF title then ends in "null".
			if (res.next()) {
				// codEmp and codFunc must be present in the request, or intValue throws and the
				// generic error response is returned.
				headerInfo.put("CODEMP", codEmp.intValue());
				headerInfo.put("CODFUNC", codFunc.intValue());
				headerInfo.put("REFERENCIA", referencia);
				headerInfo.put("SALBASE", res.getBigDecimal("SALBASE"));
				headerInfo.put("HORASSEM", res.getBigDecimal("HORASSEM"));
				headerInfo.put("TIPSAL", res.getString("TIPSAL"));
				headerInfo.put("TIPFOLHA", tipFolha);
				headerInfo.put("NOMEFUNC", res.getString("NOMEFUNC"));
				nomeFunc = res.getString("NOMEFUNC");
				headerInfo.put("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				headerInfo.put("DTADM", res.getTimestamp("DTADM"));
				headerInfo.put("NUMCPS", res.getString("NUMCPS"));
				headerInfo.put("SERIECPS", res.getString("SERIECPS"));
				headerInfo.put("UF", res.getString("UF"));
			}
			// The statement is reused for the next query. The buffer is reset, but CODEMP and
			// CODFUNC stay bound. The TFPBAS query depends on them and only rebinds TIPFOLHA and
			// REFERENCIA.
			res.close();
			sql.resetSqlBuf();

			JsonObject eventosInc = null;
			/*
			 * EVENTOS A INCONPORAR PARA O SALARIO BASE
			 */
			sql.appendSql(
					"SELECT EVENTOSINC FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPFOLHA = :TIPFOLHA AND REFERENCIA = :REFERENCIA");
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", referencia);

			res = sql.executeQuery();

			// Only the first TFPBAS row is read. A null EVENTOSINC leaves eventosInc null, so the
			// result is an empty list of incorporations.
			if (res.next() && res.getString("EVENTOSINC") != null) {
				JsonParser parser = new JsonParser();
				eventosInc = parser.parse(res.getString("EVENTOSINC")).getAsJsonObject();
			}

			ArrayList<Map<String, Object>> incorporacoes = new ArrayList<>();
			HashMap<String, Object> aux = null;
			// A parsed but empty object is skipped. Without this check, the "eventosInc" lookup
			// would run on a JSON value that holds no array.
			if (eventosInc != null && !(new JsonObject()).equals(eventosInc)) {
				JsonArray eventos = JsonUtils.getJsonArray(eventosInc, "eventosInc");
				Iterator<JsonElement> ite = eventos.iterator();
				while (ite.hasNext()) {
					JsonObject evento = ite.next().getAsJsonObject();
					String codEvento = JsonUtils.getString(evento, "codEvento");
					BigDecimal valorEvento = JsonUtils.getBigDecimal(evento, "valor");

					// This reuses the caller's open jdbc session. The description is null when the
					// event code has no TFPEVE row, and that null goes into the report as is.
					String descrEvento = getDescrEvento(jdbc, codEvento);

					aux = new HashMap<>(3);
					// The value is cast down to float for the PDF layer. The BigDecimal precision
					// is lost here.
					aux.put("VLREVENTO", valorEvento.floatValue());
					aux.put("CODEVENTO", codEvento);
					aux.put("DESCREVENTO", descrEvento);
					incorporacoes.add(aux);
				}
			}
			rmp.setIncorporacoes(incorporacoes);
			rmp.setHeaderInfo(headerInfo);

			/*
			 * BUSCA OS DADOS NECESSARIO
			 */
			ArrayList<Map<String, Object>> arr = consultaMediasRelatorio(codEmp, codFunc, referencia, tipFolha);
			rmp.setPDFData(arr);

			/*
			 * GERA PDF
			 */
			String nomePdf = "Relatorio de Médias (" + codEmp + " | " + codFunc + ") " + nomeFunc;
			String pdf = FileUtils.GetBase64(
					rmp.getPDF("Meldaria Jiva", nomePdf),
					"application/pdf");
			/*
			 * PROCESSAMENTO CONCLUIDO COM SUCESSO
			 */
			resultJson = FolhaReturnObject.createSuccessReturnObject("pdf", pdf);
			resultJson.addProperty("nomePdf", nomePdf);
		} catch (Exception e) {
			// The error fields are set on the old object and then thrown away, because resultJson
			// is replaced on the next line.
			if (e instanceof SemEventosParaRelatorioException) {
				resultJson.addProperty("error", true);
				resultJson.addProperty("errorMsg", e.getMessage());

				resultJson = FolhaReturnObject
						.createExceptionReturnObject("Não foram encontrados enventos que compõem médias.", e);
			} else {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o relatório.",
						e);
			}

			// Any failure marks the container transaction rollback-only when an EJB context
			// exists. The return still goes through finally, so the error JSON is sent.
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// The finally block releases resources in reverse order of acquisition: result set,
			// statement, JDBC session, Jape session. The response is written last.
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

			/*
			 * RETORNA O JSON PARA O PROCESSO CHAMADOR
			 */
			ctx.setJsonResponse(resultJson);
		}

	}

	/**
	 * Returns the TFPEVE description for one event code, or null when no row matches. The caller
	 * owns the jdbc session. Only the statement and result set are released here.
	 */
	private String getDescrEvento(JdbcWrapper jdbc, String codEvento) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		String descrEvento = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = :CODEVENTO");
			sql.setNamedParameter("CODEVENTO", codEvento);

			res = sql.executeQuery();
			if (res.next())
				descrEvento = res.getString("DESCREVENTO");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return descrEvento;
	}

	/**
	 * The request keys here are camelCase (codEmp, codFunc, tipFolha, dataRef), unlike the
	 * upper-case keys used by the other endpoints.
	 */
	public void getOutrasFolhas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dataRef");

			resultJson = FolhaReturnObject.createSuccessReturnObject("folhas",
					getOutrasFolhas(jdbc, codEmp, codFunc, tipFolha, dtRef));
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações.", e);

			if (context != null)
				context.setRollbackOnly();
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			/*
			 * RETORNA O JSON PARA O PROCESSO CHAMADOR
			 */
			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Reports whether TFPNEWMED has a row for the employee and reference. Only the first row is
	 * checked. Errors are rethrown after the finally block writes the partial result.
	 */
	public void temMedia(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		boolean temMedia = false;

		String query = "SELECT * FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA";

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();
			if (rs.next()) {
				// The CODEMP comparison uses BigDecimal.equals, which also compares scale. A value
				// of 1 does not match 1.0.
				if (codEmp.equals(rs.getBigDecimal("CODEMP"))) {
					temMedia = true;
				}
			}

			result.addProperty("temMedia", temMedia);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Builds flags for which reports to offer, from the union of sheet types in TFPBASTESTE and
	 * TFPBAS. UNION removes duplicate types, and each flag is an OR over all rows.
	 */
	public void temTFPBASTESTE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		boolean temRelFer = false;
		boolean temRelRes = false;
		boolean temRelMen = false;
		boolean temRelPLR = false;
		boolean exibeHol13 = false;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");

			String tipoFolha = null;
			if (requestBody.has("TIPFOLHA")) {
				tipoFolha = JsonUtils.getString(requestBody, "TIPFOLHA");
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT TIPFOLHA FROM TFPBASTESTE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA\n");
			sql.appendSql(
					"UNION SELECT TIPFOLHA FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA\n");

			// Com TIPFOLHA informado, considera tambem as folhas de rescisao de referencias anteriores
			if (tipoFolha != null) {
				// The rows added when TIPFOLHA is sent look at every earlier reference up to
				// REFERENCIAANT, not just the current one. So an older 'R' sheet still turns
				// temRelRes on.
				sql.appendSql(
						"UNION SELECT TIPFOLHA FROM TFPBASTESTE WHERE TIPFOLHA='R'AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA<=:REFERENCIAANT\n");
				sql.appendSql(
						"UNION SELECT TIPFOLHA FROM TFPBAS WHERE TIPFOLHA='R' AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA<=:REFERENCIAANT\n");
				// REFERENCIAANT is REFERENCIA shifted back by one unit of the field coded 2 in
				// TimeUtils.dataAdd. It is bound only here because the named parameter appears
				// only in the two rows above.
				sql.setNamedParameter("REFERENCIAANT", TimeUtils.dataAdd(referencia, -1, 2));
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();
			while (rs.next()) {
				String tipFolha = rs.getString("TIPFOLHA");

				temRelFer |= "F".equals(tipFolha);
				// "O" sheets count for both the termination report and the monthly report, so an
				// "O" row sets temRelRes and temRelMen together.
				temRelRes |= "R".equals(tipFolha) || "C".equals(tipFolha) || "O".equals(tipFolha);
				temRelMen |= "N".equals(tipFolha) || "O".equals(tipFolha);
				temRelPLR |= "U".equals(tipFolha);
				exibeHol13 |= "D".equals(tipFolha);
			}

			result.addProperty("temRelFer", temRelFer);
			result.addProperty("temRelRes", temRelRes);
			result.addProperty("ehEstagiario", ehEstagiario(jdbc, codEmp, codFunc));
			// temEvtsTrct is queried only when the requested sheet type is R, C or O. A missing
			// TIPFOLHA (null) also falls into the false branch, so no query runs with a null
			// TIPFOLHA.
			result.addProperty("temEvtsTrct",
					!"R".equals(tipoFolha) && !"C".equals(tipoFolha) && !"O".equals(tipoFolha) ? false
							: temEvtsTrct(jdbc, codEmp, codFunc, referencia, tipoFolha));
			result.addProperty("temRelMen", temRelMen);
			result.addProperty("temRelPLR", temRelPLR);
			result.addProperty("exibeHol13", exibeHol13);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Only VINCULO = 90 employees with a TFPBSU row for the given sequence make temRelRPA true.
	 */
	public void temTFPBSUTESTE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		boolean temRelRPA = false;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");
			BigDecimal seqFolha = JsonUtils.getBigDecimal(requestBody, "SEQFOLHA");

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT 1 FROM TFPBSU BSU JOIN TFPFUN FUNC ON BSU.CODEMP = FUNC.CODEMP AND BSU.CODFUNC = FUNC.CODFUNC\n");
			sql.appendSql("WHERE BSU.CODEMP = :CODEMP AND BSU.CODFUNC = :CODFUNC\n");
			sql.appendSql(
					"AND BSU.REFERENCIA = :REFERENCIA AND BSU.SEQFOLHA = :SEQFOLHA AND FUNC.VINCULO = 90\n");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("SEQFOLHA", seqFolha);

			rs = sql.executeQuery();
			temRelRPA = rs.next();

			result.addProperty("temRelRPA", temRelRPA);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			ctx.setJsonResponse(result);
		}
	}

	/**
	 * True when the employee's TFPFUN row has VINCULO = 2. COUNT always returns one row, so zero
	 * rows means false.
	 */
	private boolean ehEstagiario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		boolean res = false;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND VINCULO = 2");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();
			if (rs.next())
				if (rs.getInt(1) > 0)
					res = true;
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return res;
	}

	/**
	 * The OR EXISTS branch does not depend on TFPTRCTSUB rows. When an 'R' sheet with SALLIQ = 0
	 * exists, every TFPTRCTSUB row is counted, so the result is true whenever that table is not
	 * empty.
	 */
	private boolean temEvtsTrct(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref,
			String tipFolha) throws Exception {
		boolean res = false;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ");
			sql.appendSql("\tCOUNT(1) ");
			sql.appendSql("FROM ");
			sql.appendSql("\tTFPTRCTSUB ");
			sql.appendSql("WHERE ");
			sql.appendSql("\tCODEVENTO IN ( ");
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\tCODEVENTO ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTFPFOL ");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODEMP = :CODEMP ");
			sql.appendSql("\t\tAND CODFUNC = :CODFUNC ");
			sql.appendSql("\t\tAND REFERENCIA = :REFERENCIA ");
			sql.appendSql("\t\tAND TIPFOLHA = :TIPFOLHA) ");
			sql.appendSql("\tOR EXISTS ( ");
			sql.appendSql("\tSELECT ");
			sql.appendSql("\t\t1 ");
			sql.appendSql("\tFROM ");
			sql.appendSql("\t\tTFPBAS ");
			sql.appendSql("\tWHERE ");
			sql.appendSql("\t\tCODEMP = :CODEMP ");
			sql.appendSql("\t\tAND CODFUNC = :CODFUNC ");
			sql.appendSql("\t\tAND REFERENCIA = :REFERENCIA ");
			sql.appendSql("\t\tAND TIPFOLHA = 'R' ");
			sql.appendSql("\t\tAND SALLIQ = 0) ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", ref);
			sql.setNamedParameter("TIPFOLHA", tipFolha);

			rs = sql.executeQuery();
			if (rs.next())
				if (rs.getInt(1) > 0)
					res = true;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}

		return res;
	}

    /**
     * Builds one map per row of the averages query for a single employee and reference date. Money
     * and index columns stay BigDecimal, while SALBASEMEDIA, TOTAL and MEDIA become Double, which
     * reads 0.0 for a SQL NULL.
     */
    private ArrayList<Map<String, Object>> consultaMediasRelatorio(
            BigDecimal codEmp,
            BigDecimal codFunc,
            Timestamp dtRef,
            String tipFolha)
            throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>(50);
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(BibliotecaFolha.loadStringFromResource(BibliotecaFolha.class, "sql/queNewMed.sql"));
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", dtRef);

            String tipoMedias = "";
            String tipoOrigem = "";
            // Type "N" binds TIPOMEDIAS to "900"; every other handled type binds "999". Types "1"
            // and "2" share the vacation branch with "F", so all three produce the same lists.
            if ("N".equals(tipFolha)) {
                tipoMedias = tipoMedias.concat("'900'");

                sql.setNamedParameter("TIPOMEDIAS", "900");
                tipoOrigem = tipoOrigem.concat("'N'");
            } else if ("F".equals(tipFolha) || "1".equals(tipFolha) || "2".equals(tipFolha)) {
                tipoMedias = tipoMedias.concat("'D'");
                tipoMedias = tipoMedias.concat(", 'F'");
                tipoMedias = tipoMedias.concat(", 'FV'");
                tipoMedias = tipoMedias.concat(", 'FV1'");
                tipoMedias = tipoMedias.concat(", 'FV2'");
                tipoMedias = tipoMedias.concat(", 'FP'");
                tipoOrigem = tipoOrigem.concat("'D', 'F', 'FV', 'FV1', 'FV2', 'FP'");
                sql.setNamedParameter("TIPOMEDIAS", "999");
            } else if ("D".equals(tipFolha)) {
                tipoMedias = tipoMedias.concat("'D'");

                tipoOrigem = tipoOrigem.concat("'D'");
                sql.setNamedParameter("TIPOMEDIAS", "999");
            } else if ("R".equals(tipFolha)) {
                tipoOrigem = tipoOrigem.concat("'R'");

                // Rescission origin takes only 'R', while the media list covers every sheet type,
                // including 'N'.
                tipoMedias = tipoMedias.concat("'R', 'F', 'D', 'FV', 'FV1', 'FV2', 'FP', 'N'");
                sql.setNamedParameter("TIPOMEDIAS", "999");
            }
            // These markers are replaced by raw SQL text, not bound values, so tipoMedias and
            // tipoOrigem must stay literal quoted lists. For a sheet type outside N, F, 1, 2, D
            // and R both stay empty and TIPOMEDIAS is never bound, so the query text depends on
            // how the resource handles that case.
            sql.replaceSQLComment("TIPOMEDIAS", tipoMedias);
            sql.replaceSQLComment("TIPOORIGEM", tipoOrigem);

            rs = sql.executeQuery();
            while (rs.next()) {
                HashMap<String, Object> aux = new HashMap<String, Object>();
                aux.put("CODEMP", rs.getBigDecimal("CODEMP"));
                aux.put("CODFUNC", rs.getBigDecimal("CODFUNC"));
                aux.put("REFERENCIA", rs.getTimestamp("REFERENCIA"));
                aux.put("CODEVENTO", rs.getBigDecimal("CODEVENTO"));

                // Only a rescission ("R") sheet keeps each row's own ORIGEM column; every other
                // type stores the same quoted list built above, e.g. "'D', 'F', 'FV', 'FV1',
                // 'FV2', 'FP'" for a vacation sheet, so ORIGEM does not tell rows apart there.
                aux.put("ORIGEM", (("R".equals(tipFolha)) ? rs.getString("ORIGEM") : tipoMedias));
                aux.put("TIPOMEDIA", rs.getString("TIPOMEDIA"));
                aux.put("SALBASEMEDIA", Double.valueOf(rs.getDouble("SALBASEMEDIA")));

                aux.put("VLR01", rs.getBigDecimal("VLR01"));
                aux.put("VLR02", rs.getBigDecimal("VLR02"));
                aux.put("VLR03", rs.getBigDecimal("VLR03"));
                aux.put("VLR04", rs.getBigDecimal("VLR04"));
                aux.put("VLR05", rs.getBigDecimal("VLR05"));
                aux.put("VLR06", rs.getBigDecimal("VLR06"));
                aux.put("VLR07", rs.getBigDecimal("VLR07"));
                aux.put("VLR08", rs.getBigDecimal("VLR08"));
                aux.put("VLR09", rs.getBigDecimal("VLR09"));
                aux.put("VLR10", rs.getBigDecimal("VLR10"));
                aux.put("VLR11", rs.getBigDecimal("VLR11"));
                aux.put("VLR12", rs.getBigDecimal("VLR12"));

                aux.put("MESANO01", rs.getString("MESANO01"));
                aux.put("MESANO02", rs.getString("MESANO02"));
                aux.put("MESANO03", rs.getString("MESANO03"));
                aux.put("MESANO04", rs.getString("MESANO04"));
                aux.put("MESANO05", rs.getString("MESANO05"));
                aux.put("MESANO06", rs.getString("MESANO06"));
                aux.put("MESANO07", rs.getString("MESANO07"));
                aux.put("MESANO08", rs.getString("MESANO08"));
                aux.put("MESANO09", rs.getString("MESANO09"));
                aux.put("MESANO10", rs.getString("MESANO10"));
                aux.put("MESANO11", rs.getString("MESANO11"));
                aux.put("MESANO12", rs.getString("MESANO12"));

                aux.put("IND01", rs.getBigDecimal("IND01"));
                aux.put("IND02", rs.getBigDecimal("IND02"));
                aux.put("IND03", rs.getBigDecimal("IND03"));
                aux.put("IND04", rs.getBigDecimal("IND04"));
                aux.put("IND05", rs.getBigDecimal("IND05"));
                aux.put("IND06", rs.getBigDecimal("IND06"));
                aux.put("IND07", rs.getBigDecimal("IND07"));
                aux.put("IND08", rs.getBigDecimal("IND08"));
                aux.put("IND09", rs.getBigDecimal("IND09"));
                aux.put("IND10", rs.getBigDecimal("IND10"));
                aux.put("IND11", rs.getBigDecimal("IND11"));
                aux.put("IND12", rs.getBigDecimal("IND12"));

                aux.put("TOTAL", Double.valueOf(rs.getDouble("TOTAL")));
                aux.put("MEDIA", Double.valueOf(rs.getDouble("MEDIA")));
                aux.put("REFLEXIVOS", rs.getString("REFLEXIVOS"));

                aux.put("DTINIAQUISITIVO", rs.getTimestamp("DTINIAQUISITIVO"));
                aux.put("DTFIMAQUISITIVO", rs.getTimestamp("DTFIMAQUISITIVO"));

                aux.put("DESCREVENTO", rs.getString("DESCREVENTO"));
                aux.put("MESPARTICIPA", rs.getString("MESPARTICIPA"));
                aux.put("IGPM", rs.getString("IGPM"));
                aux.put("INPC", rs.getString("INPC"));
                aux.put("EHMEDIAESPECIAL", rs.getString("EHMEDIAESPECIAL"));
                aux.put("MESFERIAS", rs.getString("MESFERIAS"));

                result.add(aux);
            }

            return result;
        } catch (Exception e) {
            // Any failure, including a malformed resource or a missing column, is replaced by one
            // registered error with code PES_E00742; the original exception is not attached.
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00742", new Exception("Falha ao montar relatório de médias"));
        } finally {
            // Cleanup order matters: the result set is closed before the statement's resources,
            // then the JDBC session, then the Jape session that was opened first.
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists other payroll sheets of the same employee: any other type at the same reference, plus,
     * when tipFolha is 'R', every 'C' sheet at any reference, and the reverse when it is 'C'.
     * UNION removes duplicate rows. The caller owns jdbc; only the statement and result set are
     * released here.
     */
    private JsonArray getOutrasFolhas(
            JdbcWrapper jdbc,
            BigDecimal codEmp,
            BigDecimal codFunc,
            String tipFolha,
            Timestamp dtRef)
            throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODFUNC, CODEMP, TIPFOLHA, REFERENCIA FROM TFPBAS WHERE ");
            // NOT LIKE with a bound value acts as "not equal" unless tipFolha carries '%' or '_'
            // wildcards.
            sql.appendSql("(TIPFOLHA NOT LIKE :TIPFOLHA AND REFERENCIA=:REFERENCIA AND ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC) ");

            sql.appendSql("UNION ");

            sql.appendSql("SELECT CODFUNC, CODEMP, TIPFOLHA, REFERENCIA FROM TFPBAS WHERE ");
            sql.appendSql("TIPFOLHA = 'C' AND ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND :TIPFOLHA = 'R' ");

            sql.appendSql("UNION ");

            sql.appendSql("SELECT CODFUNC, CODEMP, TIPFOLHA, REFERENCIA FROM TFPBAS WHERE ");
            sql.appendSql("TIPFOLHA = 'R' AND ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND :TIPFOLHA = 'C'");

            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dtRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            JsonArray result = new JsonArray();
            for (res = sql.executeQuery(); res.next(); ) {
                JsonObject object = new JsonObject();
                object.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
                // A null REFERENCIA would make format throw here.
                object.addProperty("REFERENCIA", sdf.format(res.getTimestamp("REFERENCIA")));
                result.add(object);
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * When no employees are sent, or the list is empty, every employee with a rescission ("R")
     * calculation at the reference is checked instead.
     */
    public void existeReqRescisao(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            if (funcs == null || funcs.size() == 0) {
                funcs = CalculoHelper.getFuncionariosCalculoRef(jdbc, codEmp, "R", referencia);
            }
            result.addProperty("existe", Boolean.valueOf(CalculoHelper.existeReqRescisao(jdbc, codEmp, funcs)));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao verificar existência de requisição de rescisão: ", e);
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Returns the LOGICO flag of parameter FPCALAUTONOMOS. When that row is missing, the success
     * object carries no "status" property.
     */
    public void getStatusCalculoAutonomo(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPCALAUTONOMOS'";
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            rs = sql.executeQuery();
            result = FolhaReturnObject.createSuccessReturnObject();
            if (rs.next()) {
                result.addProperty("status", rs.getString("LOGICO"));
            }

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao verificar status do parâmetro FPCALAUTONOMOS: ", e);
            return;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void getSequenciasRPA(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            sql = new NativeSql(jdbc);
            // DISTINCT with ascending order yields each SEQFOLHA once, smallest first.
            sql.appendSql("SELECT DISTINCT(SEQFOLHA) AS SEQUENCIA FROM TFPBSU\r\n");
            sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA\r\n");
            sql.appendSql("ORDER BY SEQFOLHA ASC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            rs = sql.executeQuery();
            JsonArray sequencias = new JsonArray();

            // The first entry is always the "Novo" option with data -1, placed ahead of existing
            // sequences, so the list is never empty even with no rows.
            JsonObject novo = new JsonObject();
            novo.addProperty("data", -1);
            novo.addProperty("value", "Novo");
            sequencias.add(novo);

            while (rs.next()) {
                JsonObject sequencia = new JsonObject();
                sequencia.addProperty("data", rs.getBigDecimal("SEQUENCIA"));
                sequencia.addProperty("value", rs.getBigDecimal("SEQUENCIA"));
                sequencias.add(sequencia);
            }
            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("sequencias", sequencias);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar sequências", e);
            return;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Lists the manual movements (TIPMOV 'M') of an autonomous worker at the reference, limited to
     * the event identifications below. Movements already matched by a calculated RPA are left out.
     */
    public void getHonorariosAutonomo(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT MOV.*, EVE.DESCREVENTO FROM TFPMOV MOV, TFPEVE EVE");
        builder.append(" WHERE MOV.CODFUNC = :CODFUNC");
        builder.append(" AND MOV.CODEMP = :CODEMP");
        builder.append(" AND MOV.TIPMOV = 'M'");
        builder.append(" AND MOV.REFERENCIA = :REFERENCIA");
        builder.append(" AND EVE.CODEVENTO = MOV.CODEVENTO");
        builder.append(" AND EVE.IDENTIFICACAO IN (119, 178, 193,194,195,196,197,198)");

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            BigDecimal sequencia = null;

            // A SEQUENCIA key that is present and not JSON null narrows the query. This test is
            // repeated at the bind step so that the placeholder and its value are added together.
            if (requestBody.has("SEQUENCIA") && !requestBody.get("SEQUENCIA").isJsonNull()) {
                builder.append(" AND MOV.SEQUENCIA = :SEQUENCIA");
                sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
            }

            // ORDER BY has to be appended after the optional filter so that the SQL stays valid.
            builder.append(" ORDER BY MOV.CODEVENTO");

            sql = new NativeSql(jdbc);
            sql.appendSql(builder.toString());
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            if (requestBody.has("SEQUENCIA") && !requestBody.get("SEQUENCIA").isJsonNull())
                sql.setNamedParameter("SEQUENCIA", sequencia);
            rs = sql.executeQuery();
            JsonArray honorarios = new JsonArray();

            while (rs.next()) {
                JsonObject honorario = new JsonObject();
                honorario.addProperty("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
                honorario.addProperty("DESCREVENTO", rs.getString("DESCREVENTO"));
                // REFERENCIA comes from the request, not from the row, so every item shows the
                // same date.
                honorario.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(referencia));
                honorario.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
                honorario.addProperty("VALOR", rs.getBigDecimal("VLRMOV"));
                honorario.addProperty("INDICE", rs.getBigDecimal("INDICE"));
                honorario.addProperty("OBS", rs.getString("OBS"));
                honorario.addProperty("UNIDADE", rs.getString("UNIDADE"));
                honorario.addProperty("TIPEVENTO", rs.getString("TIPEVENTO"));
                boolean booEventoJaCalculadoRPA = false;
                // The check runs once per row on the same connection, so the number of queries
                // grows with the number of movements.
                booEventoJaCalculadoRPA = movimentoJaCalculadoNaRPA(codFunc, honorario, referencia, codEmp, jdbc);
                if (!booEventoJaCalculadoRPA) {
                    honorarios.add(honorario);
                }
            }

            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("honorarios", honorarios);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao verificar existência de honorários cadastrados: ", e);
            return;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Returns true when a TFPBSU row has the same employee, company and reference, a SEQFOLHA
     * equal to the movement's SEQUENCIA, and a SALBRUTO equal to its value. Matching is by amount,
     * so two movements of equal value in one sequence both count as already calculated. With a
     * null sequence or value, the equality tests match no row in SQL.
     */
    public boolean movimentoJaCalculadoNaRPA(BigDecimal codFunc, JsonObject honorario, Timestamp ref, BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
        boolean result = false;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPBSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND SEQFOLHA = :SEQFOLHA AND SALBRUTO = :SALBRUTO");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", ref);
            sql.setNamedParameter("SEQFOLHA", JsonUtils.getBigDecimal(honorario, "SEQUENCIA"));
            sql.setNamedParameter("SALBRUTO", JsonUtils.getBigDecimal(honorario, "VALOR"));
            rs = sql.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

	public void saveHonorarioAutonomo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;

		// try to save
		String query = "INSERT INTO TFPMOV(REFERENCIA,CODEMP,CODFUNC,TIPMOV,CODEVENTO,SEQUENCIA, " + "UNIDADE,INDICE,VLRMOV,TIPEVENTO,DTALTER,CODUSU,OBS) " + "VALUES(:REFERENCIA,:CODEMP,:CODFUNC,:TIPMOV,:CODEVENTO,:SEQUENCIA, " + ":UNIDADE,:INDICE,:VLRMOV,:TIPEVENTO,:DTALTER,:CODUSU,:OBS)";

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String unidade = JsonUtils.getString(requestBody, "UNIDADE");
			Integer tipEvento = JsonUtils.getInt(requestBody, "TIPEVENTO");

			// When the caller sends no SEQUENCIA, the next free value is taken among rows with the
			// same company, employee, reference and event, so several entries of one event can
			// coexist in a month. Two concurrent saves can read the same value before either
			// inserts.
			if (sequencia == null) {
				String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND CODEVENTO=:CODEVENTO";
				Map<String, Object> wParams = new HashMap<>();
				wParams.put("CODEMP", codEmp);
				wParams.put("CODFUNC", codFunc);
				wParams.put("REFERENCIA", referencia);
				wParams.put("CODEVENTO", codEvento);
				sequencia = FolhaUtils.getNewId(jdbc, "TFPMOV", "SEQUENCIA", where, wParams, BigDecimal.ZERO);
			}

			// VALOR is required here: a missing or null VALOR makes getBigDecimal return null and
			// the call fails, which is reported through the exception return object. The
			// conversion to float can lose decimal digits of the amount.
			float valor = JsonUtils.getBigDecimal(requestBody, "VALOR").floatValue();

			// -99 indica que o indice nao foi informado
			float indice = -99;
			if (requestBody.has("INDICE") && requestBody.get("INDICE").isJsonNull() == false) {
				indice = JsonUtils.getBigDecimal(requestBody, "INDICE").floatValue();
			}

			String obs = "";
			if (requestBody.has("OBS") && requestBody.get("OBS").isJsonNull() == false) {
				obs = JsonUtils.getString(requestBody, "OBS");
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// TIPMOV is always "M" for these rows; update and delete filter on the same value, so
			// they only touch rows created by this kind of entry.
			sql.setNamedParameter("TIPMOV", "M");
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("UNIDADE", unidade);
			// The -99 sentinel stands for "INDICE absent or JSON null" and is stored as SQL NULL,
			// so a real index of exactly -99 cannot be saved and would also be written as NULL.
			sql.setNamedParameter("INDICE",indice == -99 ? null : indice);
			sql.setNamedParameter("VLRMOV", valor);
			sql.setNamedParameter("TIPEVENTO", tipEvento);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("OBS", obs);
			sql.executeUpdate();

			// The generated SEQUENCIA is echoed back so the client can later update or delete this
			// exact row, whose key includes it.
			requestBody.addProperty("SEQUENCIA", sequencia);
			// TELA_NAME is dropped from the echoed body before it is returned as the "honorario"
			// payload.
			requestBody.remove("TELA_NAME");
			result = FolhaReturnObject.createSuccessReturnObject("honorario", requestBody);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao cadastrar dados no honor\u00e1rio: ", e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void updateHonorarioAutonomo(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;

		// The key in the WHERE clause matches the insert's columns, so an update with a wrong
		// SEQUENCIA silently affects no rows. Only VLRMOV, INDICE and OBS change; the extra
		// parameters bound below have no placeholder in this statement.
		String query = "UPDATE TFPMOV SET VLRMOV=:VLRMOV, INDICE=:INDICE, OBS=:OBS" + " WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPMOV = :TIPMOV AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA";

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String unidade = JsonUtils.getString(requestBody, "UNIDADE");
			Integer tipEvento = JsonUtils.getInt(requestBody, "TIPEVENTO");

			float valor = JsonUtils.getBigDecimal(requestBody, "VALOR").floatValue();

			// -99 indica que o indice nao foi informado
			float indice = -99;
			if (requestBody.has("INDICE") && requestBody.get("INDICE").isJsonNull() == false) {
				indice = JsonUtils.getBigDecimal(requestBody, "INDICE").floatValue();
			}

			String obs = "";
			if (requestBody.has("OBS") && requestBody.get("OBS").isJsonNull() == false) {
				obs = JsonUtils.getString(requestBody, "OBS");
			}

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("TIPMOV", "M");
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("UNIDADE", unidade);
			sql.setNamedParameter("INDICE", indice == -99 ? null : indice);
			sql.setNamedParameter("VLRMOV", valor);
			sql.setNamedParameter("TIPEVENTO", tipEvento);
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("OBS", obs);
			sql.executeUpdate();
		} catch (Exception e) {
			// On success result stays an empty JsonObject, so the caller gets an empty response
			// rather than a success object.
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao atualizar dados do honor\u00e1rio: ", e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void deleteHonorario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;

		String query = "DELETE FROM TFPMOV WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND TIPMOV = :TIPMOV AND CODEVENTO = :CODEVENTO AND SEQUENCIA = :SEQUENCIA";

		SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			BigDecimal codEvento = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPMOV", "M");
			sql.setNamedParameter("CODEVENTO", codEvento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			// A delete whose key matches nothing still reports success, because the affected row
			// count is not checked.
			sql.executeUpdate();

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao excluir honor\u00e1rio: ", e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}

	}

	/**
	 * Filtro para conta contabil
	 * 
	 * @param ctx
	 * @throws Exception
	 */
	public void filtroCODCTACTB(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject filtro = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String tipContabil = JsonUtils.getString(requestBody, "TIPCONTABIL");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			sql = new NativeSql(jdbc);
			// Multiplying CODCTACTB by 1.0 makes both halves of the UNION yield the same numeric
			// type, so the union and the ORDER BY compare them consistently.
			sql.appendSql("SELECT DISTINCT SAL.CODCTACTB * 1.0 AS CODCTACTB ");
			sql.appendSql(",SUM(SAL.VLRBASE) AS VLRBASE ");
			sql.appendSql("FROM TFPCTB CTB, TFPSAL SAL ");
			sql.appendSql("WHERE SAL.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND ((CTB.CONTACREDITO = SAL.CODCTACTB) ");
			sql.appendSql("OR (CTB.CONTADEBITO = SAL.CODCTACTB)) ");
			sql.appendSql("AND CTB.TIPCONTABIL = :TIPCONTABIL ");
			sql.appendSql("AND CTB.FORMULAID IS NOT NULL ");
			sql.appendSql("GROUP BY SAL.CODCTACTB * 1.0 ");
			// UNION, not UNION ALL, so an account reached both through TFPCTB and through TFPCTF
			// appears only once in the filter.
			sql.appendSql("UNION ");
			sql.appendSql("SELECT DISTINCT SAL.CODCTACTB * 1.0 AS CODCTACTB ");
			sql.appendSql(",SUM(SAL.VLRBASE) AS VLRBASE ");
			sql.appendSql("FROM TFPCTF CTF, TFPSAL SAL, TFPCTB CTB ");
			sql.appendSql("WHERE SAL.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND ((CTF.CONTACREDITO = SAL.CODCTACTB) ");
			sql.appendSql("OR (CTF.CONTADEBITO = SAL.CODCTACTB)) ");
			sql.appendSql("AND CTF.TIPCONTABIL = :TIPCONTABIL ");
			sql.appendSql("AND SAL.TIPPROVISAO = CTF.TIPCONTABIL ");
			sql.appendSql("AND CTB.CODREGFIS = CTF.CODREGFIS ");
			sql.appendSql("AND CTB.SEQUENCIA = CTF.SEQUENCIA ");
			sql.appendSql("AND CTB.TIPCONTABIL = CTF.TIPCONTABIL ");
			sql.appendSql("AND CTB.CODGRUPOCTBZ = CTF.CODGRUPOCTBZ ");
			sql.appendSql("AND CTB.FORMULAID IS NOT NULL ");
			sql.appendSql("GROUP BY SAL.CODCTACTB * 1.0 ");
			sql.appendSql("ORDER BY 1 ");
			sql.setNamedParameter("TIPCONTABIL", tipContabil);
			sql.setNamedParameter("REFERENCIA", referencia);
			res = sql.executeQuery();

			StringBuilder contaContabil = new StringBuilder();
			while (res.next()) {
				if (contaContabil.length() > 0) {
					contaContabil.append(",");
				}
				// Account codes are joined unquoted, e.g. rows 101.0 and 205.0 give "AND
				// SAL.CODCTACTB IN (101.0,205.0)", a fragment meant to be appended to another
				// query on TFPSAL aliased SAL.
				contaContabil.append("" + res.getString("CODCTACTB") + "");
			}
			String filtroContabil = "";
			// With no accounts found the filter is an empty string, so the consuming query runs
			// without any account restriction instead of with an empty IN list.
			if (contaContabil.length() > 0) {
				filtroContabil = String.format("AND SAL.CODCTACTB IN (%s)", contaContabil.toString());
			}
			filtro = FolhaReturnObject.createSuccessReturnObject("filtroCTACTB", filtroContabil);
		} catch (Exception e) {
			filtro = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar CODCTACTB", e);
			// Only here is the container transaction marked for rollback on failure; the other
			// services just return the error object.
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			// The response is set before the result set and session are closed, so a failure while
			// closing does not replace the already prepared response.
			ctx.setJsonResponse(filtro);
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

	/**
	 * Metodo para salvar aviso prévio em emplotes autonomos sem aviso previo
	 * cadastrado
	 * 
	 * @param payrolls
	 * @param origemParams
	 * @throws Exception
	 */
	private void salvaAvisoPrevioAut(ArrayList<Payroll> payrolls, JsonObject origemParams) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// pega a conexao com o banco de dados
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Iterator<Payroll> ite = payrolls.iterator();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			while (ite.hasNext()) {
				Payroll folha = ite.next();
				BigDecimal codEmp = folha.getCodEmp();
				BigDecimal codFunc = folha.getCodFunc();
				// Employees who already have an active notice, meaning one not cancelled by date
				// or reason, are skipped, so an existing notice is never overwritten for them.
				if (temAvisoPrevio(jdbc, codEmp, codFunc)) {
					continue;
				}
				// A sequenciaAvisoPrevio sent by the caller applies to every payroll in the list;
				// without one, each employee gets a fresh sequence within TFPAVI.
				BigDecimal sequencia = JsonUtils.getBigDecimal(origemParams, "sequenciaAvisoPrevio");
				AvisoPrevio aviso = null;
				if (sequencia == null) {
					String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
					Map<String, Object> wParams = new HashMap<>();
					wParams.put("CODEMP", codEmp);
					wParams.put("CODFUNC", codFunc);

					sequencia = FolhaUtils.getNewId(jdbc, "TFPAVI", "SEQUENCIA", where, wParams);
					aviso = new AvisoPrevio(codEmp, codFunc, sequencia);
				} else {
					// With a given sequence, the record must already exist for this employee; if
					// findByPK finds none, the setters below fail and the whole batch is rethrown.
					aviso = AvisoPrevio.findByPK(jdbc, codEmp, codFunc, sequencia);
				}

				/**
				 * atualiza as datas e demais dados do aviso
				 */
				aviso.setDTAVISO(JsonUtils.getTimestamp(origemParams, "dataAvisoPrev"));
				aviso.setDTFIMAVISO(JsonUtils.getTimestamp(origemParams, "dataFimAtividades"));
				aviso.setDTNOTIFICACAO(JsonUtils.getTimestamp(origemParams, "dataRecebimentoAvisoDesligamento"));
				aviso.setDTQUITACAO(JsonUtils.getTimestamp(origemParams, "dataQuintacaoRescisao"));
				aviso.setDTHOMOLOGA(JsonUtils.getTimestamp(origemParams, "dataHomologacao"));
				aviso.setINICIATIVA(JsonUtils.getString(origemParams, "iniciativa"));
				aviso.setCODTPR(JsonUtils.getBigDecimal(origemParams, "tipoResc"));
				aviso.setTIPAVISO(JsonUtils.getBigDecimal(origemParams, "tipoAvisoPrev"));
				aviso.setDIASAVISO(JsonUtils.getBigDecimal(origemParams, "nDiasAvisoP"));
				aviso.setINDCUMPRPARC(JsonUtils.getBigDecimal(origemParams, "IndicCumprAVP"));

				// The user is replaced only when a current user exists and differs from, or is
				// absent on, the stored notice; a null current user keeps the stored value.
				if ((codUsu != null && aviso.getCODUSU() != null && codUsu.compareTo(aviso.getCODUSU()) != 0) || (codUsu != null && aviso.getCODUSU() == null)) {
					aviso.setCODUSU(codUsu);
				}

				aviso.setDTALTER(TimeUtils.getNow());
				// Each notice is saved as soon as it is built, so an exception on a later payroll
				// leaves earlier ones already written in this session.
				aviso.saveOrUpdate(jdbc);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Valida se o funcionario já possui aviso cadastrado
	 * 
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @return
	 * @throws Exception
	 */
	private boolean temAvisoPrevio(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			sql = new NativeSql(jdbc);
			// Any one row is enough to answer yes, so the query asks for a constant and only the
			// first row is read.
			sql.appendSql("SELECT 1 FROM TFPAVI AVI WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = true;
			}
		} catch (Exception e) {
			// Errors are propagated to the caller unchanged, after the result set and statement
			// are released in the finally block.
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	public void salvaAvisoPrevio (ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject dadosAvi = null;
			
			if (requestBody.has("dadosAvi")) {
				dadosAvi = JsonUtils.getJsonObject(requestBody, "dadosAvi");
			}

			BigDecimal codEmp = dadosAvi.get("CODEMP").getAsBigDecimal();
			BigDecimal codFunc = dadosAvi.get("CODFUNC").getAsBigDecimal();
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			Timestamp dtAviso = JsonUtils.getTimestamp(dadosAvi, "DTAVISO");
			Timestamp dtFimAviso = JsonUtils.getTimestamp(dadosAvi, "DTFIMAVISO");
			Timestamp dtNotificacao = JsonUtils.getTimestamp(dadosAvi, "DTNOTIFICACAO");
			Timestamp dtQuitacao = JsonUtils.getTimestamp(dadosAvi, "DTQUITACAO");
			Timestamp dtHomologa = JsonUtils.getTimestamp(dadosAvi, "DTHOMOLOGA");
			String iniciativa = JsonUtils.getString(dadosAvi, "INICIATIVA");
			
			BigDecimal codTpr = JsonUtils.getBigDecimal(dadosAvi, "CODTPR");
			BigDecimal tipAviso = JsonUtils.getBigDecimal(dadosAvi, "TIPAVISO");
			BigDecimal diasAviso = JsonUtils.getBigDecimal(dadosAvi, "DIASAVISO");
			BigDecimal indCumprParc = JsonUtils.getBigDecimal(dadosAvi, "INDCUMPRPARC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(dadosAvi, "SEQUENCIA");
			BigDecimal fgtsSaldo = JsonUtils.getBigDecimal(dadosAvi, "FGTSSALDO");

			AvisoPrevio aviso = null;

			String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
			Map<String, Object> wParams = new HashMap<>();
			wParams.put("CODEMP", codEmp);
			wParams.put("CODFUNC", codFunc);

			// With no SEQUENCIA in the request a new one is generated for this CODEMP/CODFUNC.
			// With a SEQUENCIA that has no stored row, line 91 also generates a new one, so a
			// record is never saved under the sequence the client sent.
			if (sequencia == null) {
				sequencia = FolhaUtils.getNewId(jdbc, "TFPAVI", "SEQUENCIA", where, wParams);
				aviso = new AvisoPrevio(codEmp, codFunc, sequencia);
			} else {
				aviso = AvisoPrevio.findByPK(jdbc, codEmp, codFunc, sequencia);
			}

			if (aviso == null) {
				sequencia = FolhaUtils.getNewId(jdbc, "TFPAVI", "SEQUENCIA", where, wParams);
				aviso = new AvisoPrevio(codEmp, codFunc, sequencia);
			}

			aviso.setDTAVISO(dtAviso);
			aviso.setDTFIMAVISO(dtFimAviso);
			aviso.setDTNOTIFICACAO(dtNotificacao);
			aviso.setDTQUITACAO(dtQuitacao);
			aviso.setDTHOMOLOGA(dtHomologa);
			aviso.setINICIATIVA(iniciativa);
			aviso.setCODTPR(codTpr);
			aviso.setTIPAVISO(tipAviso);
			aviso.setDIASAVISO(diasAviso);
			aviso.setINDCUMPRPARC(indCumprParc);
			aviso.setFGTSSALDO(fgtsSaldo);

			// The user is overwritten only when a current user exists and differs from the stored
			// one, or when none is stored. A null current user keeps the previous CODUSU.
			if ((codUsu != null && aviso.getCODUSU() != null && codUsu.compareTo(aviso.getCODUSU()) != 0) || (codUsu != null && aviso.getCODUSU() == null)) {
			    aviso.setCODUSU(codUsu);
            }
			// DTALTER is refreshed on every save, even when no field changed.
			aviso.setDTALTER(TimeUtils.getNow());

			aviso.saveOrUpdate(jdbc);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
			
		} finally {
			// The JDBC session is closed before the Jape session that was opened first, in reverse
			// order of opening.
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
			}
			if (hnd != null) {
				JapeSession.close(hnd);
				hnd = null;
			}
			// This runs even after an exception, and the response is always an empty object.
			// Errors reach the caller only through the rethrow at line 117.
			ctx.setJsonResponse(result);
		}
	}

	public void atualizaPLS (ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject resultJson = null;

		if (!requestBody.has("funcionarios") && !requestBody.has("tipoFol") && !requestBody.has("dataRef")) {
			if (!requestBody.has("funcionarios")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00743", new Exception("Lista de Funcionários não preenchida."));
			} else if (!requestBody.has("tipoFol")){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00744", new Exception("Tipo de Folha não informado."));
			} else if (!requestBody.has("dataRef")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00745", new Exception("Referência não informada."));
			}
		}
		
		JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
		String tipoFol = JsonUtils.getString(requestBody, "tipoFol");
		Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
		
		// When "funcionarios" is absent, nothing is written to the response.
		if (funcionarios != null) {
			try {
				Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();
				PayrollPersister persister = new PayrollPersister();

				while (funcionariosIterator.hasNext()) {
					JsonObject f = (JsonObject) funcionariosIterator.next();

					BigDecimal codEmp = JsonUtils.getBigDecimal(f, "CODEMP");
					BigDecimal codFunc = JsonUtils.getBigDecimal(f, "CODFUNC");

					// Items missing CODEMP or CODFUNC are skipped silently.
					if (codEmp != null && codFunc != null) {
						ArrayList<Payroll> lista = persister.recover(codEmp, codFunc, dataRef, tipoFol);
						// Each recovered payroll has its plan values deleted before they are saved
						// again. This order keeps a recalculation from duplicating health-plan
						// values.
						for (Payroll item : lista){
							PayrollPersister.deletaValoresPlanoSaude(item);
							PayrollPersister.salvaValoresPlanoSaude(item);
						}
					}
				}
				
			 	resultJson = FolhaReturnObject.createSuccessReturnObject();
			} catch (Exception e) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível confirmar a folha de pagamento!", e);
				if (context != null) {
					context.setRollbackOnly();
				}
			} finally {
				ctx.
				setJsonResponse(resultJson);
			}
		}
	}

	/**
	 * Lists an employee's convocations as rows of {descricao, value} columns. Any failure is
	 * reported as an error object in the response instead of being thrown.
	 */
	public void getConvocacoes(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            Timestamp datRef = JsonUtils.getTimestamp(requestBody, "DATREF");

			JsonArray json = FolhaUtils.getConvocacoes(codEmp, codFunc, datRef);
			JsonArray convocacoes = new JsonArray();

			for(JsonElement e : json) {
                JsonArray cols = new JsonArray();
				JsonObject item = (JsonObject) e;
				
				cols.add(coluna("Código", JsonUtils.getBigDecimal(item, "CODCONV")));
				cols.add(coluna("Descrição", JsonUtils.getString(item, "DESCRCONV")));
				cols.add(coluna("Início", JsonUtils.getTimestamp(item, "DTINICIO")));
				cols.add(coluna("Fim", JsonUtils.getTimestamp(item, "DTFIM")));
                
				convocacoes.add(cols);
			}

			result.add("convocacoes", convocacoes);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados de convocação.", e);
			
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Builds the same row/column layout as getConvocacoes for union conventions whose reajuste
	 * falls in the month of DATREF.
	 */
	public void getSindicatos(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "DATREF");

			JsonArray json = this.getSindicatos(datRef);
			JsonArray sindicatos = new JsonArray();

			for(JsonElement e : json) {
                JsonArray cols = new JsonArray();
				JsonObject item = (JsonObject) e;
				
				cols.add(coluna("Código", JsonUtils.getBigDecimal(item, "CODSIND")));
				cols.add(coluna("Sindicato", JsonUtils.getString(item, "NOMESIND")));
				cols.add(coluna("Data Base", JsonUtils.getTimestamp(item, "DTDATABASE")));
				cols.add(coluna("Dt. Assinatura", JsonUtils.getTimestamp(item, "DTASSINATURA")));
				cols.add(coluna("Ref. Reajuste", JsonUtils.getTimestamp(item, "DTREAJUSTE")));
				cols.add(coluna("Percentual", JsonUtils.getBigDecimal(item, "PERCCNV")));
                cols.add(coluna("Dt. Ref. Salário Base", JsonUtils.getTimestamp(item, "DTREFSALBASE")));
                cols.add(coluna("Sequência", JsonUtils.getString(item, "SEQUENCIA")));
                cols.add(coluna("Processo", JsonUtils.getString(item, "PROCESSO")));
                
				sindicatos.add(cols);
			}

			result.add("sindicatos", sindicatos);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados de convocação.", e);
			
		} finally {
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Formats a value for a grid column. BigDecimal and String values are copied as they are, and
	 * Timestamp values become dd/MM/yyyy text. Any other type, including null, leaves the "value"
	 * property out. A formatter is created on each call, so no SimpleDateFormat instance is shared
	 * between threads.
	 */
	JsonObject coluna(String descricao, Object value) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		JsonObject result = new JsonObject();
		result.addProperty("descricao", descricao);
		
		if (value instanceof BigDecimal)
			result.addProperty("value", (BigDecimal) value);
			
		if (value instanceof String)
			result.addProperty("value", (String) value);
		
		if (value instanceof Timestamp)
			result.addProperty("value", sdf.format((Timestamp) value));

		return result;
	}

	/**
	 * Returns sindical reajuste conventions in the one-month window that still apply to at least
	 * one employee occurrence, ordered by DTDATABASE.
	 */
	private JsonArray getSindicatos(Timestamp datRef) throws Exception {
        JsonArray result = new JsonArray();

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            sql = new NativeSql(jdbc);

			Timestamp referencia = datRef;
			// The reajuste window is half-open, [datRef, datRef + 1 month). For example, a datRef
			// on the first day of a month covers exactly that month. Both this query and
			// subSelectSequencia use the same two bounds.
			Timestamp referenciaFim = TimeUtils.dataAdd(datRef, 1, Calendar.MONTH);

			// Gives the lowest SEQUENCIA of a sindical reajuste in the same window for the same
			// union. The outer filter accepts that first sequence directly, or a later one only
			// when the employee's ordinary base already points to an earlier sequence signed on
			// the same date.
			String subSelectSequencia = "(SELECT MIN(SEQUENCIA) FROM TFPCNV CNV3 " +
										"WHERE CNV3.CODSIND = CNV.CODSIND AND CNV3.REAJSINDICAL = 'S' AND CNV3.DTREAJUSTE >= :REFERENCIA AND CNV3.DTREAJUSTE < :REFERENCIAFIM) ";

            sql.appendSql("SELECT ");
            sql.appendSql("SIND.CODSIND, ");
			sql.appendSql("SIND.NOMESIND, ");
			sql.appendSql("CNV.DTDATABASE, ");
			sql.appendSql("CNV.DTASSINATURA, ");
			sql.appendSql("CNV.DTREAJUSTE, ");
			sql.appendSql("CNV.REAJSINDICAL, ");
			sql.appendSql("CNV.PERCCNV, ");
			sql.appendSql("CNV.PROCESSO, ");
			
			sql.appendSql("CNV.SEQUENCIA, ");
			sql.appendSql("CNV.PERCANTECIPACAO, ");
			sql.appendSql("CNV.DTANTECIPACAO, ");
			sql.appendSql("CNV.DTREFSALBASE, ");
			sql.appendSql("CNV.CODHISTANTECIPA ");
            sql.appendSql("FROM ");
			sql.appendSql("TFPCNV CNV ");
			sql.appendSql(", TFPSIN SIND ");
            sql.appendSql("WHERE ");
			sql.appendSql("SIND.CODSIND = CNV.CODSIND AND CNV.REAJSINDICAL = 'S' AND CNV.DTREAJUSTE >= :REFERENCIA AND CNV.DTREAJUSTE < :REFERENCIAFIM ");
			sql.appendSql("AND EXISTS (SELECT 1 FROM VGF_TFPOCO_TFPOCORJS OCO ");
				sql.appendSql("WHERE ((EXISTS ( ");
					sql.appendSql("SELECT 1 FROM TFPBAS BAS ");
					sql.appendSql("LEFT JOIN TFPCNV CNV2 ON ");
						sql.appendSql("(BAS.CODSIND = CNV2.CODSIND AND CNV2.PROCESSO = BAS.PROCESSO AND CNV2.SEQUENCIA = BAS.SEQUENCIACNV) ");
					sql.appendSql("WHERE ");
						sql.appendSql("BAS.CODSIND = CNV.CODSIND AND CNV.ANO <= CNV2.ANO AND CNV2.SEQUENCIA < CNV.SEQUENCIA AND CNV.DTASSINATURA = CNV2.DTASSINATURA ");
						sql.appendSql("AND BAS.CODEMP = OCO.CODEMP AND BAS.CODFUNC = OCO.CODFUNC AND BAS.TIPFOLHA = 'O') AND  ");
						sql.appendSql("CNV.SEQUENCIA > " + subSelectSequencia + ") ");
					sql.appendSql("OR (CNV.SEQUENCIA = " + subSelectSequencia + ")) ");
				// Drops conventions whose exact PROCESSO/SEQUENCIA is already recorded on the
				// employee's ordinary ('O') base, so a reajuste that was already applied is not
				// offered again.
				sql.appendSql("AND NOT EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.CODEMP = OCO.CODEMP AND BAS.CODFUNC = OCO.CODFUNC AND BAS.TIPFOLHA = 'O' ");
				sql.appendSql("AND BAS.PROCESSO = CNV.PROCESSO AND BAS.CODSIND = CNV.CODSIND AND BAS.SEQUENCIACNV = CNV.SEQUENCIA) ");
				sql.appendSql("AND CNV.CODSIND = OCO.CODSIND AND CNV.PROCESSO = OCO.PROCESSOCNV AND CNV.SEQUENCIA = OCO.SEQUENCIACNV ");
				sql.appendSql("AND ((  ");
					// When another process of the same union has the same reajuste date, the
					// convention is kept only if the year of the process on the employee's base is
					// older than CNV.ANO, or if the employee has no ordinary base up to that date.
					// Without such a clash (line 331) it is always kept.
					sql.appendSql("(SELECT COUNT(1) FROM TFPCNV WHERE CODSIND = CNV.CODSIND AND DTREAJUSTE = CNV.DTREAJUSTE AND PROCESSO <> CNV.PROCESSO) > 0 ");
					sql.appendSql("AND ((SELECT ANO FROM TFPCNV WHERE CODSIND = CNV.CODSIND AND  ");
							// These scalar subqueries expect at most one TFPBAS row per employee
							// with REFERENCIA <= DTREAJUSTE; several rows make the database reject
							// the query.
							sql.appendSql("PROCESSO = (SELECT PROCESSO FROM TFPBAS WHERE REFERENCIA <= CNV.DTREAJUSTE AND CODEMP = OCO.CODEMP AND CODFUNC = OCO.CODFUNC AND TIPFOLHA = 'O') ");
							sql.appendSql("AND SEQUENCIA = (SELECT SEQUENCIA FROM TFPBAS WHERE REFERENCIA <= CNV.DTREAJUSTE AND CODEMP = OCO.CODEMP AND CODFUNC = OCO.CODFUNC AND TIPFOLHA = 'O')) < CNV.ANO ");
						sql.appendSql("OR (SELECT COUNT(1) FROM TFPBAS WHERE REFERENCIA <= CNV.DTREAJUSTE AND CODEMP = OCO.CODEMP AND CODFUNC = OCO.CODFUNC AND TIPFOLHA = 'O') = 0) ");
				sql.appendSql(") OR ");
					sql.appendSql("((SELECT COUNT(1) FROM TFPCNV WHERE CODSIND = CNV.CODSIND AND DTREAJUSTE = CNV.DTREAJUSTE AND PROCESSO <> CNV.PROCESSO) = 0) ");
				sql.appendSql(")) ");
            sql.appendSql("ORDER BY DTDATABASE ");

            sql.setNamedParameter("REFERENCIA", referencia);
            sql.setNamedParameter("REFERENCIAFIM", referenciaFim);

            rs = sql.executeQuery();
            while (rs.next()) {
                result.add(JsonUtils.buildJsonObjectFromResultSet(rs));
            }
            
        } catch (Exception e) {
            // Exceptions are rethrown so the public getSindicatos turns them into an error
            // response.
            throw e;
            
        } finally {
            // The result set is closed before the statement and sessions that produced it.
            if (rs != null) {
                rs.close();
                rs = null;
            }

            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return result;
	}

	/**
	 * Returns the distinct SEQFOLHA values of type 'N' payrolls for the reference and convocation,
	 * in ascending order, or a single "Nova" entry when there are none.
	 */
	public void getSequenciaIntermitente(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
        ResultSet rs = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp datRef = JsonUtils.getTimestamp(requestBody, "DATREF");
			BigDecimal codConv = JsonUtils.getBigDecimal(requestBody, "CODCONV");
			
			hnd = JapeSession.open();
			
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT BSU.SEQFOLHA ");
			sql.appendSql("  FROM TFPBSU BSU, TFPFUN FUN ");
			sql.appendSql(" \tWHERE BSU.REFERENCIA = :REFERENCIA ");
			// A value of 0 for CODEMP or CODFUNC turns that filter off, so 0 matches every company
			// or every employee. The same named parameter is bound in both places.
			sql.appendSql("  \t\tAND ((BSU.CODEMP = :CODEMP) OR (:CODEMP = 0)) ");
			sql.appendSql("  \t\tAND ((BSU.CODFUNC = :CODFUNC) OR (:CODFUNC = 0)) ");
			sql.appendSql("  \t\tAND BSU.TIPFOLHA IN ('N') ");
			sql.appendSql("  \t\tAND BSU.CODCONV = :CODCONV ");
			sql.appendSql("  \t\tAND FUN.CODEMP = BSU.CODEMP ");
			sql.appendSql("  \t\tAND FUN.CODFUNC = BSU.CODFUNC ");
			// Only employees in eSocial category 111 are returned, together with type 'N' payrolls
			// of the given convocation.
			sql.appendSql("  \t\tAND FUN.CODCATEGESOCIAL = 111 ");
			sql.appendSql(" ORDER BY BSU.SEQFOLHA ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("CODCONV", codConv);
			
			rs = sql.executeQuery();
			
            JsonArray json = new JsonArray();
            JsonObject obj = new JsonObject();
			
			while (rs.next()) {
				obj = new JsonObject();
				// The same SEQFOLHA value is used both as the label and as the key.
				obj.addProperty("value", rs.getString("SEQFOLHA"));
				obj.addProperty("data", rs.getString("SEQFOLHA"));
				json.add(obj);
			}

			// The loop always replaces obj before adding it, so on an empty result obj is still
			// the unused instance from line 402. It is filled here as the single "Nova" entry with
			// data "0", which the caller can treat as "new sequence".
			if(json.size() == 0){
                obj.addProperty("value", "Nova");
                obj.addProperty("data", "0");
                json.add(obj);
			}

            result.add("sequencias", json);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os dados de convocação.", e);
			
		} finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Answers folhaCalculada: true when a normal ('N') payroll base row exists for the employee
	 * and reference in either TFPBAS or TFPBASTESTE. If CODEMP, CODFUNC or DATREF is missing, no
	 * query runs and the answer is false.
	 */
	public void isFolhaCalculada(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper dbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		
		JsonObject result = new JsonObject();
		try {
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		dbc = dwfFacade.getJdbcWrapper();
    		dbc.openSession();
	
    		JsonObject requestBody = ctx.getJsonRequestBody();
    		BigDecimal codEmp = getBigDecimal(requestBody, "CODEMP");
    		BigDecimal codFunc = getBigDecimal(requestBody, "CODFUNC");
    		Timestamp datRef = getTimestamp(requestBody, "DATREF");

    		boolean calculada = false;
    		
    		if(codEmp != null && codFunc != null && datRef != null) {
    			sql = new NativeSql(dbc);
        		// UNION merges the real and test base tables, so one matching row in either table
        		// is enough. Only rs.next() is read, so duplicates do not matter.
        		sql.appendSql("SELECT CODEMP FROM TFPBAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA = 'N'\r\n");
        		sql.appendSql("UNION\r\n");
        		sql.appendSql("SELECT CODEMP FROM TFPBASTESTE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA = 'N'");
        	
        		sql.setNamedParameter("CODEMP", codEmp);
        		sql.setNamedParameter("CODFUNC", codFunc);
        		sql.setNamedParameter("REFERENCIA", datRef);
        		
        		rs = sql.executeQuery();
        		
        		calculada = rs.next();
    		}
    	    	
    		result.addProperty("folhaCalculada", calculada);
		} catch (Exception e) {
			// Any failure, including on open or on the query, replaces the partial result with an
			// error object. The finally block still sends it and releases resources.
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar se o funcionário possui folha calculada.", e);
		} finally {
			// The response is set before cleanup, so a failure while closing does not stop the
			// reply already built from being sent.
			ctx.setJsonResponse(result);
			
			if (rs != null) {
				rs.close();
				rs = null;
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
					sql = null;
			}
			
			JdbcWrapper.closeSession(dbc);
    		JapeSession.close(hnd);
		}
	}
	
	/**
	 * Answers funcionarioFerias for the company, employee and dismissal date. Keys here are
	 * camelCase (codEmp, codFunc, dtDem), unlike the upper-case keys used by the other checks.
	 */
	public void getFuncionarioDeFerias(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper dbc = null;

		
		JsonObject result = new JsonObject();
		try {
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		dbc = dwfFacade.getJdbcWrapper();
    		dbc.openSession();
	
    		JsonObject requestBody = ctx.getJsonRequestBody();
    		
    	    BigDecimal codEmp = getBigDecimal(requestBody, "codEmp");
    	    BigDecimal codFunc = getBigDecimal(requestBody, "codFunc");
    	    Timestamp dtDem = getTimestamp(requestBody, "dtDem");


    		boolean ferias = FolhaUtils.funcionarioDeFerias(dbc, codEmp, codFunc, dtDem);
    	    	
    		result.addProperty("funcionarioFerias", ferias);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar se o funcionário está de férias.", e);
		} finally {
			ctx.setJsonResponse(result);

			JdbcWrapper.closeSession(dbc);
    		JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Answers funcionarioIntermitente. A missing CODEMP or CODFUNC, or no employee data, gives
	 * false without an error.
	 */
	public void isIntermitente(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		boolean intermitente = false;
		try {
	
    		JsonObject requestBody = ctx.getJsonRequestBody();
    	    
    		BigDecimal codEmp = null;
    	    BigDecimal codFunc = null;
    		
    		if(requestBody.has("CODEMP")) {
    			codEmp = getBigDecimal(requestBody, "CODEMP");
    		}
    		
    		if(requestBody.has("CODFUNC")) {
        	    codFunc = getBigDecimal(requestBody, "CODFUNC");
    		}
    	    
    	    JsonObject dados = null;
    	    
    	    if(codEmp != null && codFunc != null) {
    	    	dados = FolhaUtils.getDadosFunc(codEmp, codFunc);
    	    }
    	    
    	    // eSocial category 111 marks an intermittent worker
    	    if (dados != null)
    	    	intermitente = BigDecimal.valueOf(111).compareTo(getBigDecimal(dados, "CODCATEGESOCIAL")) == 0 ;
    	    	
    		result.addProperty("funcionarioIntermitente", intermitente);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar se o funcionário é intermitente.", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Answers convocacoesCalculadas. It defaults to true: when any of CODEMP, CODFUNC or DATREF is
	 * absent, the check is skipped and reported as passed.
	 */
	public void isAllConvocacoesCalculadas(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
    		JsonObject requestBody = ctx.getJsonRequestBody();
    	    
    		BigDecimal codEmp = null;
    	    BigDecimal codFunc = null;
    	    Timestamp datRef = null;
    		
    		if(requestBody.has("CODEMP")) {
    			codEmp = getBigDecimal(requestBody, "CODEMP");
    		}
    		
    		if(requestBody.has("CODFUNC")) {
        	    codFunc = getBigDecimal(requestBody, "CODFUNC");
    		}
    		
    		if (requestBody.has("DATREF")) {
    	    	datRef = getTimestamp(requestBody, "DATREF");
    		}

    		boolean calculada = true;
    	    
    	    if(codEmp != null && codFunc != null && datRef != null) {
    	    	calculada = FolhaUtils.isAllConvocacoesCalculadas(codEmp, codFunc, datRef);
    	    }
    	    
    		result.addProperty("convocacoesCalculadas", calculada);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar se o funcionário possui folha(s) intermitente calculada(s).", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Lists the net-pay events (BASELIQUIDO = 'S') on the employee's payroll. Events that are
	 * already mapped in the TRCT setup for the union's (or else the company's) calculation rule
	 * are left out, and so are absence and DSR events.
	 */
	public void confereEventosTRCTFOL(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper dbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject eventos = new JsonObject();
		
		JsonArray listEventos = new JsonArray();
		
		try{
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			dbc = dwfFacade.getJdbcWrapper();
			
			dbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
				
			BigDecimal codEmp = getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = getBigDecimal(requestBody, "codFunc");
			Timestamp referencia = getTimestamp(requestBody, "referencia");
			String tipFolha = getString(requestBody, "tipFolha");
			sql = new NativeSql(dbc);
			
			sql.appendSql("SELECT FOL.CODEVENTO FROM TFPFOL FOL ");
			sql.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO AND EVE.BASELIQUIDO = 'S' ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = FOL.CODEMP AND FUN.CODFUNC = FOL.CODFUNC ");
			sql.appendSql("INNER JOIN TFPEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			
			sql.appendSql("WHERE FOL.CODEMP = :CODEMP ");
			sql.appendSql("AND FOL.CODFUNC = :CODFUNC ");
			sql.appendSql("AND FOL.REFERENCIA = :REFERENCIA ");
			sql.appendSql("AND FOL.TIPFOLHA = :TIPFOLHA ");
			
			// The inner subquery chooses CODPREF from the employee's union and falls back to the
			// company's when the union has none. That value picks which TFPTRCT rule's sub-events
			// are excluded.
			sql.appendSql("AND FOL.CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPTRCTSUB WHERE ID IN (SELECT ID FROM TFPTRCT WHERE CODREGCALC = ");
			sql.appendSql("(SELECT nullValue(SIN.CODPREF, EMP.CODPREF) FROM TFPSIN SIN WHERE SIN.CODSIND = FUN.CODSIND)))");
			
			sql.appendSql("AND FOL.CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPEVE WHERE EVENTOFALTA='S') ");
			sql.appendSql("AND FOL.CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPEVE WHERE EVENTODSR='S')");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			
			res = sql.executeQuery();
			while (res.next()) {
				
				resultJson = new JsonObject();
								  
				BigDecimal codEvento = res.getBigDecimal("CODEVENTO");
				
				// Event 204 is always dropped from the list, even though it passes every SQL
				// filter. A null CODEVENTO would throw here and turn the whole reply into an
				// error.
				if(BigDecimal.valueOf(204).compareTo(codEvento)==0)
					continue;
				
				resultJson.addProperty("CODEVENTO", codEvento);

				listEventos.add(resultJson);
			}
			
			eventos = FolhaReturnObject.createSuccessReturnObject("listEventos", listEventos);
		}catch (Exception e) {
			eventos = FolhaReturnObject.createExceptionReturnObject("#Falha# ao verificar eventos configurados", e);
			// Only this method marks the bean context for rollback on failure, even though it only
			// reads data.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(eventos);
			
			if(res!= null) {
				res.close();
				res = null;
			}
			
			if(sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			JdbcWrapper.closeSession(dbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the eSocial dismissal reason code from the employee's active (not cancelled) notice.
	 * If there are several, only the first row is used. With no notice, the inner object comes
	 * back empty instead of as an error.
	 */
	public void getCODMOTDESLIGESOCIAL(ServiceContext ctx) throws Exception {
		
		JsonObject result = new JsonObject();
		JsonObject resultJson = new JsonObject();
        
        SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
        NativeSql sql = null;
		ResultSet res = null;
		
		try{
			
			hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfFacade.getJdbcWrapper();
    		jdbc.openSession();
	
    		JsonObject requestBody = ctx.getJsonRequestBody();
    		
            BigDecimal codEmp = getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = getBigDecimal(requestBody, "codFunc");
            			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT TPR.CODMOTDESLIGESOCIAL FROM TFPAVI AVI ");
			sql.appendSql("INNER JOIN TFPTPR TPR ON TPR.CODTPR = AVI.CODTPR  ");
			sql.appendSql("WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL");
		
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
				
			res = sql.executeQuery();
			
			if(res.next()) {
				
				resultJson.addProperty("CODMOTDESLIGESOCIAL", res.getString("CODMOTDESLIGESOCIAL"));
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("CODMOTDESLIGESOCIAL", resultJson);
		}
		catch(Exception e) {
			
			result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar código CODMOTDESLIGESOCIAL", e);
        } finally {
        	ctx.setJsonResponse(result);
			
			if(res!= null) {
				res.close();
				res = null;
			}
			
			if(sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
        }
	}
	
	/**
	 * Sets VALIDADO to 'S' or 'N' for each employee in "funcionarios" at one reference and payroll
	 * type. Supplementary payrolls update TFPBSU for each SEQFOLHA. Otherwise TFPBAS and
	 * TFPBASTESTE are both updated, so the two stay in step.
	 */
	public void setValidado(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null, sqlTeste = null;
		
		try {
			
			hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfFacade.getJdbcWrapper();
    		jdbc.openSession();
	
    		JsonObject requestBody = ctx.getJsonRequestBody();
    		
    	    // VALIDADO is unboxed with the ternary below, so a missing value would fail with an
    	    // error on the first employee.
    	    Boolean VALIDADO = getBoolean(requestBody, "VALIDADO");
    	    JsonArray funcionarios = getJsonArray(requestBody, "funcionarios");
    	    Timestamp REFERENCIA = getTimestamp(requestBody, "REFERENCIA");
    	    String TIPFOLHA = getString(requestBody, "TIPFOLHA");
    	    boolean SUPLEMENTAR = getBoolean(requestBody, "SUPLEMENTAR");
    	    
    	    sql = new NativeSql(jdbc);
    	    // Statement reuse lets the single prepared UPDATE run again for every employee. Only
    	    // the parameters change between runs.
    	    sql.setReuseStatements(true);
    	    
    	    sqlTeste = new NativeSql(jdbc);
    	    sqlTeste.setReuseStatements(true);
    	    
    	    if (SUPLEMENTAR) {
    	    	sql.appendSql("UPDATE TFPBSU SET VALIDADO = :VALIDADO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND SEQFOLHA = :SEQFOLHA");
    	    } else {
    	    	sql.appendSql("UPDATE TFPBAS SET VALIDADO = :VALIDADO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
    	    	sqlTeste.appendSql("UPDATE TFPBASTESTE SET VALIDADO = :VALIDADO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA");
    	    }
    	    
    	    Iterator<JsonElement> ite = funcionarios.iterator();
    	    
    	    while(ite.hasNext()) {
    	    	JsonObject funcionario = ite.next().getAsJsonObject();
    	    	
    	    	BigDecimal CODEMP = getBigDecimal(funcionario, "CODEMP");
    	    	BigDecimal CODFUNC = getBigDecimal(funcionario, "CODFUNC");
    	    	BigDecimal SEQFOLHA = getBigDecimal(funcionario, "SEQFOLHA");
    	    	
    	    	sql.setNamedParameter("CODEMP", CODEMP);
    	    	sql.setNamedParameter("CODFUNC", CODFUNC);
    	    	sql.setNamedParameter("REFERENCIA", REFERENCIA);
    	    	sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
    	    	sql.setNamedParameter("VALIDADO", VALIDADO ? "S" : "N");
    	    	// SEQFOLHA is always bound, even though the non-supplementary UPDATE has no such
    	    	// parameter.
    	    	sql.setNamedParameter("SEQFOLHA", SEQFOLHA);
    	    	
    	    	if (!SUPLEMENTAR) {
    	    		sqlTeste.setNamedParameter("CODEMP", CODEMP);
        	    	sqlTeste.setNamedParameter("CODFUNC", CODFUNC);
        	    	sqlTeste.setNamedParameter("REFERENCIA", REFERENCIA);
        	    	sqlTeste.setNamedParameter("TIPFOLHA", TIPFOLHA);
        	    	sqlTeste.setNamedParameter("VALIDADO", VALIDADO ? "S" : "N");
    	    	}
    	    	
    	    	// Every row is updated in the same session with no per-item catch. If one employee
    	    	// fails, the loop stops, but rows already updated stay changed here. An empty
    	    	// array updates nothing and returns an empty success object.
    	    	sql.executeUpdate();
    	    	if (!SUPLEMENTAR) sqlTeste.executeUpdate();
    	    }

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível atualizar o status Validado da folha.", e);
		} finally {
			ctx.setJsonResponse(result);
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (sqlTeste != null) {
				NativeSql.releaseResources(sqlTeste);
				sqlTeste = null;
			}
			
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns validado for one payroll. Supplementary sheets are identified by SEQFOLHA, and the
	 * real lookup is done by CalculoHelper.
	 */
	public void getValidado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	NativeSql sql = null;
    	ResultSet res = null;

    	JsonObject result = new JsonObject();
    	boolean validado = false;
    	
    	try {
    		
    		hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfFacade.getJdbcWrapper();
    		jdbc.openSession();
	
    		JsonObject requestBody = ctx.getJsonRequestBody();
    		
    	    BigDecimal CODEMP = getBigDecimal(requestBody, "CODEMP");
    	    BigDecimal CODFUNC = getBigDecimal(requestBody, "CODFUNC");
    	    Timestamp REFERENCIA = getTimestamp(requestBody, "REFERENCIA");
    	    String TIPFOLHA = getString(requestBody, "TIPFOLHA");
    	    BigDecimal SEQFOLHA = getBigDecimal(requestBody, "SEQFOLHA");
    	    boolean SUPLEMENTAR = getBoolean(requestBody, "SUPLEMENTAR");
    	    
    	    validado = CalculoHelper.getValidado(CODEMP, CODFUNC, TIPFOLHA, REFERENCIA, SEQFOLHA, SUPLEMENTAR);
    	    
    	    JsonObject aux = new JsonObject();
    	    aux.addProperty("validado", validado);
    	    
    		result = FolhaReturnObject.createSuccessReturnObject("validado", aux);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível recuperar o status Validado da folha.", e);
		} finally {
			ctx.setJsonResponse(result);
			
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
	
	/**
	 * Lists the SEQFOLHA values of validated supplementary payrolls for the employee. REFERENCIA
	 * is bound as the raw request string, so its format has to match what the database accepts for
	 * the column. No matches gives an empty array.
	 */
	public void getSequenciasValidadasAutonomo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
    	JdbcWrapper jdbc = null;
    	NativeSql sql = null;
    	ResultSet res = null;
    	
    	JsonArray sequencias = new JsonArray();
    	JsonObject result = new JsonObject();
    	
    	try {    		
    		hnd = JapeSession.open();
    		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    		jdbc = dwfFacade.getJdbcWrapper();
    		jdbc.openSession();
	
    		JsonObject requestBody = ctx.getJsonRequestBody();
    		
    	    BigDecimal CODEMP = getBigDecimal(requestBody, "CODEMP");
    	    BigDecimal CODFUNC = getBigDecimal(requestBody, "CODFUNC");
    	    String REFERENCIA = getString(requestBody, "REFERENCIA");
    	    
    	    sql = new NativeSql(jdbc);
    	    sql.appendSql("SELECT SEQFOLHA FROM TFPBSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND VALIDADO = 'S'");
    	    sql.setNamedParameter("CODEMP", CODEMP);
    	    sql.setNamedParameter("CODFUNC", CODFUNC);
    	    sql.setNamedParameter("REFERENCIA", REFERENCIA);
    	    res = sql.executeQuery();
    	    while (res.next()) {
    	    	JsonObject aux = new JsonObject();
    	    	aux.addProperty("sequencia", res.getInt("SEQFOLHA"));
    	    	sequencias.add(aux);
    	    }
    	    result = FolhaReturnObject.createSuccessReturnObject("sequencias", sequencias);
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Unlike the other services, this error reply carries only the exception message, with
    		// no descriptive text.
    		result = FolhaReturnObject.createExceptionReturnObject(e.getMessage());
    	} finally {
    		ctx.setJsonResponse(result);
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

    public void getOcorrenciaFerias(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        JsonObject ocorrencia = new JsonObject();
        JsonObject resultJson = new JsonObject();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.s");

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            String TIPFOLHA = JsonUtils.getString(requestBody, "TIPFOLHA");
            String DTSAIDA = JsonUtils.getString(requestBody, "DTSAIDA");
            // The date must match the pattern "yyyy-MM-dd HH:mm:ss.s". A parse failure lands in
            // the catch block. A missing DTSAIDA binds null, and an equality with null matches no
            // row.
            Timestamp DTSAIDATS = (DTSAIDA != null) ? new Timestamp(sdf.parse(DTSAIDA).getTime()) : null;

            BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

            sql = new NativeSql(jdbc);

            if ("F".equals(TIPFOLHA)) {
                sql.appendSql("SELECT * ");
                sql.appendSql("FROM TFPOCO OCO ");
                sql.appendSql("INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR ");
                sql.appendSql("WHERE OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC ");
                // The lookup uses the lowest CODHISTOCOR whose AFASTAMENTO is 'F', so only that
                // single history code is matched, even when several exist.
                sql.appendSql("AND OCO.CODHISTOCOR = (SELECT MIN(CODHISTOCOR) AS CODHISTOCOR FROM TFPHIS WHERE AFASTAMENTO = 'F') ");
                sql.appendSql("AND OCO.DTINICOCOR = :DTSAIDA ");

                sql.setNamedParameter("CODEMP", CODEMP);
                sql.setNamedParameter("CODFUNC", CODFUNC);
                sql.setNamedParameter("DTSAIDA", DTSAIDATS);

                res = sql.executeQuery();

                // Only the first matching row is read. With no match, an empty "ocorrencia" object
                // is still returned as success.
                if (res.next()) {
                    ocorrencia.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                    ocorrencia.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                    ocorrencia.addProperty("NUOCOR", res.getBigDecimal("NUOCOR"));
                    ocorrencia.addProperty("CODMOTAFAST", res.getString("CODMOTAFAST"));
                }
            }


            resultJson = FolhaReturnObject.createSuccessReturnObject("ocorrencia", ocorrencia);
        } catch (Exception e) {
            // Errors are only printed. The response is then the empty JSON object built before the
            // try, not an error object.
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            // If getting the wrapper fails, jdbc is still null here, and this call throws before
            // the response is set and the resources are released.
            jdbc.closeSession();
            ctx.setJsonResponse(resultJson);

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            // The result set is closed after the NativeSql resources are released. The other
            // methods here close it first.
            if (res != null) {
                res.close();
                res = null;
            }
        }

    }

    public void isMotivoRescisaoValid(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            String motivDesligeSocial = JsonUtils.getString(requestBody, "MOTIVDESLESOCIAL");
            String codCategSocial = null;
            boolean isValid = true;

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT t.CODCATEGESOCIAL FROM TFPFUN t  ");
            sql.appendSql("WHERE t.CODEMP = :CODEMP AND t.CODFUNC = :CODFUNC");

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            res = sql.executeQuery();
            if (res.next())
                codCategSocial = res.getString("CODCATEGESOCIAL");
            // The category rules run only when both the motive and the category are non-empty. If
            // the employee row is missing, or either value is null or empty, the answer stays
            // valid (true).
            if (motivDesligeSocial != null && !motivDesligeSocial.isEmpty() && codCategSocial != null
                    && !codCategSocial.isEmpty()) {
                // Category 104 rejects motives 11, 12, 13, 15, 16, 18, 26, 28, 30, 31 and 35. The
                // branches form an else-if chain, so only the first matching rule applies, and any
                // match sets isValid to false.
                if ("104".equals(codCategSocial) && Arrays
                        .asList(new String[] { "11", "12", "13", "15", "16", "18", "26", "28", "30", "31", "35" })
                        .contains(motivDesligeSocial))
                    isValid = false;
                else if (!Arrays.<String>asList(new String[] { "301", "302", "303", "306", "307", "309" })
                        .<String>contains(codCategSocial)
                        && Arrays.<String>asList(new String[] { "19", "20", "22", "25", "29" })
                        .<String>contains(motivDesligeSocial))
                    isValid = false;
                else if (!"104".equals(codCategSocial) && "34".equals(motivDesligeSocial))
                    isValid = false;
                else if (!Arrays.<String>asList(new String[] { "101", "301", "302", "312" })
                        .<String>contains(codCategSocial) && "38".equals(motivDesligeSocial))
                    isValid = false;
                else if (!Arrays.<String>asList(new String[] { "301", "306", "309" })
                        .<String>contains(codCategSocial) && "39".equals(motivDesligeSocial))
                    isValid = false;
                else if (!"103".equals(codCategSocial)
                        && Arrays.<String>asList(new String[] { "41", "42" }).<String>contains(motivDesligeSocial))
                    isValid = false;
            }
            result.addProperty("isValid", Boolean.valueOf(isValid));
        } catch (Exception e) {
            // On failure the response carries the exception object in place of the isValid flag.
            result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar código CODCATEGESOCIAL do funcionário", e);
        } finally {
            ctx.setJsonResponse(result);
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

    public void podeEditarEventos(ServiceContext ctx) throws Exception {
        boolean result = true;
        JsonObject resultJson = new JsonObject();

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp datRef = JsonUtils.getTimestamp(requestBody, "referencia");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NUFIN, NUMLOTECTB FROM TFPBAS\n");
            sql.appendSql("WHERE CODEMP=:CODEMP\n");
            sql.appendSql("AND CODFUNC=:CODFUNC\n");
            sql.appendSql("AND REFERENCIA=:REFERENCIA\n");
            sql.appendSql("AND TIPFOLHA=:TIPFOLHA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);

            res = sql.executeQuery();

            // Events are editable only while the payroll has not been sent to finance or accounting
            if (res.next()) {
                // An empty string counts as a value here. Only SQL NULL in both columns keeps
                // editing allowed.
                result = res.getString("NUFIN") == null && res.getString("NUMLOTECTB") == null;
            }


        } catch (Exception e) {
            // Errors are swallowed. The finally block still reports success with podeEditar at its
            // current value, true unless the row was already read.
            e.printStackTrace();
        } finally {

            JsonObject response = new JsonObject();
            response.addProperty("podeEditar", result);
            resultJson = FolhaReturnObject.createSuccessReturnObject("response", response);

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

    public void getBasesOrigemComplementar(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject result = null;
        JsonArray bases = new JsonArray();

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            String TIPFOLHA = JsonUtils.getString(requestBody, "TIPFOLHA");
            BigDecimal CODEVENTO = JsonUtils.getBigDecimal(requestBody, "CODEVENTO");

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT FOL.CODEVENTO, EVE.DESCREVENTO, FOL.VLREVENTO FROM TFPFOL FOL ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
            sql.appendSql("WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA = :REFERENCIA AND FOL.TIPFOLHA = :TIPFOLHA ");
            // Only events flagged COMPLEMENTAR = 'S' with TIPEVENTO 0 are listed.
            sql.appendSql("AND EVE.COMPLEMENTAR = 'S' AND EVE.TIPEVENTO = 0");

            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
            // CODEVENTO is bound, but the query text has no :CODEVENTO placeholder, so the event
            // code does not filter the bases.
            sql.setNamedParameter("CODEVENTO", CODEVENTO);

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject base = new JsonObject();

                base.addProperty("CODIGO", res.getBigDecimal("CODEVENTO"));
                base.addProperty("DESC", res.getString("DESCREVENTO"));
                base.addProperty("VALOR", res.getBigDecimal("VLREVENTO"));

                bases.add(base);
            }
            result = FolhaReturnObject.createSuccessReturnObject("bases", bases);
        } catch (Exception e) {
            e.printStackTrace();
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar as bases desse evento.", e);
        } finally {
            ctx.setJsonResponse(result);

            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    public void foiIntegradoFinan(ServiceContext ctx) throws Exception {

        boolean result = false;
        JsonObject resultJson = new JsonObject();

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");

            result = CalculoHelper.getIntegrado(codEmp, codFunc, dataRef, tipFolha);

        } catch (Exception e) {
            e.printStackTrace();
            // Even after rethrowing, the finally block still writes a success response with
            // integrado=false.
            throw e;
        } finally {

            JsonObject response = new JsonObject();
            response.addProperty("integrado", result);
            resultJson = FolhaReturnObject.createSuccessReturnObject("response", response);

            ctx.setJsonResponse(resultJson);
        }
    }

    public void isAutonomo(ServiceContext ctx) throws Exception {
        JsonObject result = new JsonObject();
        boolean autonomo = false;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = null;
            BigDecimal codFunc = null;

            // Each key is read only when present, so a missing CODEMP or CODFUNC skips the lookup
            // and answers false instead of failing.
            if (requestBody.has("CODEMP")) {
                codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            }

            if (requestBody.has("CODFUNC")) {
                codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            }

            JsonObject dados = null;

            if (codEmp != null && codFunc != null) {
                dados = FolhaUtils.getDadosFunc(codEmp, codFunc);
            }

            // Employment bond 90 marks an autonomous worker
            if (dados != null) {
                // The comparison throws NullPointerException if VINCULO is absent from the data,
                // and the catch turns that into an error response.
                autonomo = BigDecimal.valueOf(90).compareTo(JsonUtils.getBigDecimal(dados, "VINCULO")) == 0;
            }

            result.addProperty("funcionarioAutonomo", autonomo);
        } catch (Exception e) {
            // The message mentions intermittent workers, but the check is the VINCULO 90 test
            // above.
            result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar se o funcionário é intermitente.", e);
        } finally {
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Static helper that runs on the caller's connection and does not open or close it. For each
     * active ('A') schedule entry whose PREVINICIO falls within [dataRef, dataRefMaisUm], both
     * ends inclusive, it copies PREVINICIO into the matching Ferias record's DTPREVISTA.
     */
    public static void atualizaDtPrevista(Timestamp dataRef, Timestamp dataRefMaisUm, JdbcWrapper jdbc)
            throws Exception {

        NativeSql sql = null;
        ResultSet rs = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT \tSFE.CODEMP, \tSFE.CODFUNC, \tSFE.DTINIAQUI, \tSEQFER, \tPREVINICIO FROM \tTFPSFE SFE INNER JOIN TFPFER FER ON \t(FER.CODEMP = SFE.CODEMP \tAND FER.CODFUNC = SFE.CODFUNC \tAND FER.DTINIAQUI = SFE.DTINIAQUI \tAND SFE.SEQFER = FER.SEQUENCIA) WHERE \tSFE.PREVINICIO >= :REFERENCIA \tAND SFE.PREVINICIO <= :REFERENCIAMAISUM \tAND SFE.STATUS = 'A'");

            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("REFERENCIAMAISUM", dataRefMaisUm);
            rs = sql.executeQuery();

            while (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
                Timestamp dtIniAqui = rs.getTimestamp("DTINIAQUI");
                BigDecimal seqFer = rs.getBigDecimal("SEQFER");
                Timestamp prevInicio = rs.getTimestamp("PREVINICIO");

                // The key comes from the join with TFPFER (sequence = SEQFER). A null result here
                // would throw on the next line and abort the loop, leaving rows updated earlier
                // already written.
                Ferias ferias = Ferias.findByPK(jdbc, codEmp, codFunc, dtIniAqui, seqFer);

                ferias.setDTPREVISTA(prevInicio);
                ferias.updateByPK(jdbc);

            }

        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

    }

    public void getFuncionariosFolhaRef(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codemp");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");

            result.add("funcsResc", CalculoHelper.getFuncionariosCalculoRef(jdbc, codEmp, tipFolha, referencia));

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar funcionários", e);
            e.printStackTrace();
            // The error object is still placed on the response in finally, even though the
            // exception is rethrown.
            throw e;
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void getCalculoPosterior(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = new JsonObject();
        JsonObject response = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");

            response = CalculoHelper.getCalculoPosterior(jdbc, codEmp, codFunc, dataRef);
        } catch (Exception e) {
            e.printStackTrace();
            // The finally block runs anyway, so a success wrapper with an empty response is
            // written despite the rethrow.
            throw e;
        } finally {
            // The connection is closed before the response is built. The response only uses data
            // already in memory.
            DBUtils.closeConnections(jdbc, hnd);
            resultJson = FolhaReturnObject.createSuccessReturnObject("response", response);

            ctx.setJsonResponse(resultJson);
        }
    }

    public void downloadLogs(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JsonObject result = new JsonObject();

        try {
            hnd = JapeSession.open();
            JsonObject requestBody = ctx.getJsonRequestBody();

            result = CalculoHelper.downloadArquivoLogCalculo(requestBody);
            // The helper's result is wrapped under "result". The wrapping happens only when the
            // download did not throw.
            result = FolhaReturnObject.createSuccessReturnObject("result", result);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao baixar o log do calculo.", e);
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }

    public void realizarProvisao(ServiceContext ctx) throws Exception {
        JsonObject resultJson = null;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // The helper manages its own session and connection. No JapeSession is opened here.
            resultJson = CalculoHelper.realizarProvisao(requestBody);
        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("Não foi possível realizar a provisão.", e);

            // On failure the container transaction is marked for rollback so partial provisions
            // are not committed. The null check covers a bean with no session context.
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(resultJson);
        }
    }
		
}
