/*
 * Reads a company's ATUALATRASODSR value and returns it as JSON. The request body's CODEMP selects
 * the TFPREGCALC row whose CODREGCALC equals that company's CODPREF in TFPEMP. The value is nested
 * under an ATUALATRASODSR key in the response. Any exception marks the transaction for rollback
 * and is swallowed. The response is still written in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class StatusLancamentoDescontoDSRSPBean extends BaseSPBean implements SessionBean{
	
	public void getStatusDSR(ServiceContext contexto) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultado = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject result = new JsonObject();

			JsonObject requestBody = contexto.getJsonRequestBody();

			BigDecimal empresa = JsonUtils.getBigDecimal(requestBody, "CODEMP");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ATUALATRASODSR");
			sql.appendSql(" FROM TFPREGCALC");
			// The subquery resolves CODEMP to the company's CODPREF. The named parameter binds the
			// CODEMP value taken from the request.
			sql.appendSql(" WHERE CODREGCALC = (SELECT CODPREF FROM TFPEMP WHERE CODEMP = :CODEMP)");
			sql.setNamedParameter("CODEMP", empresa);

			res = sql.executeQuery();

			// Only the first row is read. With no match, result stays empty and the response is
			// {"ATUALATRASODSR":{}}.
			if (res.next()) {
				result = new JsonObject();
				result.addProperty("ATUALATRASODSR", res.getString("ATUALATRASODSR"));
			}

			resultado.add("ATUALATRASODSR", result);

		} catch (Exception e) {
			// The exception is not rethrown, so the caller gets whatever response was built before
			// the failure.
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// This runs in finally, so a response is always set. After an early failure it is an
			// empty object.
			contexto.setJsonResponse(resultado);
		}

	}

}
