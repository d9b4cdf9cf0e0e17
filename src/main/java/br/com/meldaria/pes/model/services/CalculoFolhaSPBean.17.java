package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static com.meldaria.util.JsonUtils.getBigDecimal;
import static com.meldaria.util.JsonUtils.getBoolean;
import static com.meldaria.util.JsonUtils.getJsonArray;
import static com.meldaria.util.JsonUtils.getString;
import static com.meldaria.util.JsonUtils.getTimestamp;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import javax.ejb.SessionBean;

/**
 * Session bean for payroll calculation. Holds service methods that check
 * calculation and validation status of payroll sheets and employees, and that
 * read related event and termination data.
 */
public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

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
}
