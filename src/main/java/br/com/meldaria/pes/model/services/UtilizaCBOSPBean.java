/*
 * Serves one read-only lookup: it reads the INTEIRO column of the TSIPAR rows whose CHAVE is
 * FPUTILIZACBO and returns them as JSON through the service context. getPreferenciaUtilizaCBO
 * opens a JapeSession, takes a JDBC wrapper from the DWF facade, opens the payroll session on it
 * and then runs the native query. On success the rows are wrapped under "inteiro". On failure it
 * builds an exception object and marks the EJB transaction for rollback.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class UtilizaCBOSPBean extends BaseSPBean implements SessionBean {
	


	public void getPreferenciaUtilizaCBO(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		JsonObject inteiro = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT INTEIRO ");
			sql.appendSql("FROM TSIPAR ");
			sql.appendSql("WHERE CHAVE = 'FPUTILIZACBO'");
			res = sql.executeQuery();
			// Each matching row becomes one {"INTEIRO": value} object, read as a string; with no
			// matching row the result is an empty array, not an error.
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("INTEIRO",res.getString("INTEIRO"));
				result.add(resultJson);
			}

			inteiro = FolhaReturnObject.createSuccessReturnObject("inteiro",
					result);

		} catch (Exception e) {
			inteiro = FolhaReturnObject.createExceptionReturnObject(
					"#Falha# ao carregar CBO.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			// Returning here still runs the finally block, so the error object is what gets set as
			// the response.
			return;
		} finally {
			ctx.setJsonResponse(inteiro);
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
