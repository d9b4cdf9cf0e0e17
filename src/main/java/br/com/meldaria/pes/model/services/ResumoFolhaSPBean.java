/*
 * Builds a payroll summary PDF from the JSON request. It records ordering settings from the body,
 * parses ResumoFolhaParams, generates the ResumoFolha, and renders it to bytes with
 * ResumoFolhaPrinter, which puts them on the session through ctx and fills result. A failure
 * prints the stack trace and replaces result with an error object. No rollback is requested here.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.RegistroResumoHelper;
import br.com.meldaria.pes.model.folha.ResumoFolha;
import br.com.meldaria.pes.model.folha.ResumoFolhaParams;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ResumoFolhaPrinter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

public class ResumoFolhaSPBean extends BaseSPBean implements SessionBean{
	private static final long serialVersionUID = 1L;

	public void geraResumoFolha(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			// Disables the session timeout right after opening, so a long generation is not cut
			// off.
			hnd.setCanTimeout(false);

			JsonObject requestBody = ctx.getJsonRequestBody();
			// Runs before the parameters are parsed, and the catch block does not undo it, so it
			// stays in effect even if generation fails later.
			RegistroResumoHelper.insertConfigOrdernacao(requestBody);
			
			ResumoFolhaParams params = ResumoFolhaParams.fromJson(requestBody);
			ResumoFolha resumoFolha = ResumoFolha.gerar(params);
		
			ResumoFolhaPrinter resumoPrinter = new ResumoFolhaPrinter();
			byte[] conteudo = resumoPrinter.getBytePdfRelatorio(params, resumoFolha);
			
			resumoPrinter.setBytePdfOnSession(ctx,result,conteudo);
		} catch(Exception e){
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível gerar o resumo da folha.",e);
		} finally {
			// Unlike RequisicoesPontoSPBean, the response is set before the session is closed.
			ctx.setJsonResponse(result);
            JapeSession.close(hnd);
		}
	}
	
}
