/*
 * Serves JSON requests about a day's time-clock entries and their adjustments. Each public method
 * reads fields from the request body and opens a JapeSession plus a JDBC wrapper taken from the
 * DWF facade. It then delegates to ExtratoPontoHelper and writes either a success object or an
 * exception object back through ctx.setJsonResponse in the finally block, so the reply is set on
 * both the success and the failure path. Any failure asks the inherited EJB context to roll back.
 * requisitarAjusteDePonto chains three steps on one jdbc wrapper: an optional cancellation, saving
 * the adjustments, then criaRequisicoesAjustePonto, which opens or resets the requisitions tied to
 * each adjustment.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.SessionBean;

public class RequisicoesPontoSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = -4188925721086505695L;

	/**
	 * Reads codEmp, codFunc and the day "data" as a plain string, and returns the helper's array
	 * under "ajustes". Unlike getBatidasDoDia, it makes no temAcessoPonto check first.
	 */
	public void getAjustesDoDia(ServiceContext ctx) throws MGEModelException {
		// Both handles start null, so the finally block closes only what was actually opened
		// before a failure.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody,"codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody,"codFunc");
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// This session is opened on the wrapper here and ended by JdbcWrapper.closeSession in
			// the finally block.
			JdbcWrapperFolha.openSession(jdbc);
			
			String dia = JsonUtils.getString(requestBody,"data");
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			JsonArray ajustes = helper.getAjustesDoDia(codEmp,codFunc,dia);
			
			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("ajustes",ajustes);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar o ajuste do dia.",e);
			// context is inherited from BaseSPBean, and rollback is requested only when it is set.
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if(hnd != null) {
				JapeSession.close(hnd);
			}
			
			if(jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			
			// The response is set last, after both sessions are closed, so the client always
			// receives the value of result as it stands at that point.
			ctx.setJsonResponse(result);
			
		}
	}
	
	/**
	 * Same pattern as getAjustesDoDia, but "data" is read as a Timestamp and the result goes under
	 * "pontosBatidos".
	 */
	public void getBatidasDoDia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody,"codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody,"codFunc");
			
			// Runs before any session is opened, so an exception raised here reaches the catch
			// blocks below with hnd and jdbc still null.
			PortalRhMaisHelper.temAcessoPonto(codEmp);
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Timestamp dia = JsonUtils.getTimestamp(requestBody,"data");
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			JsonObject pontosBatidos = helper.getBatidasNoDia(codEmp,codFunc,dia);
			
			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("pontosBatidos",pontosBatidos);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(),e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar o ajuste do dia.",e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if(hnd != null) {
				JapeSession.close(hnd);
			}
			
			if(jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			
			ctx.setJsonResponse(result);
			
		}
	}
	
	/**
	 * Replaces a day's adjustments and records them as requisitions. codUsu comes from the body
	 * and is handed to the requisition step.
	 */
	public void requisitarAjusteDePonto(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody,"codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody,"codFunc");
			BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody,"codUsu");
			
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			String data = JsonUtils.getString(requestBody,"data");
			JsonArray ajustes = JsonUtils.getJsonArray(requestBody,"ajustes");

			PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, entityFacade);
			
			JsonObject info = JsonUtils.getJsonObject(requestBody,"INFO");
			String usuario = null;

			// Cancellation happens only when INFO exists, has ehEdicaoReq and that flag is true.
			// It runs before the new adjustments are saved and uses the same session, so a later
			// failure marks the context rollback-only for it as well.
			if(info != null && info.has("ehEdicaoReq")){
				boolean ehEdicaoReq = JsonUtils.getBoolean(info,"ehEdicaoReq");
				if(ehEdicaoReq){
					usuario = helperPortal.getUsuCPF(JsonUtils.getBigDecimal(requestBody,"USUARIO"));
					helperPortal.cancelarRequisicao(requestBody, usuario);
				}
			}

			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
			
			// The helper's return value is kept and later wrapped under "ajuste" in the success
			// object.
			result = helper.setAjustePonto(codEmp,codFunc,data,ajustes);
			
			// Has to follow setAjustePonto, because adjustments without nuAjuste are looked up in
			// TFPAPO by their exact date-time, and that lookup throws PES_E00450 if the row is not
			// there yet.
			criaRequisicoesAjustePonto(jdbc, codEmp, codFunc, data, ajustes,codUsu);
			
			result = FolhaReturnObject.createSuccessReturnObject("ajuste",result);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar ajuste.",e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if(hnd != null) {
				JapeSession.close(hnd);
			}
			
			if(jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			
			ctx.setJsonResponse(result);
			
		}
	}
	
	/**
	 * Reads no request fields. The array is first put into result under "ocorrencias", and that
	 * object is then passed to createSuccessReturnObject with the same key.
	 */
	public void getDescricoesOcorrencias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

			JsonArray ocorrencias = helper.getDescricoesHistoricoOcorrencias();

			result.add("ocorrencias",ocorrencias);
			
			result = FolhaReturnObject.createSuccessReturnObject("ocorrencias",result);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar descrição das ocorrências.",e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if(hnd != null) {
				JapeSession.close(hnd);
			}
			
			if(jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			
			ctx.setJsonResponse(result);
			
		}
	}
	
	/**
	 * For each adjustment there are three cases. If it has nuAjuste and "editado" is true, the
	 * TFPREQ row with ORIGEMTIPO 'P' and ORIGEMID = nuAjuste gets its status set to 0, or
	 * PES_E01397 is thrown when no row exists. If it has nuAjuste but is not edited, nothing
	 * happens. If it has no nuAjuste, the saved TFPAPO row is found and a requisition is created
	 * and notified. Errors are printed and rethrown, so the calling method's catch requests the
	 * rollback.
	 */
	private void criaRequisicoesAjustePonto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String dia,
			JsonArray ajustes, BigDecimal codUsu) throws Exception {

		RequestHelper helper = new RequestHelper(jdbc);
		
		// Built once per call and used by every iteration of the loop.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
		
		NativeSql sql = null;
		ResultSet res = null;
	
		try {
			sql = new NativeSql(jdbc);
			
			for (JsonElement je : ajustes) {
				JsonObject ajuste = je.getAsJsonObject();
				
				BigDecimal nuAjuste = JsonUtils.getBigDecimal(ajuste,"nuAjuste");
				
				if(nuAjuste != null) {
					if(JsonUtils.getBoolean(ajuste,"editado")) {
						sql.resetSqlBuf();
						sql.appendSql("SELECT ID FROM TFPREQ WHERE ORIGEMTIPO = 'P' AND ORIGEMID = :ORIGEMID");
						sql.setNamedParameter("ORIGEMID",nuAjuste);
						res = sql.executeQuery();
						if (res.next()) {
						// Only the first matching TFPREQ row is updated.
						helper.updateRequestStatus(0, res.getBigDecimal("ID"));
						}else{
							throw (Exception) SKError.registry(TSLevel.ERROR,"PES_E01397",new Exception( "#Falha# ao atualizar requisição de ajuste de ponto com nuajuste = " + nuAjuste));
						}
					} 
				} else {
					sql.resetSqlBuf();
					sql.appendSql("SELECT NUAJUSTE FROM TFPAPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DHAJUSTADA = :DHAJUSTADA");
					sql.setReuseStatements(true);
					sql.setNamedParameter("CODEMP",codEmp);
					sql.setNamedParameter("CODFUNC",codFunc);
					
					// Builds "dia horario:00.0". For example, horario "08:30" gives a time part of
					// "08:30:00.0". dia has to match dd/MM/yyyy and horario HH:mm; otherwise
					// sdf.parse throws and the whole loop stops.
					StringBuffer dhAjustada = new StringBuffer(dia);
					dhAjustada.append(" ");
					dhAjustada.append(JsonUtils.getString(ajuste,"horario"));
					dhAjustada.append(":00.0");
					
					Date dhAjuste = sdf.parse(dhAjustada.toString());
					Timestamp dataTimestamp = new Timestamp(dhAjuste.getTime());
					
					// The match is on equality, so the parsed time must equal the stored
					// DHAJUSTADA exactly, seconds and milliseconds included.
					sql.setNamedParameter("DHAJUSTADA",dataTimestamp);
					
					res = sql.executeQuery();
					
					if(res.next()) {
						// nuAjuste now holds the saved row's key and becomes the origin of the new
						// requisition.
						nuAjuste = res.getBigDecimal("NUAJUSTE");

						
						RequestHelper.RequestData data = new RequestHelper.RequestData(codEmp,codFunc,nuAjuste,ProcessoManager.RequestType.AjustePonto);
						data.obs = JsonUtils.getString(ajuste,"observacao");
						// The deadline is FolhaDateUtils.ultimoDiaMes applied to the adjusted
						// timestamp, converted to java.sql.Date.
						Timestamp ultimoDia = FolhaDateUtils.ultimoDiaMes(dataTimestamp);
						data.dtLimit = new java.sql.Date(ultimoDia.getTime());
						
						// The notification is sent only after createRequest returns without
						// throwing.
						helper.createRequest(data,codUsu);
						helper.sendNotification(data,codUsu);

					} else {
						throw (Exception) SKError.registry(TSLevel.ERROR,"PES_E00450",new Exception("Erro ao recuperar informações do ajuste"));
					}
				}
				
				 // Closes each iteration's result set before the next query replaces res. Closing
				 // it again in finally has no effect, since ResultSet.close on a closed set is a
				 // no-op.
				 if(res!=null) res.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res!=null) {
				res.close();
				res = null;
			}	
		}
	}
}
