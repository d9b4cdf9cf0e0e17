/*
 * Handles three request types through a ServiceContext. getTarifa reads a line's VLRTARIFA from
 * TFPLIN. atualizaProximaReferencia inserts a TFPVAL entry for the month after the given
 * reference. atualizaDados updates or inserts TFPVAL entries for a list of employees, either for
 * one month or across a month range. Each public method opens a JapeSession, gets the JDBC wrapper
 * from the DWF facade and opens the payroll session on it before building NativeSql statements.
 * The helpers verificaLancamento and verificaFolhaFechada gate each TFPVAL write, and each public
 * method sets its JSON response in finally, so callers get an object on success and on failure.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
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
import java.util.GregorianCalendar;

import javax.ejb.SessionBean;

/**
 * Session bean whose public methods read the JSON request body from the ServiceContext and write
 * the JSON response back into it; the context field used for rollback is inherited from
 * BaseSPBean.
 */
public class ValesSPBean extends BaseSPBean implements SessionBean {

	/**
	 * EJB: getTarifa
	 */
	@SuppressWarnings("deprecation")
	public void getTarifa( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonObject result = new JsonObject();
		try{
			// If open throws, hnd is still null when finally passes it to close.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codLinha = JsonUtils.getBigDecimal(requestBody, "CODLINHA");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT VLRTARIFA");
			sql.appendSql(" FROM TFPLIN");
			sql.appendSql(" WHERE CODLINHA = :CODLINHA");
			sql.setNamedParameter("CODLINHA", codLinha);
			res = sql.executeQuery();
			// Only the first matching row is used.
			if (res.next()){
				resultJson = new JsonObject();
				resultJson.addProperty("VLRTARIFA", res.getString("VLRTARIFA"));
			}
			result = FolhaReturnObject.createSuccessReturnObject("valorTarifa", resultJson);
		}catch(Exception e){
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao buscar valor de tarifa", e);
			// Marks the container transaction for rollback, but only when a bean context is
			// present.
			if (context != null) {
				context.setRollbackOnly();
			}
			// This return does not skip finally, so the exception object built above is what
			// setJsonResponse sends.
			return;
		}finally{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null){
				res.close();
				res = null;
			}
		}
	}
	
	/**
	 * EJB: atualizaProximaReferencia
	 */
	public void atualizaProximaReferencia( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		// Created per call; parses timestamps with milliseconds and an X zone designator such as
		// Z, and a REFERENCIA in another format makes parse throw into the catch, which rolls
		// back.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		NativeSql sqlInsert = null;
		boolean erros = false;
		String mensagemErro = "";
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sqlInsert = new NativeSql(jdbc);
		    sqlInsert.appendSql("INSERT INTO TFPVAL(");
		    sqlInsert.appendSql("CODEMP,CODFUNC,CODLINHA,PASSESDIA,QTDDIAS,DTALTER,TIPO,REFERENCIA,VALOR,MANTEMPROXIMAREF");
		    sqlInsert.appendSql(")");
		    sqlInsert.appendSql(" VALUES(:CODEMP,:CODFUNC,:CODLINHA,:PASSESDIA,:QTDDIAS,:DTALTER,:TIPO,:REFERENCIA,:VALOR,:MANTEMPROXIMAREF)");
		    JsonObject requestBody = ctx.getJsonRequestBody();
		    BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP"); 
		    BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC"); 
		    BigDecimal codLinha = JsonUtils.getBigDecimal(requestBody, "CODLINHA"); 
		    BigDecimal passesDia = JsonUtils.getBigDecimal(requestBody, "PASSESDIA"); 
		    BigDecimal qtdDias = JsonUtils.getBigDecimal(requestBody, "QTDDIAS"); 
		    Timestamp referencia = new Timestamp(sdf.parse(JsonUtils.getString(requestBody, "REFERENCIA")).getTime());
		    referencia = resetTime(referencia);
		    BigDecimal valor = JsonUtils.getBigDecimal(requestBody, "VALOR"); 
		    String mantemProximaRef = "N";
		    String tipo = JsonUtils.getString(requestBody, "TIPO"); 
		    sqlInsert.setNamedParameter("CODEMP", codEmp);
		    sqlInsert.setNamedParameter("CODFUNC", codFunc);
		    sqlInsert.setNamedParameter("CODLINHA", codLinha);
		    sqlInsert.setNamedParameter("PASSESDIA", passesDia);
		    sqlInsert.setNamedParameter("QTDDIAS", qtdDias);
		    // DTALTER records the moment of insertion, not anything from the request.
		    sqlInsert.setNamedParameter("DTALTER", TimeUtils.getNow());
		    sqlInsert.setNamedParameter("TIPO", tipo);
		    
		    // Everything below, including both checks, uses the next month's reference rather than
		    // the one sent.
		    referencia = getProximaReferencia(referencia);
		    
		    sqlInsert.setNamedParameter("REFERENCIA", referencia);
		    sqlInsert.setNamedParameter("VALOR", valor);
		    sqlInsert.setNamedParameter("MANTEMPROXIMAREF", mantemProximaRef);
		    
		    boolean existeLancamento = verificaLancamento(codEmp, codFunc, referencia, codLinha, tipo, jdbc);
		    boolean fol = verificaFolhaFechada(codEmp, codFunc, referencia, jdbc);
		    
		    // When either check fails nothing is inserted, yet the call still ends with a success
		    // object whose erros is true and whose mensagemErro gives the reason.
		    if (!existeLancamento && !fol){
		    	sqlInsert.executeUpdate();
		    }else{
		    	erros = true;
		    	mensagemErro =  "Funcionário com lançamento já realizado na próxima referência ou com folha calculada!";
		    }
		    result = FolhaReturnObject.createSuccessReturnObject();
		}catch(Exception e){
			erros = true;
			mensagemErro = e.getMessage();
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar próxima referência!", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		}finally{
			// Added to whichever object result holds; on an exception, mensagemErro is the
			// exception's message.
			result.addProperty("erros", erros);
			result.addProperty("mensagemErro", mensagemErro);
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sqlInsert != null){
				NativeSql.releaseResources(sqlInsert);
				sqlInsert = null;
			}
		}
	}
	
	/**
	 * EJB: atualizaDados
	 */
	public void atualizaDados( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlUpdate = null;
		NativeSql sqlInsert = null;
		JsonObject result = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
		boolean folFechada = false;
		boolean erros = false;
		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = requestBody.getAsJsonArray("FUNCIONARIOS");
			JsonObject data = requestBody.getAsJsonObject("DATA");
			boolean atualizaTodos = JsonUtils.getBoolean(data, "atualizaTodos");
			boolean sobreporLancamento = JsonUtils.getBoolean(data, "sobreporLancamento");
			boolean atualizaVlrTarifa = false;
			boolean atualizaDiasUteis = false;
			// The value "1" selects working days; any other value, including a missing one,
			// selects the fare, so exactly one of the two flags ends up true.
			if ("1".equals(JsonUtils.getString(data, "opcaoAtualizacao"))){
				atualizaDiasUteis = true;
			}else{
				atualizaVlrTarifa = true;
			}
			Timestamp auxRef =  new Timestamp(sdf.parse(JsonUtils.getString(data, "referencia")).getTime());
			// Rebuilt as day 01 of the parsed month and year; no month before this one is updated
			// or inserted.
			Timestamp referenciaOrigem = TimeUtils.buildTimestamp("01/"+TimeUtils.getMonth(auxRef)+"/"+TimeUtils.getYear(auxRef));
			Timestamp referenciaDestino = null;
			// A present, non-null referenciaDestino switches on range mode and is also moved to
			// the first of its month.
			if (data.has("referenciaDestino") && !data.get("referenciaDestino").isJsonNull()){
				auxRef =  new Timestamp(sdf.parse(JsonUtils.getString(data, "referenciaDestino")).getTime());
				referenciaDestino = TimeUtils.buildTimestamp("01/"+TimeUtils.getMonth(auxRef)+"/"+TimeUtils.getYear(auxRef));
			}
			// Comes from qtdDiasUteis or vlrTarifa depending on the option, and this one value is
			// written for every employee.
			BigDecimal valorAtu = BigDecimal.valueOf(0);
			if (atualizaDiasUteis){
				valorAtu = JsonUtils.getBigDecimal(data, "qtdDiasUteis");
			}else{
				valorAtu = JsonUtils.getBigDecimal(data, "vlrTarifa");
			}
			sqlUpdate = new NativeSql(jdbc);
			sqlUpdate.appendSql("UPDATE TFPVAL SET ");
			if (atualizaDiasUteis){
				sqlUpdate.appendSql("QTDDIAS = :QTDDIAS ");
			}else if (atualizaVlrTarifa){
				sqlUpdate.appendSql("VALOR = :VALOR ");
			}
			sqlUpdate.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
		    sqlUpdate.appendSql("AND REFERENCIA = :REFERENCIA AND CODLINHA = :CODLINHA ");
		    sqlUpdate.appendSql("AND TIPO = :TIPO");
		    // Both statements are built once and reused across all loop iterations; only their
		    // parameters change.
		    sqlUpdate.setReuseStatements(true);
		    sqlInsert = new NativeSql(jdbc);
		    sqlInsert.appendSql("INSERT INTO TFPVAL(");
		    sqlInsert.appendSql("CODEMP,CODFUNC,CODLINHA,PASSESDIA,QTDDIAS,DTALTER,TIPO,REFERENCIA,VALOR,MANTEMPROXIMAREF");
		    sqlInsert.appendSql(")");
		    sqlInsert.appendSql(" VALUES(:CODEMP,:CODFUNC,:CODLINHA,:PASSESDIA,:QTDDIAS,:DTALTER,:TIPO,:REFERENCIA,:VALOR,:MANTEMPROXIMAREF)");
		    sqlInsert.setReuseStatements(true);
			
		    boolean lancaIntervalo = referenciaDestino != null;
		    
			for (JsonElement func : funcionarios){
				JsonObject obj = func.getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(obj, "CODEMP");
			    BigDecimal codFunc = JsonUtils.getBigDecimal(obj, "CODFUNC");
		    	BigDecimal codLinha = JsonUtils.getBigDecimal(obj, "CODLINHA"); 
			    BigDecimal passesDia = JsonUtils.getBigDecimal(obj, "PASSESDIA"); 
			    BigDecimal qtdDias = JsonUtils.getBigDecimal(obj, "QTDDIAS"); 
			    Timestamp referencia = new Timestamp(sdf.parse(JsonUtils.getString(obj, "REFERENCIA")).getTime());
			    referencia = resetTime(referencia);
			    BigDecimal valor = JsonUtils.getBigDecimal(obj, "VALOR"); 
			    String mantemProximaRef = JsonUtils.getString(obj, "MANTEMPROXIMAREF"); 
			    String tipo = JsonUtils.getString(obj, "TIPO"); 
			   
				// Runs once per employee entry, before the month loop, so the entry's line in
				// TFPLIN gets the new fare even when no TFPVAL row changes.
				if (atualizaVlrTarifa){
					updateTFPLIN(codLinha, valorAtu, jdbc);
				}
			    
			    // As a do-while, the first month is always processed, even when REFERENCIA is
			    // already after referenciaDestino.
			    do{
			    	boolean existeLancamento = verificaLancamento(codEmp, codFunc, referencia, codLinha, tipo, jdbc);
				    boolean fol = verificaFolhaFechada(codEmp, codFunc, referencia, jdbc);
				    
				    // A closed month for any employee sets folFechada for the response, and that
				    // month is neither updated nor inserted.
				    if (fol){
				    	folFechada = true;
				    }
				    
				    // An existing entry in an open month at or after referenciaOrigem gets only
				    // the chosen column overwritten.
				    if (existeLancamento && !fol && (referencia.equals(referenciaOrigem) || referencia.after(referenciaOrigem))){
				    	sqlUpdate.setNamedParameter("CODEMP", codEmp);
				    	sqlUpdate.setNamedParameter("CODFUNC", codFunc);
				    	sqlUpdate.setNamedParameter("REFERENCIA", referencia);
				    	sqlUpdate.setNamedParameter("CODLINHA", codLinha);
				    	sqlUpdate.setNamedParameter("TIPO", tipo);
				    	
				    	if (atualizaDiasUteis){
				    		sqlUpdate.setNamedParameter("QTDDIAS", valorAtu);
					    }else if (atualizaVlrTarifa){
					    	sqlUpdate.setNamedParameter("VALOR", valorAtu);
					    }
			    		sqlUpdate.executeUpdate();
				    }else if (lancaIntervalo){
				    	if (!fol){
				    		if ((referencia.equals(referenciaOrigem) || referencia.after(referenciaOrigem))){
				    			sqlInsert.setNamedParameter("CODEMP", codEmp);
						    	sqlInsert.setNamedParameter("CODFUNC", codFunc);
						    	sqlInsert.setNamedParameter("CODLINHA", codLinha);
						    	sqlInsert.setNamedParameter("PASSESDIA", passesDia);
						    	sqlInsert.setNamedParameter("QTDDIAS", atualizaDiasUteis ? valorAtu : qtdDias);
						    	sqlInsert.setNamedParameter("DTALTER", TimeUtils.getNow());
						    	sqlInsert.setNamedParameter("TIPO", tipo);
						    	sqlInsert.setNamedParameter("REFERENCIA", referencia);
						    	sqlInsert.setNamedParameter("VALOR", atualizaVlrTarifa ? valorAtu : valor);
						    	sqlInsert.setNamedParameter("MANTEMPROXIMAREF", mantemProximaRef);
						    	sqlInsert.executeUpdate();
				    		}
				    	}
				    }
				    
				    // In single-reference mode the loop stops after one pass.
				    if (!lancaIntervalo){
				    	break;
				    }
				    
				    // Advances to the next month start. Example: REFERENCIA in month 3 and
				    // referenciaDestino in month 5 give passes for months 3, 4 and 5, and the loop
				    // exits once the reference reaches month 6.
				    GregorianCalendar cal = new GregorianCalendar();
				    cal.setTimeInMillis(referencia.getTime());
				    cal = FolhaDateUtils.resetFullTime(cal);
				    Long time = cal.getTimeInMillis();
				    referencia = new Timestamp(TimeUtils.getNextMonthStart(time));
			    } while (!referencia.after(referenciaDestino));
			}
		    // Ends as a success even when months were skipped; folFechada tells the caller whether
		    // a closed payroll was met.
		    result = FolhaReturnObject.createSuccessReturnObject();
		    result.addProperty("folFechada", folFechada);
		}catch(Exception e){
			erros = true;
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar dados!", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		}finally{
			// Here erros becomes true only on an exception; skipped months do not set it.
			result.addProperty("erros", erros);
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sqlUpdate != null){
				NativeSql.releaseResources(sqlUpdate);
				sqlUpdate = null;
			}
			if (sqlInsert != null){
				NativeSql.releaseResources(sqlInsert);
				sqlInsert = null;
			}
		}
	}

	/**
	 * Overwrites the fare of one line in TFPLIN; the error is printed and rethrown, so the
	 * caller's catch rolls back.
	 */
	private void updateTFPLIN(BigDecimal codLinha, BigDecimal vlrTarifa, JdbcWrapper jdbc ) throws Exception {
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPLIN SET VLRTARIFA = :VLRTARIFA WHERE CODLINHA = :CODLINHA");
			sql.setNamedParameter("CODLINHA", codLinha);
			sql.setNamedParameter("VLRTARIFA", vlrTarifa);
			sql.executeUpdate();
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Returns true when TFPBAS has at least one STATUS 1 row for this employee at exactly this
	 * REFERENCIA; no row, a null count or a zero count all give false.
	 */
	private boolean verificaFolhaFechada(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, JdbcWrapper jdbc) throws Exception{
		boolean possuiFolha = false;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(*) AS QTD FROM TFPBAS WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND STATUS = 1");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			rs = sql.executeQuery();
			if (rs.next()){
				BigDecimal qtd = rs.getBigDecimal("QTD");
				if (qtd != null && qtd.intValue() > 0){
					possuiFolha = true;
				}
			}
		} catch(Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if (sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null){
				rs.close();
				rs = null;
			}
		}
		return possuiFolha;
	}
	
	/**
	 * Returns true when TFPVAL already holds a row for this employee, reference, line and type; an
	 * empty result gives false.
	 */
	private boolean verificaLancamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia,  
	 	    BigDecimal codLinha, String tipo, JdbcWrapper jdbc) throws Exception{
		
	    boolean existeLancamento = false;
	    NativeSql sql = null;
	    ResultSet rs = null;
	    try {
	    	sql = new NativeSql(jdbc);
	    	
	    	sql.appendSql("SELECT 1 AS REG FROM TFPVAL ");	
	    	sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
	    	sql.appendSql("AND REFERENCIA = :REFERENCIA AND CODLINHA = :CODLINHA ");
	    	sql.appendSql("AND TIPO = :TIPO");
	    	sql.setNamedParameter("CODEMP", codEmp);
	    	sql.setNamedParameter("CODFUNC", codFunc);
	    	sql.setNamedParameter("REFERENCIA", referencia);
	    	sql.setNamedParameter("CODLINHA", codLinha);
	    	sql.setNamedParameter("TIPO", tipo);
	    	
	      	rs = sql.executeQuery();
	      	if ((rs.next()) && (rs.getBigDecimal("REG") != null))
	      		existeLancamento = true; 
	    } catch(Exception e){
	    	e.printStackTrace();
			throw e;
	    }finally{
	    	if (sql != null){
	    		NativeSql.releaseResources(sql);
	    		sql = null;
	    	}
	    	if (rs != null){
	    		rs.close();
	    		rs = null;
	    	}
	    }
	    return existeLancamento;
	}
	
	/**
	 * Runs the timestamp through FolhaDateUtils.resetFullTime in the default time zone; each
	 * request REFERENCIA passes through here before it is compared or written.
	 */
	private Timestamp resetTime(Timestamp dataTime) throws Exception{
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setTimeInMillis(dataTime.getTime());
	    cal = FolhaDateUtils.resetFullTime(cal);
	    return new Timestamp(cal.getTimeInMillis());
	}
	
	/**
	 * Applies the same reset as resetTime, then TimeUtils.getNextMonthStart; the end of the
	 * atualizaDados loop repeats these steps inline.
	 */
	private Timestamp getProximaReferencia(Timestamp referencia) throws Exception {
	    GregorianCalendar cal = new GregorianCalendar();
	    cal.setTimeInMillis(referencia.getTime());
	    cal = FolhaDateUtils.resetFullTime(cal);
	    Long time = cal.getTimeInMillis();
	    return new Timestamp(TimeUtils.getNextMonthStart(time));
	}
}
