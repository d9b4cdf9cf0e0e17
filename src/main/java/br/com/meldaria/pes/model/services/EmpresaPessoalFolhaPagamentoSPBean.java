/*
 * Answers a JSON service request with a flag saying whether the given company code meets a fixed
 * set of conditions. The one method opens a session, runs a query through the shared JDBC wrapper
 * and stores in DEBSUSESOCIAL whether any row came back. It wraps that flag in a success object.
 * On any failure it builds an exception return object instead and marks the inherited context
 * rollback-only when that context is set.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class EmpresaPessoalFolhaPagamentoSPBean extends BaseSPBean implements SessionBean{
	
	public void verificaExibeDebitosSuspensos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		JsonObject numCertificado = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codEmp = JsonUtils.getString(requestBody, "codemp");
			sql = new NativeSql(jdbc);
			// A row exists only when the company is active, has USADOESOCIAL 'S', has no
			// CODEMPLOTACAO, is its own matrix (CODEMP equals CODEMPMATRIZ) and has CLASSTRIB 04.
			sql.appendSql("SELECT 1 FROM TFPEMP EMP ");
			sql.appendSql("JOIN TSIEMP ON EMP.CODEMP = TSIEMP.CODEMP ");
			sql.appendSql("WHERE "); 
			sql.appendSql(" EMP.ATIVO = 'S' AND "); 
			sql.appendSql(" EMP.USADOESOCIAL = 'S' AND ");
			sql.appendSql(" EMP.CODEMPLOTACAO IS NULL AND ");
			sql.appendSql(" EMP.CODEMP = TSIEMP.CODEMPMATRIZ AND ");
			sql.appendSql(" TSIEMP.CLASSTRIB = 04 AND ");
			sql.appendSql(" EMP.CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();
			resultJson = new JsonObject();
			// next() reports whether at least one row matched, so a code that fails any condition,
			// or matches no company, yields false rather than an error.
			resultJson.addProperty("DEBSUSESOCIAL", res.next());
			numCertificado = FolhaReturnObject.createSuccessReturnObject("exibe", resultJson);
		} catch(Exception e) {
			numCertificado = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar validação do campo de débitos suspensos no eSocial", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally, so the caller gets either the success object or the
			// exception object; the initial empty JsonObject is replaced on both paths.
			ctx.setJsonResponse(numCertificado);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
