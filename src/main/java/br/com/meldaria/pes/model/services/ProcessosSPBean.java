/*
 * Process services answered in JSON. Each method opens a JapeSession and a payroll JDBC session
 * over the DWF connection, then reads the JSON request body. In finally it always sets the
 * response: either the computed result, or an exception object from FolhaReturnObject built in
 * catch after the transaction is marked rollback-only when a session context exists. Exceptions
 * from the main body therefore reach the caller inside the response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ProcessosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.processos.ProcessosProviderFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

/**
 * EJB de sessão stateless para acesso remoto a entidade Processos
 */
public class ProcessosSPBean extends BaseSPBean implements SessionBean {
	/**
	 * Hands the check to a ProcessosHelper built on the provider for this connection, passing
	 * nuProcesso and totalItemsTerceiros. The helper's answer goes under "result" in a plain
	 * JsonObject, unlike getCodigoSuspensao, which starts from the success object.
	 */
	public void validaTotalPercentualTerceiros(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal numeroProcesso = JsonUtils.getBigDecimal(requestBody, "nuProcesso");
			BigDecimal totalItemsTerceiros = JsonUtils.getBigDecimal(requestBody, "totalItemsTerceiros");
			
			ProcessosHelper helper = new ProcessosHelper(ProcessosProviderFactory.obterInstancia(jdbc));
			result.addProperty("result", helper.validaPercentualTerceiros(numeroProcesso, totalItemsTerceiros));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar Terceiro", e);
			// context is the session context kept by the base bean. The null guard covers a bean
			// with no container context set.
			if (context != null) context.setRollbackOnly();
		} finally {
			// Setting the response in finally means the caller receives either the result or the
			// error object built in catch.
			ctx.setJsonResponse(result);
			
			JapeSession.close(hnd);
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}
	
	public void getCodigoSuspensao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonObject result = new JsonObject();
		BigDecimal codSusp = BigDecimal.ZERO;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// This request uses the upper-case key NUPROCESSO, while
			// validaTotalPercentualTerceiros reads nuProcesso.
			BigDecimal numeroProcesso = JsonUtils.getBigDecimal(requestBody, "NUPROCESSO");
			
			sql = new NativeSql(jdbc);
			// The next suspension code is one past the largest CODSUSP of the process: a MAX of 4
			// gives 5. A null MAX, meaning the process has no suspension rows, leaves the code at
			// zero.
			sql.appendSql("SELECT MAX(CODSUSP) AS MAX FROM TFPSUSP WHERE NUPROCESSO = :NUPROCESSO");
			sql.setNamedParameter("NUPROCESSO", numeroProcesso);
			res = sql.executeQuery();
			if (res.next()) {
				codSusp = res.getBigDecimal("MAX");
			} if (codSusp == null) {
				codSusp = BigDecimal.ZERO;
			} else {
				codSusp = codSusp.add(BigDecimal.ONE);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject();
			// The code is sent as a string, added to the standard success object.
			result.addProperty("CODSUSP", codSusp.toString());
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar código indicativo de suspensão", e);
			if (context != null) context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(result);
			
			JapeSession.close(hnd);
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}
}
