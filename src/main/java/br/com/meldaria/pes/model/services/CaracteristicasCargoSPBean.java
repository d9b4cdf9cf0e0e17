/*
 * Answers whether the database reached through the DWF entity facade is Oracle, putting the
 * JdbcWrapper's answer in an isOracle flag on a success object. A Jape session is opened for the
 * lookup and closed in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

public class CaracteristicasCargoSPBean extends BaseSPBean implements SessionBean {

	public void getSQLOrOracle(ServiceContext paramServiceContext)
			throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();

		try {
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("isOracle", jdbc.isOracle());
						
		} catch (Exception e) {

			// On failure the reply becomes an exception object instead of the error propagating,
			// and the inherited context, when present, marks the transaction for rollback.
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Falha# ao reconhecer o tipo de banco", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			
			// Returning here still runs finally, which sends the exception object and closes the
			// session.
			return;

		} finally {
			
			paramServiceContext.setJsonResponse(result);
			
			JapeSession.close(hnd);
			
		}
	}

}
