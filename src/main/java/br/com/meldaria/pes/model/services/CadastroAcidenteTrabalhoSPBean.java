/*
 * Session bean that returns the responsible professional registered for a given CPF.
 * getMedicoResponsavel opens a Jape session, takes the JDBC wrapper from the DWF entity facade,
 * and runs a named-parameter query on TFPRRA for cpfEmitente. It copies the first matching row
 * into a JSON object. The result, or an exception return object, is written to the response in
 * finally, before the session, statement, result set and JDBC session are released.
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

public class CadastroAcidenteTrabalhoSPBean extends BaseSPBean implements SessionBean {

	public void getMedicoResponsavel(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultJson = null;
		JsonObject infosMedico = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
            jdbc = dwfFacade.getJdbcWrapper();
			// Opens a session on the facade's wrapper; JdbcWrapper.closeSession in finally closes
			// it.
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String cpfEmitente = JsonUtils.getString(requestBody, "cpfEmitente");
			
			sql = new NativeSql(jdbc);
			
			// Responsáveis (TFPRRA) pelo CPF do emitente
			sql.appendSql("SELECT NMRESP, NROC, UFOC, IDEOC ");
			sql.appendSql("FROM TFPRRA ");
			sql.appendSql("WHERE CPFRESP = :CPFRESP ");
			
			sql.setNamedParameter("CPFRESP", cpfEmitente);
			
			res = sql.executeQuery();
			
			// The loop breaks after the first row, so only one responsible is returned even if
			// several share the CPF. With no rows, resultJson stays null and is passed as null
			// under infosMedico.
			while(res.next()) {
				resultJson = new JsonObject();
				
				resultJson.addProperty("NMRESP", res.getString("NMRESP"));
				resultJson.addProperty("NROC", res.getString("NROC"));
				resultJson.addProperty("UFOC", res.getString("UFOC"));
				resultJson.addProperty("IDEOC", res.getBigDecimal("IDEOC"));
				
				break;
			}
			
			infosMedico = FolhaReturnObject.createSuccessReturnObject("infosMedico",resultJson);
			
		} catch (Exception e) {
			infosMedico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao trazer informações de profissional responsável.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is written first so the caller gets a reply even if releasing a
			// resource below then throws.
			ctx.setJsonResponse(infosMedico);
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
