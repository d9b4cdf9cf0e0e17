/*
 * Remote handlers for an NPS survey in the HR portal. insertPesquisa passes the JSON request body
 * straight to PesquisaNPSHelper, sets no response and lets any exception propagate. isShowPesquisa
 * opens a Jape session and takes the DWF facade's JDBC wrapper, then asks the helper whether the
 * survey should be shown. It replies with a JSON object holding the boolean isValid, or with an
 * exception return object on failure.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.PesquisaNPSHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.SessionBean;

public class PesquisaNPSPortalRHSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * There is no try/catch here, so a failure in the helper reaches the caller directly.
	 */
	public void insertPesquisa (ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		PesquisaNPSHelper.insertPesquisa(requestBody);
	}
	
	
	/*
	 * Verifica se pesquisa deve apresentar
	 */
	public void isShowPesquisa (ServiceContext ctx) {
		JapeSession.SessionHandle	hnd		= null;
		JdbcWrapper 				jdbc 	= null;
		JsonObject 					result  = new JsonObject();
		boolean 					isValid = true;
		NativeSql 					sql = null;
		ResultSet 					res = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The folha session is opened on the wrapper before the helper uses it; closeSession
			// in finally ends it.
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			isValid = PesquisaNPSHelper.isShowPesquisa(requestBody, jdbc, sql, res);
			// On success the reply has a single property, for example {"isValid": true}.
			result.addProperty("isValid", isValid);
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the isValid object is replaced entirely by an exception return object
			// that carries the exception.
			result = FolhaReturnObject.createExceptionReturnObject("Não foi verificar Pesquisa NPS", e);
		} finally {
			// The response is set first, then the Jape session and the JDBC session are closed,
			// then any statement and result set are released.
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					// A SQLException while closing is only printed, so cleanup still finishes and
					// the method returns normally.
					res.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
}
