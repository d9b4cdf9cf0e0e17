/*
 * Session bean that returns the approval certificate numbers stored for one equipment code. It
 * opens a Jape session and takes the DWF facade's JDBC wrapper. It then runs one parameterized
 * query on TFPEP and turns each matching row into a {CAEPI: value} object. Finally it writes a
 * success or exception return object into the context response, on both paths, before the
 * resources are released.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class AmbienteTrabalhoSPBean extends BaseSPBean implements SessionBean {
	
	public void getCertificadoAprovacao(ServiceContext ctx) throws Exception {
		SessionHandle hnd 			= null;
		JdbcWrapper          jdbc 		= null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		JsonObject numCertificado = new JsonObject();
		JsonArray result = new JsonArray();
		
		try {
		    hnd = JapeSession.open();
		    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody 	= ctx.getJsonRequestBody();
			String codEquipamento = JsonUtils.getString(requestBody,"codEquipamento");
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CAEPI ");
			sql.appendSql("FROM TFPEP ");
			sql.appendSql("WHERE CODEP = :CODEP");
			sql.setNamedParameter("CODEP", codEquipamento);
			res = sql.executeQuery();
			// No matching row still gives a success object with an empty array, and several rows
			// all land in the same array.
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CAEPI", res.getString("CAEPI"));
				result.add(resultJson);
			}
			numCertificado = FolhaReturnObject.createSuccessReturnObject("numCertificado",result);
		}
		catch(Exception e) {
			numCertificado = FolhaReturnObject.createExceptionReturnObject("#Falha# ao trazer o número do certificado de aprovação.", e);
			// context can be null, so rollback is only requested when it exists.
			if(context != null) {
				context.setRollbackOnly();
			}
		}
		finally {
			// The response is set before the closes, so a failure while releasing resources cannot
			// leave the request without its JSON answer.
			ctx.setJsonResponse(numCertificado);
			JapeSession.close(hnd);	
			if(sql != null) {
				 NativeSql.releaseResources(sql);
				 sql = null;
			 }
			if(res != null) {
				 res.close();
				 res = null;
			 }
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
