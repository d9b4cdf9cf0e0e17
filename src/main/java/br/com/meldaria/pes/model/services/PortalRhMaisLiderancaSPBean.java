/*
 * Serves the leader-facing JSON endpoints of the RH portal. Each public service method reads the
 * request body from the ServiceContext and rejects a null sessao. It checks the session's usuario
 * and token against one or two company and employee code pairs, then opens a Jape session and a
 * payroll JDBC session and hands the work to a helper or to GerenciadorPessoaSPBean. Failures
 * become an error object from FolhaReturnObject, and the bean's context, when present, is marked
 * rollback-only. Every method writes the response in its finally block, so the caller gets either
 * the result or that error object.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.folha.analises.EvolucaoSalarialIndividual;
import br.com.meldaria.pes.model.folha.analises.QtdDependenteInd;
import br.com.meldaria.pes.model.folha.analises.ValorTotalHorasExtrasIndUltimasReferencias;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.CargoSalarioHelper;
import br.com.meldaria.pes.model.helpers.GestaoPresencaHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.ejb.SessionBean;

/**
 * Funcionalidades para Lideranca
 */
public class PortalRhMaisLiderancaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Retorna os dados de um liderado específico.
	 * @param ctx Contexto da requisição. Contém o JSON passado e recebe o JSON de resposta.
	 * @throws Exception */
	public void getLideradoUnicoApp(ServiceContext ctx) throws Exception {
		// Both handles start as null so the finally block can tell which resources were actually
		// opened before a failure.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
						
			// A sessao sent as JSON null is registered as error PES_E00638 and rejected before any
			// code lookup or session opening happens.
			if(requestBody.get("sessao").isJsonNull()){
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00638", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			
			BigDecimal codEmp       = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc      = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codFuncLiderado  = JsonUtils.getBigDecimal(requestBody, "codFuncLiderado");
			BigDecimal codEmpLiderado   = JsonUtils.getBigDecimal(requestBody, "codEmpLiderado");
			// getCodUsu opens and closes its own session, so these lookups run before hnd is
			// opened. When no row matches, it yields BigDecimal.ZERO, which toString later passes
			// on as "0".
			BigDecimal codUsuLider   = getCodUsu(codFunc, codEmp);
			
			BigDecimal codUsuLiderado = getCodUsu(codFuncLiderado,codEmpLiderado);
			
			// The same usuario and token are checked against both the leader's pair and the led
			// employee's pair. If either call throws, the request ends in the catch blocks below
			// before any session is opened.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmpLiderado, codFuncLiderado);
			
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// The object returned by getLideradoUnico becomes the whole response, without being
			// wrapped by FolhaReturnObject.
			result = GerenciadorPessoaSPBean.getLideradoUnico(jdbc, codUsuLider.toString(), codUsuLiderado.toString());
		}
		catch(PortalRHSessaoExpiradaException e){
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		catch(PortalRHSessaoInvalidaException e){
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		catch(PortalRHRequisicaoInvalidaException e){
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		finally{
			// The JDBC session is closed first, then the Jape session, and the response is written
			// last, so a failed request still returns its error object.
			if(jdbc != null){
				JdbcWrapper.closeSession(jdbc);
			}
			if(hnd != null){
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
		
	}
	
	/**
	 * Retorna os liderados diretos do usuário informado.
	 * @param ctx Contexto da requisição. Contém o JSON passado e recebe o JSON de resposta.
	 * @throws Exception */
	public void getLideradosDiretos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
						
			if(requestBody.get("sessao").isJsonNull()){
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00639", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			
			BigDecimal codEmp       = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc      = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			String situacao =JsonUtils.getString(requestBody, "situacao");
			String filtroAdicional = ""; 
			
			// A blank or missing situacao leaves the filter empty. Otherwise the trimmed value is
			// parsed, so " 1 " becomes " AND FUN.SITUACAO = 1". Text that is not a number throws
			// NumberFormatException, which the generic catch turns into an error response.
			if(!"".equals(situacao) && situacao!=null){
				// a situação entra no SQL, então só é aceita como número
				filtroAdicional = " AND FUN.SITUACAO = " + new BigDecimal(situacao.trim()).toPlainString();
			}
			
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			
			// jsonInfo is not inspected here; it is forwarded as is to
			// getLideradosPorUsuarioMobile.
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
						
			BigDecimal codUsu = getCodUsu(codFunc, codEmp);			
			
			boolean useImage = JsonUtils.getBoolean(requestBody, "IMAGEM");
			
			// codUsuInt stays 0 when getCodUsu returns null, and getCodUsu itself returns 0 when
			// no row matches. Both cases skip the hierarchy lookup and leave result as an empty
			// JsonObject.
			Integer codUsuInt = 0;
			
			if(codUsu != null){
				codUsuInt = codUsu.intValue();
			}
			
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// The FPCODHISREA parameter is read from its TEXTO field. A null value aborts the
			// request with PES_E00640 before the hierarchy is loaded.
			String codHistList =  (String) GerenciadorPessoaSPBean.getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO");
			
			if (codHistList == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00640", new Exception("O parâmetro FPCODHISREA deve estar preenchido"));
			}
			
			ArrayList<UsuarioNode> lideradosImediatos = null;
			
			if (codUsuInt != 0) {
				
				// The reporting tree is loaded through the shared singleton on each call, before
				// the same singleton is asked for the leader's immediate reports.
				ReportaParaHierarquia.Singleton().carregaInfoEConstroiArvore(jdbc);
				
				lideradosImediatos = ReportaParaHierarquia.Singleton().getLideradosImediatosPorLider(codUsuInt);
				
				// The immediate reports travel as a comma-separated list of user codes, together
				// with the situation filter and the IMAGEM flag.
				String codUsusImediatoList = getCodUsuAsString(lideradosImediatos);
				result = GerenciadorPessoaSPBean.getLideradosPorUsuarioMobile(codHistList, jdbc, jsonInfo, codUsuInt.toString(), codUsusImediatoList, filtroAdicional, useImage);
				
			} 			
		}
		catch(PortalRHSessaoExpiradaException e){
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		catch(PortalRHSessaoInvalidaException e){
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		catch(PortalRHRequisicaoInvalidaException e){
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null){
				context.setRollbackOnly();
			}
		}
		finally{
			if(jdbc != null){
				JdbcWrapper.closeSession(jdbc);
			}
			if(hnd != null){
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
		
	}
	
	/**
	 * Retorna a timeline de requisições do funcionário selecionado.
	 * @param ctx Contexto da requisição. Contém o JSON passado e recebe o JSON de resposta.
	 * @throws Exception */
	public void getTimelineRequisicaoFuncSelecionado(ServiceContext ctx) throws Exception {
				
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try{
		
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
						
			if(requestBody.get("sessao").isJsonNull()){
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00641", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			
			BigDecimal codEmp       = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc      = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			// Only the logged-in pair is validated before the sessions open; the led pair is read
			// and validated afterwards.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
			
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject jsonInfo = JsonUtils.getJsonObject(requestBody, "jsonInfo");
			
			BigDecimal codEmpLiderado   = JsonUtils.getBigDecimal(requestBody, "codEmpLiderado");
			BigDecimal codFuncLiderado  = JsonUtils.getBigDecimal(requestBody, "codFuncLiderado");
			// codUsu is taken straight from the request body here instead of being resolved
			// through getCodUsu as in the other methods.
			BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "codUsu");	
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmpLiderado, codFuncLiderado);
			
			result = GerenciadorPessoaSPBean.getFuncTimeline(jdbc, codEmpLiderado, codFuncLiderado, jsonInfo,codUsu);
			
			System.out.println("");
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as requisições deste funcionário.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// Unlike getLideradoUnicoApp, the response is written before the sessions are closed.
			ctx.setJsonResponse(result);
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * <b>Retorna análises para um usuário</b></p>
	 * As análises são devolvidas no JSON de resposta do contexto.
	 * Em caso de erro, a transação é marcada para rollback.
	 * @param ctx Contexto requisição. Contém todo corpo JSON passado
	 * @throws Exception */
	public void getAnalisesLiderados(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        
        try{
        	JsonObject requestBody = ctx.getJsonRequestBody();
			
			JsonObject sessao = null;
						
			if(requestBody.get("sessao").isJsonNull()){
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00642", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			
			// This method reads the employee pair from the upper-case keys CODEMP and CODFUNC, not
			// the camel-case codEmp and codFunc used by the other methods here.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, JsonUtils.getBigDecimal(requestBody, "CODEMP"), JsonUtils.getBigDecimal(requestBody, "CODFUNC"));
        	
        	hnd = JapeSession.open();
        	
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray ids = requestBody.getAsJsonArray("ID");
			
			AnalyticData analyticData;
			
			JsonArray analise = new JsonArray();
			
			for(JsonElement obj : ids ){
				// Resetting analyticData on each pass keeps an unmatched id from re-adding the
				// analysis built for the previous id.
				analyticData = null;
				
				// Ids are compared with BigDecimal.equals, which also compares scale. For example,
				// 83 selects EvolucaoSalarialIndividual, but 83.0 matches no branch. Ids other
				// than 83, 49 and 32 add nothing, so an empty or unmatched ID array still yields a
				// success with an empty analises array.
				BigDecimal id = obj.getAsBigDecimal();
				
				if(id.equals(BigDecimal.valueOf(83))){															
					// Each analysis class gets the id and the whole request body, not just the
					// validated codes.
					analyticData = new EvolucaoSalarialIndividual().evaluate(id, requestBody);
				}
				else if(id.equals(BigDecimal.valueOf(49))){ 
					analyticData = new ValorTotalHorasExtrasIndUltimasReferencias().evaluate(id, requestBody);
				}		
				else if(id.equals(BigDecimal.valueOf(32))){ 
					analyticData = new QtdDependenteInd().evaluate(id, requestBody);
				}	
				
				if(analyticData != null){
					analise.add(analyticData.toJsonObject());
				}
				
			}	

			// The analyses are returned in the order their ids appear in the ID array.
			result = FolhaReturnObject.createSuccessReturnObject("analises", analise);
        }catch (Exception e) {
        	result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as análises",e);
			if (context != null) {
				context.setRollbackOnly();
			}		
		} finally {
			ctx.setJsonResponse(result);
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * <b>Aprovar ou reprovar requsições</b></p>
	 * A requisição atualizada é devolvida no JSON de resposta do contexto.
	 * Em caso de erro, a transação é marcada para rollback.
	 * @param ctx Contexto requisição. Contém todo corpo JSON passado
	 * @throws Exception */
	public void takeAction(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        
        try {
        	JsonObject requestBody = ctx.getJsonRequestBody();
        	
        	JsonObject sessao = null;
			
			if(requestBody.get("sessao").isJsonNull()){
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00643", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			
			BigDecimal codEmp       = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc      = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			// Only the logged-in pair is checked. The acting user is resolved from that pair, and
			// the request to update is named only by reqID.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
        	
        	hnd = JapeSession.open();
        	
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			boolean approved = JsonUtils.getBoolean(requestBody, "aprovado");
			BigDecimal reqID = JsonUtils.getBigDecimal(requestBody, "reqID");
			JsonObject dados = new JsonObject();
			BigDecimal codUsu = getCodUsu(codFunc, codEmp);
			String nomeUsu = JsonUtils.getString(requestBody, "nomeUsu");
			RequestHelper helper = new RequestHelper(jdbc);
			
			// updateRequestStatus receives reqID, the acting codUsu, the aprovado flag, a fresh
			// empty dados object and nomeUsu. Its int result is echoed back as status.
			int status = helper.updateRequestStatus(reqID, codUsu, approved, dados, nomeUsu);
			
			JsonObject result = new JsonObject();
			
			result.addProperty("status", status);
			result.addProperty("statusText", helper.getRequestStatusText(reqID, codUsu));
			
			// takeAction is true only when status is below 2 and ProcessoManager.isDP holds for
			// the user. For example, status 1 with isDP true gives true, while status 2 gives
			// false without isDP being called, because && short-circuits.
			result.addProperty("takeAction", status < 2 && ProcessoManager.isDP(jdbc, codUsu));
			
			response = FolhaReturnObject.createSuccessReturnObject("request", result);
		} catch (Exception e) {
        	response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# confirmar requisição pendente.",e);
			if (context != null) {
				context.setRollbackOnly();
			}		
		} finally {
			// Both sessions are released before the response is written, so the error object set
			// in the catch is what the caller receives.
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}
	
	/**
	 * <b>Get histórico de atualizações de cargo & salário</b><p>Histórico de atualizações de cargo e salário de um liderado
	 * O histórico é devolvido no JSON de resposta do contexto.
	 * Em caso de erro, a transação é marcada para rollback.
	 * @param ctx Contexto requisição. Contém todo corpo JSON passado
	 * @throws Exception */
	public void getHistCargoSalario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        
        try {
        	JsonObject requestBody = ctx.getJsonRequestBody();
        	
        	JsonObject sessao = null;
			
			if(requestBody.get("sessao").isJsonNull()){
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00644", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			
			BigDecimal codEmpLogado = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFuncLogado = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmpLiderado = JsonUtils.getBigDecimal(requestBody, "codEmpLiderado");
			BigDecimal codFuncLiderado = JsonUtils.getBigDecimal(requestBody, "codFuncLiderado");
			
			// Both pairs are checked against the same usuario and token, but only the led
			// employee's codes feed the history query.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmpLogado, codFuncLogado);
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmpLiderado, codFuncLiderado);
        	
        	hnd = JapeSession.open();
        	
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// The history from CargoSalarioHelper is wrapped under the key data.
			response = FolhaReturnObject.createSuccessReturnObject("data",CargoSalarioHelper.getHistCargoSalario(jdbc,codEmpLiderado,codFuncLiderado));
			
		} catch (Exception e) {
        	response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações de cargo e salário.",e);
			if (context != null) {
				context.setRollbackOnly();
			}		
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}
	
	/**
	 * <b>Get pontos do funcionário hoje</b></p>
	 * Retorna as batidas feitas pelo funcionário no dia de hoje
	 * no JSON de resposta do contexto.
	 * Em caso de erro, a transação é marcada para rollback.
	 * @param ctx Contexto requisição. Contém todo corpo JSON passado
	 * @throws Exception */
	public void getPontosFuncHoje(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        
        try {
        	JsonObject requestBody = ctx.getJsonRequestBody();
        	
        	JsonObject sessao = null;
			
			if(requestBody.get("sessao").isJsonNull()){
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00645", new PortalRHSessaoInvalidaException("Sessão inválida!"));
			}
			
			sessao = requestBody.getAsJsonObject("sessao");
			
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			
			BigDecimal codEmpLogado = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFuncLogado = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal codEmpLiderado = JsonUtils.getBigDecimal(requestBody, "codEmpLiderado");
			BigDecimal codFuncLiderado = JsonUtils.getBigDecimal(requestBody, "codFuncLiderado");
			
			// The logged-in pair only gates the call; the punches returned belong to
			// codEmpLiderado and codFuncLiderado and are wrapped under pontos.
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmpLogado, codFuncLogado);
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmpLiderado, codFuncLiderado);
        	
        	hnd = JapeSession.open();
        	
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			response = FolhaReturnObject.createSuccessReturnObject("pontos",GestaoPresencaHelper.getFuncPontos(jdbc,codEmpLiderado,codFuncLiderado));
			
		} catch (Exception e) {
        	response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as batidas de hoje do funcionário.",e);
			if (context != null) {
				context.setRollbackOnly();
			}		
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}
	
	/**
	 * Joins the user codes with commas and no spaces. For example, codes 5, 12 and 7 give
	 * "5,12,7", a single code gives just that code, and an empty list gives "".
	 */
	private String getCodUsuAsString(ArrayList<UsuarioNode> lista) {

		String codUsu = "";

		for (int i = 0; i < lista.size(); i++) {

			codUsu += String.valueOf(lista.get(i).getCodUsu());

			if (i != lista.size() - 1) {
				codUsu += ",";
			}

		}

		return codUsu;
	}
	
	/**
	 * Returns the CODUSU of a TSIUSU row joined by CODFUNC to a TFPFUN row of the same company
	 * whose SITUACAO is neither 0 nor 8, or BigDecimal.ZERO when no row comes back.
	 */
	public BigDecimal getCodUsu(BigDecimal codFunc, BigDecimal codEmp) throws Exception {
		BigDecimal codUsu = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		
		JapeSession.SessionHandle hnd = null;
		// Opens its own Jape session and payroll JDBC session, independent of any session the
		// caller holds, and releases them in the finally block below.
		hnd = JapeSession.open();
	
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	   	jdbc = dwfFacade.getJdbcWrapper();
	
	   	JdbcWrapperFolha.openSession(jdbc);
		   	
		String query = "SELECT USU.CODUSU FROM TSIUSU USU "
					 + "INNER JOIN TFPFUN FUN ON FUN.CODFUNC = USU.CODFUNC " +
					 "WHERE FUN.SITUACAO NOT IN (0,8) " +
					 "AND USU.CODEMP = FUN.CODEMP";
		
		// The employee filter is added only when both codes are non-null. With either one missing,
		// the query has no employee filter and the first row returned decides the result.
		if(codFunc != null && codEmp != null) {
			query += " AND FUN.CODFUNC = :CODFUNC AND FUN.CODEMP = :CODEMP ";
		}
	
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			// Parameters are bound under the same condition that added the placeholders, so the
			// SQL text and its bindings stay in step.
			if(codFunc != null && codEmp != null) {
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("CODEMP", codEmp);
			}
			
			rs = sql.executeQuery();
			
			// Only the first row is read; if several users are linked to the employee, whichever
			// row the database returns first wins.
			if(rs.next()){
			    codUsu = rs.getBigDecimal("CODUSU");
			}  
			
		} catch (Exception e) {
			// Query errors are printed and not rethrown, so the caller receives the
			// BigDecimal.ZERO set at the start.
			e.printStackTrace(); 
		}finally {
			   try {
			    // The result set and the Jape session are closed in one try. An error there is
			    // printed, and the statement and JDBC session are still released after it.
			    rs.close();
			    rs=null;
			    JapeSession.close(hnd);
			   } catch (Exception e2) {

			    e2.printStackTrace();
			   }
			   if (sql != null) {
			    NativeSql.releaseResources(sql);
			    sql = null;
			   }
			   if (jdbc != null) {
			    JdbcWrapper.closeSession(jdbc);
			   }
		}
	
		return codUsu;
	
	}
	
}
