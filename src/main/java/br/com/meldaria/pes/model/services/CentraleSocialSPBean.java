/*
 * Exposes the eSocial panel operations as service methods. Most public methods that take a
 * ServiceContext follow the same steps: open a JapeSession, usually get a JdbcWrapper from the DWF
 * facade, read parameters from the JSON request body, call a private helper of the same name or a
 * helper class, and write a JsonObject response. The helpers run native SQL against the event
 * queue (EVTFILA), the TFPS* event tables, TFPPARAMESOCIAL and the company tables, then build Gson
 * trees and release their statements and result sets. Generation, release, closing and exclusion
 * go to GeracaoCompartilhada, LiberaDados, DadosFinalizacao and ExclusaoEventoeSocialHelper, and
 * each of them first gets the latest TFPS1000 sequence from getSequenciaGer. The ambient arrives
 * as a letter ("P"/"T") or a number (1/2), and each method converts it to the form its query
 * filters on.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaParams;
import br.com.meldaria.pes.model.esocial.auditoria.helper.AuditoriaESocialHelper;
import br.com.meldaria.pes.model.esocial.auditoria.helper.AuditoriaESocialHelper.EventoAuditora;
import br.com.meldaria.pes.model.esocial.helper.ExclusaoEventoeSocialHelper;
import br.com.meldaria.pes.model.esocial.relatorio.helper.RelatorioConferenciaHelper;
import br.com.meldaria.pes.model.esocial.relatorio.helper.RelatorioConferenciaHelper.FiltroRelatorioConferencia;
import br.com.meldaria.pes.model.esocial.relatorio.helper.RelatorioConferenciaPrinter;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.helpers.HTMLHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.services.esocial.DadosEvento;
import br.com.meldaria.pes.model.services.esocial.DadosFinalizacao;
import br.com.meldaria.pes.model.services.esocial.EventosGeradosEsocial;
import br.com.meldaria.pes.model.services.esocial.GeracaoCompartilhada;
import br.com.meldaria.pes.model.services.esocial.LiberaDados;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jsoup.nodes.Element;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class CentraleSocialSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Company code kept on the bean. getEmpresaInicial and setDadosGeracao write it; until one of
	 * them runs it stays 0.
	 */
	private int codEmp = 0;
	/**
	 * Ambient letter read from TFPSAMB by getEmpresaInicial. The query turns a null setting into
	 * 'P'. The field is null before that method runs.
	 */
	private String tpAmb = null;
	/**
	 * Reference date of the initial company, stored by getEmpresaInicial from TFPEMP.REFERENCIA.
	 */
	private Timestamp referencia = null;
	
	/**
	 * Key names for lot-level JSON fields: lot number and lot status.
	 */
	private static final String[] INFO_JSON_LOTE = { "NULOTE", "STATUS" };
	/**
	 * Key names for event-level JSON fields: event type, action and situation.
	 */
	private static final String[] INFO_JSON_EVENTO = { "TIPOEVENTO", "ACAO", "SITUACAO" };

	/**
	 * Returns the matrix companies that use eSocial under "empresasGera". On any failure it prints
	 * the trace, marks the EJB transaction for rollback when a context exists, and returns without
	 * calling setJsonResponse.
	 */
	public void getTodasEmpresas(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll helper opens the wrapper's session before the private getTodasEmpresas
			// runs its query on it.
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject result = new JsonObject();
			result.add("empresasGera", getTodasEmpresas(jdbc));
			ctx.setJsonResponse(result);
			
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Pretty-prints XML sent directly in the request (XML and XMLRET) together with the MSG text.
	 * Nothing is read from the database, so only the JapeSession is opened. Null, empty or "NULL"
	 * fields become fixed not-found messages in the helper.
	 */
	public void getXmlFormatado(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			JsonObject result = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String xml = JsonUtils.getString(requestBody, "XML");
			String msg = JsonUtils.getString(requestBody, "MSG");
			String xmlRet = JsonUtils.getString(requestBody, "XMLRET");
			
			result.add("xml", getXmlFormatado(xml, msg, xmlRet));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Finds one EVTFILA row by CODEMP, DHINC and SEQEVENTO and returns its event XML, return XML
	 * and message in the same shape as getXmlFormatado. When no row matches, the not-found
	 * messages are returned instead.
	 */
	public void getXmlFormatadoEvtFila(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JsonObject result = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp dhInc = JsonUtils.getTimestamp(requestBody, "DHINC");
			BigDecimal seqEvento = JsonUtils.getBigDecimal(requestBody, "SEQEVENTO");
			
			result.add("xml", loadXmlFromEvtFila(jdbc, codEmp, dhInc, seqEvento));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns the latest queue status row under "statusFila". The helper turns query failures into
	 * STATUS -1 instead of throwing, so this catch only handles session and wrapper failures.
	 */
	public void getStatusFila(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject result = new JsonObject();
			result.add("statusFila", getStatusFila(jdbc));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads the company the panel starts with. As a side effect the helper stores codEmp,
	 * referencia and tpAmb on this bean, so those fields reflect the last call.
	 */
	public void getEmpresaInicial(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject result = new JsonObject();
			result.add("emp", getEmpresaInicial(jdbc));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * The response is set in finally in every case. It is an empty object when CODEMP, DTREF or
	 * TPAMB is missing, the helper's success object otherwise, or an exception object when
	 * something throws. The JDBC session is closed in finally too.
	 */
	public void getLotesInfo(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insAmb = JsonUtils.getString(requestBody, "TPAMB");
			// ULTIMASEQUENCIA chooses between the latest-sequence query and the all-sequences
			// query in the helper. The helper unboxes it, so it has to be present along with the
			// other three fields.
			Boolean insFlagSequencia = JsonUtils.getBoolean(requestBody, "ULTIMASEQUENCIA");
			if(insCodemp!=null && insRef!=null && insAmb!=null)
			{				
				result = getLotesInfo(jdbc,insCodemp,insRef,insAmb,insFlagSequencia, requestBody);
				// Runs only after the lot query returns normally. When the helper throws,
				// execution jumps to the catch and this call is skipped.
				EsocialHelper.destroyRGPR();				
			}			
		} catch (Exception e) {
			e.printStackTrace();			
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados", e);
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Combines the latest generation sequence with the status text from TFPSCAB. The result is
	 * wrapped under "infoEsocial". A request without CODEMP, DTREF or TPAMB gets an empty object.
	 */
	public void getInfoEsocial(ServiceContext ctx) throws Exception{
				
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insAmb = JsonUtils.getString(requestBody, "TPAMB");			

			// Passing true makes a missing TFPS1000 sequence come back as 0 instead of 1. A
			// reference that was never generated then shows sequence 0.
			int insSequencia = getSequenciaGer(jdbc, insCodemp, insRef, insAmb, true);
			
			if(insCodemp!=null && insRef!=null && insAmb!=null)
			{				
				result.addProperty("sequenciaEsocial", insSequencia);
				result.addProperty("statusEsocial", getStatusEsocial(insCodemp,insRef,insAmb));
				result = FolhaReturnObject.createSuccessReturnObject("infoEsocial", result);
				EsocialHelper.destroyRGPR();					
			}		
		} catch (Exception e) {
			e.printStackTrace();			
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados", e);
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Follows the same pattern as getLotesInfo but filters to one TIPOEVENTO and passes the fields
	 * to the helper without checking them first. Failures go into the response as an exception
	 * object, and no trace is printed.
	 */
	public void getDetalhesLotesInfo(ServiceContext ctx) throws Exception{
				
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insAmb = JsonUtils.getString(requestBody, "TPAMB");			
			String insEvento = JsonUtils.getString(requestBody, "TIPOEVENTO");
			Boolean insFlagSequencia = JsonUtils.getBoolean(requestBody, "ULTIMASEQUENCIA");
			
			result = getDetalhesLotesInfo(jdbc,insCodemp,insRef,insAmb,insEvento,insFlagSequencia, requestBody);
			EsocialHelper.destroyRGPR();
		
		} catch (Exception e) {			
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados", e);
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
		
	/**
	 * The audit summary runs entirely through AuditoriaESocialHelper, so no JdbcWrapper is opened
	 * here. jsonInfo is passed to the helper unchanged.
	 */
	public void getAuditoriaEsocialInfo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			result = getAuditoriaEsocialInfo(insCodemp, insRef, jsonInfo);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados", e);
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Audit details for one event type. Like the summary, all database work is delegated to
	 * AuditoriaESocialHelper, and only the JapeSession is managed here.
	 */
	public void getDetalhesAuditoriaEsocialInfo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insEvento = JsonUtils.getString(requestBody, "TIPOEVENTO");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			result = getDetalhesAuditoriaEsocialInfo(insCodemp, insRef, insEvento, jsonInfo);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados", e);
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds AuditoriaParams from CODEMP, DTREF and the EVENTOS string array and passes it to
	 * processar. The HashSet drops repeated event names. The success text says the run was
	 * started; getStatusExecucaoAuditoria is the endpoint that reports progress and outcome.
	 */
	public void executarAuditoria(ServiceContext ctx) throws Exception{		
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			AuditoriaParams params = new AuditoriaParams();
			JsonObject requestBody = ctx.getJsonRequestBody();			
			params.setCodEmp(JsonUtils.getBigDecimal(requestBody, "CODEMP"));
			params.setDtRef(JsonUtils.getTimestamp(requestBody, "DTREF"));
			params.setEventos(new HashSet<String>(JsonUtils.getChildrenAsStringCollection(requestBody, "EVENTOS")));
			AuditoriaESocialHelper helper = new AuditoriaESocialHelper();
			helper.processar(params);		
			result = FolhaReturnObject.createSuccessReturnObject("Execução da Auditoria", "#Execução# da auditoria iniciada com sucesso!");

		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# executar a auditoria", e);
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Polls the audit run for one company. If the helper returns no status, or an empty one, the
	 * response is an empty object. Otherwise emAndamento is set, and msg comes from the first
	 * matching state checked in this order: error, cancelled, finished. A running audit gets no
	 * msg. The object is then wrapped under "retorno".
	 */
	public void getStatusExecucaoAuditoria(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			AuditoriaESocialHelper helper = new AuditoriaESocialHelper();
			AuditoriaESocialHelper.StatusExecucaoAuditoria statusExecucao = helper.getStatusExecucao(codEmp);
			if( statusExecucao != null && StringUtils.isNotEmpty(statusExecucao.getStatus()) ) {
				result.addProperty("emAndamento", statusExecucao.isEmAndamento());
				
				if(statusExecucao.isErro()) {
					result.addProperty("temErro", true);
					// The error text includes the company code and the helper's message. temErro
					// is added only in this branch.
					result.addProperty("msg", new StringBuilder("#Não foi possível# realizar execução a auditoria da empresa *")
							.append(codEmp).append("*<br/>" )
							.append( "Mensagem: #" ).append(statusExecucao.getMensagem())
							.append( "#" )
							.toString());
					
				} else if(statusExecucao.isCancelado()) {
					result.addProperty("msg", new StringBuilder("Empresa *").append(codEmp)
							.append("*: execução da auditoria *cancelada* com sucesso.")
							.toString());
					
				} else if(statusExecucao.isFinalizado()) {
					// For a finished run, getMensagem provides the text placed after "finalizada
					// em".
					result.addProperty("msg", new StringBuilder("Empresa *").append(codEmp)
							.append("*: execução da auditoria *finalizada* em ")
							.append(statusExecucao.getMensagem())
							.append(" com sucesso.")
							.toString());
				}
				
				result = FolhaReturnObject.createSuccessReturnObject("retorno", result);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar a execução a auditoria", e);
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);			
		}
	}
	
	/**
	 * Asks the helper to cancel the company's audit run. On success the response is the empty
	 * object; only a failure fills it with an exception object.
	 */
	public void cancelarExecucaoAuditoria(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			AuditoriaESocialHelper helper = new AuditoriaESocialHelper();
			helper.cancelar(codEmp);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar a execução a auditoria", e);
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);			
		}
		
	}
	
	/**
	 * TPAMB is numeric here. In the helper's query, 1 reads the production flag column
	 * (AMBPRODUCAO) and any other value reads AMBTESTE, and the chosen column must equal 'L'.
	 */
	public void getEventosGeracao(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject result = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal tpAmb = JsonUtils.getBigDecimal(requestBody, "TPAMB");
			BigDecimal codEmpr = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			Timestamp ref = JsonUtils.getTimestamp(requestBody, "DTREF");
			
			result.add("eventosGeracao", getEventosGeracao(jdbc, ref, tpAmb, codEmpr));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Request fields are read before the session opens. The response that stands is ret, set after
	 * the finally block: an empty object on success, or the exception object built in the catch on
	 * failure.
	 */
	public void gerarEventos(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject ret = new JsonObject();
		
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		BigDecimal emp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		Timestamp ref = JsonUtils.getTimestamp(requestBody, "DTREF");
		BigDecimal tpAmb = JsonUtils.getBigDecimal(requestBody, "TPAMB");
		String evt = JsonUtils.getString(requestBody, "EVT");
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject result = new JsonObject();
			gerarEventos(jdbc, emp, ref, tpAmb, evt);
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			ret = FolhaReturnObject.createExceptionReturnObject("Não foi possível concluir a geração.", e);
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JapeSession.close(hnd);
		}
		
		ctx.setJsonResponse(ret);
	}
	
	/**
	 * Asks GeracaoCompartilhada to cancel the generation running for a company. TPAMB is numeric
	 * and may be absent; the helper converts it to a letter only when present.
	 */
	public void cancelarGeracaoEventos(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		BigDecimal emp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		BigDecimal tpAmb = JsonUtils.getBigDecimal(requestBody, "TPAMB");
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JsonObject result = new JsonObject();
			 
			cancelarGeraraoEventos(jdbc, emp, tpAmb);
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Não foi possível concluir a geração.", e));
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * TPAMB arrives as a letter and is turned into the numeric code the EVTFILA query filters on:
	 * 'P' becomes 1 and every other value becomes 2. The pending events are wrapped under "evts".
	 */
	public void getPendentes(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();	
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tpAmb = JsonUtils.getString(requestBody, "TPAMB");
			BigDecimal insTpamb;
						
			if(tpAmb.equals("P"))
			{
				insTpamb = new BigDecimal(1);
			}
			else
			{
				insTpamb = new BigDecimal(2);
			}
									
			result = FolhaReturnObject.createSuccessReturnObject("evts",getPendentes(jdbc, insCodemp, insRef, insTpamb));
			
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Nãoo foi possível# carregar os dados", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Returns generation progress for every company with an active row in TFPPARAMESOCIAL. CODEMP
	 * only decides which company's code fills the top-level value.
	 */
	public void getGeracao(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JsonObject result = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal emp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			result.add("geracao", getGeracao(jdbc, emp));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * TPAMB is converted from numeric to letter form ('1' to P, '2' to T; letters pass through)
	 * because the TFPS1000 sequence lookup and the event loader get the letter.
	 */
	public void getEventosGerados(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject ex = new JsonObject();
			JsonArray pend = new JsonArray();
			JsonObject result = new JsonObject();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal emp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp ref = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tpAmb = JsonUtils.getString(requestBody, "TPAMB");
			
			if(tpAmb.equals("1")) {
				tpAmb = "P";
			}
			
			if(tpAmb.equals("2")) {
				tpAmb ="T";
			}
			
			pend = getEventosGerados(jdbc, emp, ref, tpAmb);
			
			// val.valor summarises the array for the client: 0 when it is empty, 1 when at least
			// one event came back.
			if (pend.size() == 0) {
				//Não há pendentes
				ex.addProperty("valor", 0);
			} else {
				ex.addProperty("valor", 1);
			}
			
			result.add("val", ex);
			result.add("eventosGerados", pend);
			
			
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same as getEventosGerados, but loads events in state F through eventLoaderFuncionario. The
	 * array is still sent under the key "eventosGerados". On failure this method prints the trace
	 * and returns without marking the transaction for rollback.
	 */
	public void getEventosFinalizados(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
						
			JsonObject ex = new JsonObject();
			JsonArray pend = new JsonArray();
			JsonObject result = new JsonObject();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal emp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp ref = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tpAmb = JsonUtils.getString(requestBody, "TPAMB");
			
			if(tpAmb.equals("1")) {
				tpAmb = "P";
			}
			
			if(tpAmb.equals("2")) {
				tpAmb ="T";
			}
			
			pend = getEventosFinalizados(jdbc, emp, ref, tpAmb);
			
			if (pend.size() == 0) {
				//Não há pendentes
				ex.addProperty("valor", 0);
			} else {
				ex.addProperty("valor", 1);
			}
			
			result.add("val", ex);
			result.add("eventosGerados", pend);
			
			
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads the rows of one event table for the latest generation sequence through DadosEvento.
	 * The table name comes from the request and is passed to DadosEvento as given. In finally the
	 * JDBC session is closed after the JapeSession.
	 */
	public void getMetadadosEventosSelecionado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		DadosEvento de = new DadosEvento();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JsonObject result = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String tabela = JsonUtils.getString(requestBody, "table");
			String evento = JsonUtils.getString(requestBody, "evento");
			BigDecimal emp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp ref = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tpAmb = JsonUtils.getString(requestBody, "TPAMB");
			String status = JsonUtils.getString(requestBody, "STATUS");
			
			int seq = getSequenciaGer(jdbc, emp, ref, tpAmb);
			
			de.setCodEmp(emp);
			de.setReferencia(ref);
			de.setSequencia(seq);
			de.setTpAmb(tpAmb);
			de.setEvento(evento);

			// Only the exact value "F" selects the finalized-events loader. A null or any other
			// STATUS uses carregaDados.
			result.add("data", "F".equals(status) ? de.carregaDadosEventosFinalizados(jdbc, tabela) : de.carregaDados(jdbc, tabela));
			
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	/**
	 * Formats the sent and returned XML given in the request. If one of them fails to parse, its
	 * exception message takes that field's place and the call does not fail.
	 */
	public void getDadosEvento(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject result = new JsonObject();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String XMLENV = JsonUtils.getString(requestBody, "XMLENV");
			String XMLRET = JsonUtils.getString(requestBody, "XMLRET");
			
			result.add("eventoinfo", getDadosEvento(jdbc, XMLENV, XMLRET));
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Releases the selected events (EVTS) for sending through LiberaDados, with no user code. The
	 * response is set in finally: the empty object on success, the exception object on failure.
	 */
	public void liberaDadosEsocial(ServiceContext ctx) throws Exception{
		JsonObject requestBody = ctx.getJsonRequestBody();
	
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insTpamb = JsonUtils.getString(requestBody, "TPAMB");
			JsonArray evts = JsonUtils.getJsonArray(requestBody, "EVTS");
			Timestamp dhinc = JsonUtils.getTimestamp(requestBody, "DHINC");
			
			liberaDadosEsocial(evts, jdbc, insCodemp, insRef, insTpamb, dhinc);			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Combines three reads for the progress screen: active generation states, finished
	 * generations, and the current EVTESOCIAL event. getFinalGera deletes the finished rows after
	 * reading them, so each finished generation is reported once.
	 */
	public void getFinalGera(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal emp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			JsonObject result = new JsonObject();
			
			result.add("geracao", getGeracao(jdbc, emp));
			// getGeracao only reads statuses P, W, R, A and X, and getFinalGera only reads and
			// deletes F, E and C. The deletion therefore does not affect the first read.
			result.add("termino", getFinalGera(jdbc));
			result.add("evt", getEstadoAtualSan(jdbc));
			
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			e.printStackTrace();
			
			if (context != null) {
				context.setRollbackOnly();
			}
			
			return;
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Converts TPAMB ('P' to 1, any other letter to 2) and returns the finalized events with the
	 * helper's paging result. The response is an empty object when CODEMP or DTREF is missing.
	 */
	public void getFinalizados(ServiceContext ctx) throws Exception{
				
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tpAmb = JsonUtils.getString(requestBody, "TPAMB");
			BigDecimal insTpamb;
			
			if(tpAmb.equals("P"))
			{
				insTpamb = new BigDecimal(1);
			}
			else
			{
				insTpamb = new BigDecimal(2);
			}
			
			if(insCodemp!=null && insRef!=null && tpAmb != null )
			{
				if(insTpamb != null ){
					result = getFinalizados(jdbc,insCodemp,insRef,insTpamb, requestBody);
				}							
			}			
		} catch (Exception e) {
			e.printStackTrace();			
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados", e);
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Starts closing the reference through DadosFinalizacao with tpFinal 1. Any non-null
	 * TEMDEBSUSESOCIAL, whatever its value, first triggers the suspended-debts update.
	 */
	public void liberaFechamento(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insTpamb = JsonUtils.getString(requestBody, "TPAMB");
			BigDecimal indApuracao = JsonUtils.getBigDecimal(requestBody, "APURACAO");
			String temDebSusEsocial = JsonUtils.getString(requestBody, "TEMDEBSUSESOCIAL");
			
			liberaFinalizacao(jdbc, insCodemp, insRef, insTpamb, 1, indApuracao, temDebSusEsocial);
			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Same path as liberaFechamento with tpFinal 2, which runs geraReabertura. Passing null for
	 * the debts flag skips the suspended-debts step.
	 */
	public void liberaReabertura(ServiceContext ctx) throws Exception{
				
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insTpamb = JsonUtils.getString(requestBody, "TPAMB");
			BigDecimal indApuracao = JsonUtils.getBigDecimal(requestBody, "APURACAO");	
			
			liberaFinalizacao(jdbc, insCodemp, insRef, insTpamb,	2, indApuracao, null);
			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Reports whether the reference counts as closed ("fechado") or "normal", wrapped under
	 * "estado". Errors use the exception message as the response text.
	 */
	public void getEstadoEmp(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insTpamb = JsonUtils.getString(requestBody, "TPAMB");
			
			result = FolhaReturnObject.createSuccessReturnObject("estado",getEstadoEmp(jdbc, insCodemp, insRef, insTpamb));
			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Changes one event row in the table named by TABELA. TPALTER 1 marks it finalized with the
	 * given receipt, and TPALTER 2 stores the receipt as the previous one. Any other TPALTER value
	 * updates nothing.
	 */
	public void alterarEvento(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insTpamb = JsonUtils.getString(requestBody, "TPAMB");
			
			String evtKey = JsonUtils.getString(requestBody, "CHAVE");
			String tabela = JsonUtils.getString(requestBody, "TABELA");
			String recibo = JsonUtils.getString(requestBody, "NRORECIBO"); 
			int tpAlter = JsonUtils.getInt(requestBody, "TPALTER");
			
			alterarEvento(jdbc, insCodemp, insRef, insTpamb, evtKey, tabela, recibo, tpAlter);
			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists employees from the funcionários-recibos SQL resource for the company, reference and
	 * ambient. The grid information in jsonInfo is applied through FolhaSqlProvider. The array is
	 * returned under "funcs".
	 */
	public void getFuncRecibos(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String tpAmb = JsonUtils.getString(requestBody, "TPAMB");
						
			result.add("funcs", getFuncRecibos(jdbc, jsonInfo, codEmp, dtRef, tpAmb));
			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Every parameter here is read from jsonInfo, not from the top-level body. The helper returns
	 * the response object itself, and the JDBC session is closed in finally.
	 */
	public void excluirEvento(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(jsonInfo, "CODEMP");
			String tpAmb = JsonUtils.getString(jsonInfo, "TPAMB");
			String tipo = JsonUtils.getString(jsonInfo, "TIPO");
			Timestamp ref = JsonUtils.getTimestamp(jsonInfo, "DTREF");
			List<ExclusaoEventoeSocialHelper.EventoExcluir> eventos = JsonUtils.wrap(jsonInfo.getAsJsonArray("eventos"), ExclusaoEventoeSocialHelper.EventoExcluir.class);
			
			ExclusaoEventoeSocialHelper helper = new ExclusaoEventoeSocialHelper(codEmp, tipo, tpAmb, ref);
			// The helper gets the latest TFPS1000 sequence for the ambient before excluirEventos
			// runs.
			helper.setUltimaSequencia(getSequenciaGer(jdbc, codEmp, ref, tpAmb));
						
			result = helper.excluirEventos(eventos);
			
		}catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Lists one employee's events, matched through the employee's CPF, with formatted XML for each
	 * event.
	 */
	public void getDadosFuncionario(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String tpAmb = JsonUtils.getString(requestBody, "TPAMB");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "DTREF");
						
			result.add("funcs", getDadosFuncionario(jdbc, codEmp, codFunc, tpAmb, dtRef));
			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Checks two things before finalizing S-2230 events. The production sequence must not have a
	 * TFPSLOGFNL entry yet, and EVENTDATA.name must be TFPS2230. Each check throws a registered
	 * error, which the catch turns into the response.
	 */
	public void finalizarAfastamento(ServiceContext ctx) throws Exception{
		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			JsonObject eventData = JsonUtils.getJsonObject(requestBody, "EVENTDATA");
			String reciboNew = JsonUtils.getString(requestBody, "RECIBONEW");
			Timestamp dtFim = JsonUtils.getTimestamp(requestBody, "DTFIM");
			String evt = eventData.get("name").getAsString();

			//verifica se a remessa já foi finalizada
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPSLOGFNL WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTREF", dtRef);
			// The sequence is looked up in the production ambient. This matches the helper, which
			// takes its sequence the same way and updates only TPAMB 'P' rows.
			sql.setNamedParameter("SEQUENCIA", getSequenciaGer(jdbc, codEmp, dtRef, "P"));

			rs = sql.executeQuery();
			// A row here means a finalization was already logged for this sequence. As the error
			// message says, a new generation is needed before finalizing again.
			if (rs.next()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00861",
						new Exception("Não é possível realizar a finalização em uma sequência já finalizada. Realize uma nova geração para finalizar os dados!!!"));
			}

			// The helper's UPDATE always targets TFPS2230, so any other event table is rejected
			// here.
			if (evt == null || !evt.equals("TFPS2230")) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00862",new Exception("Os eventos devem ser do tipo S-2230 para serem finalizados."));
			}
			
			finalizarAfastamento(jdbc, codEmp, dtRef, eventData, reciboNew, dtFim);			
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# finalizar os eventos!", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The statement and result set are released whether the checks pass or throw. An error
			// while closing the result set is swallowed.
			NativeSql.releaseResources(sql);

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception ex) {
				//Ignore it
				rs = null;
			}

			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Cancels the reference's queued events that have not been put into a lot yet. The helper
	 * lists the TPAMB forms it accepts.
	 */
	public void cancelarEnviosFila(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal insCodemp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp insRef = JsonUtils.getTimestamp(requestBody, "DTREF");
			String insTpamb = JsonUtils.getString(requestBody, "TPAMB");					
			cancelarEnviosFila(jdbc, insCodemp, insRef, insTpamb);
							
			ctx.setJsonResponse(result);
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Supplies the conference report's filter lists: the helper's lotações (by company and tipo)
	 * and branch companies, serialised with a plain Gson. The return in the catch still runs
	 * finally, so the exception object is sent.
	 */
	public void getListasRelatorioConferencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codemp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			String tipo = JsonUtils.getString(requestBody, "tipo");
			
			RelatorioConferenciaHelper helper = new RelatorioConferenciaHelper();
			
			Gson gson = new Gson();
			
			result.add("lotacoes", gson.toJsonTree(helper.getLotacoesTributarias(codemp, tipo)));
			result.add("empresas", gson.toJsonTree(helper.getEmpresasFiliais(codemp)));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * The whole request body is bound to FiltroRelatorioConferencia with the shared Gson from
	 * JsonUtils. The helper's employee list is returned under "funcionarios".
	 */
	public void getFuncionariosRelatorioConferencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			Gson gson = JsonUtils.getGson();
			FiltroRelatorioConferencia filtro = gson.fromJson(requestBody, FiltroRelatorioConferencia.class);
			RelatorioConferenciaHelper helper = new RelatorioConferenciaHelper();
			
			result.add("funcionarios", gson.toJsonTree(helper.getFuncionarios(filtro)));
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Builds the report PDF bytes for the filter. The printer then puts them in the session and
	 * fills result, using the report type from the filter.
	 */
	public void gerarRelatorioConferencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			Gson gson = JsonUtils.getGson();
			FiltroRelatorioConferencia filtro = gson.fromJson(requestBody, FiltroRelatorioConferencia.class);
			RelatorioConferenciaPrinter printer = new RelatorioConferenciaPrinter();
			
			byte[] conteudo = printer.getBytePdfRelatorio(filtro);
			printer.setBytePdfOnSession(ctx, result, filtro.getTipo(), conteudo);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Loads the report template for the requested TIPO into result through the printer.
	 */
	public void getModeloRelatorioConferencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String tipo = JsonUtils.getString(requestBody, "TIPO");
			
			RelatorioConferenciaPrinter printer = new RelatorioConferenciaPrinter();
			printer.loadJRXmlToResult(result, tipo);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Each XML is formatted on its own. If one throws, including a null input that fails in
	 * formataXML, its exception message goes into that field and the other field is unaffected.
	 */
	private JsonObject getDadosEvento(JdbcWrapper jdbc, String XMLENV, String XMLRET) throws Exception {
		JsonObject ret = new JsonObject();

		try {
			ret.addProperty("XMLENV", formataXML(XMLENV));
		} catch (Exception e) {
			ret.addProperty("XMLENV", e.getMessage());
		}
		
		try {
			ret.addProperty("XMLRET", formataXML(XMLRET));
		} catch (Exception e) {
			ret.addProperty("XMLRET", e.getMessage());
		}
		
		return ret;
	}
	
	/**
	 * Lists only matrix companies (CODEMP equals CODEMPMATRIZ, or no matrix) that have
	 * USADOESOCIAL 'S' in TFPEMP, ordered by code. Each entry carries the trade name as value, the
	 * code as data, and the CGC.
	 */
	private JsonArray getTodasEmpresas(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT CODEMP, NOMEFANTASIA, CGC ");
		sql.appendSql("  FROM TSIEMP ");
		sql.appendSql(" WHERE (CODEMP = CODEMPMATRIZ OR CODEMPMATRIZ IS NULL) ");
		sql.appendSql("   AND CODEMP IN (SELECT CODEMP FROM TFPEMP WHERE USADOESOCIAL = 'S' AND USADOESOCIAL IS NOT NULL) ");
		sql.appendSql("ORDER BY CODEMP ");

		JsonArray emps = new JsonArray();			
		ResultSet res = sql.executeQuery();

		while (res.next()) {
			JsonObject emp = new JsonObject();

			emp.addProperty("value", res.getString("NOMEFANTASIA"));
			emp.addProperty("data", res.getInt("CODEMP"));
			emp.addProperty("CGC", res.getString("CGC"));

			emps.add(emp);

			emp = null;
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return emps;
	}
	
	/**
	 * Reads the TFPSTATUSFILA row with the latest DTLOG. Status 2 uses the stored message, and 1
	 * and 3 use fixed texts. Any other status gets no MSG. When there is no row the result is
	 * STATUS 0 with an inactive-queue message.
	 */
	private JsonObject getStatusFila(JdbcWrapper jdbc) throws Exception {
		NativeSql consultaSql = new NativeSql(jdbc);

		consultaSql.appendSql("SELECT * ");
		consultaSql.appendSql("  FROM TFPSTATUSFILA WHERE DTLOG = (SELECT MAX(DTLOG) FROM TFPSTATUSFILA)");

		JsonObject gera = new JsonObject();
		
		ResultSet rs = null;
		
		try {
			rs = consultaSql.executeQuery();
			
			// Verifica se há registro de status da fila
			if (rs.next()) {
				// Because the query uses SELECT *, status and message are read by position
				// (columns 2 and 3) and depend on TFPSTATUSFILA's column order.
				int status = rs.getInt(2);
				gera.addProperty("STATUS", status);
				
				if(status == 2) {
					gera.addProperty("MSG", rs.getString(3));
				}
				
				if(status == 1) {
					gera.addProperty("MSG", "Fila Liberada");
				}
				
				if(status == 3) {
					gera.addProperty("MSG", "Evento S-1000 não encontrado. Necessário enviá-lo para prosseguir");
				}
				
			} else {
				gera.addProperty("STATUS", 0); //Fila inativa
				gera.addProperty("MSG", "Fila inativa, envie algum evento para iniciar monitoramento");

			}
		} catch (Exception e) {
			// Falha na consulta: retorna status -1
			gera.addProperty("STATUS", -1);
			return gera;
		} finally {
			// This cleanup also runs after the early return in the catch.
			if(consultaSql != null) {
				NativeSql.releaseResources(consultaSql);
				consultaSql = null;
			}
			
			if(rs != null) {
				rs.close();
				rs = null;
			}
		}
		return gera;
	}
	
	/**
	 * Turns null into the literal text "NULL", so the value can go into JSON as a string and
	 * trataRecibo can test it with equals.
	 */
	private String trataNull(String value) {
		if (value == null) {
			return "NULL";
		}

		return value;
	}

	/**
	 * Prepares a receipt for display. Null becomes a "no receipt" message, the marker "1.1.1"
	 * becomes the internal-receipt message, and any other value passes through unchanged.
	 */
	private String trataRecibo(String value) {
		if (trataNull(value).equals("NULL")) {
			return "Não há número de recibo para este evento";
		}

		if (value.equals("1.1.1")) {
			return "Evento finalizado com recibo interno";
		}

		return value;
	}

	/**
	 * Parses the string into a DOM with DOCTYPE declarations disallowed, so input containing one
	 * fails to parse. It then writes the root element back out, indented by four spaces. getBytes
	 * uses the platform charset, and parse errors reach the caller.
	 */
	private String formataXML(String xml) throws Exception {
		InputStream xmlInputStream = new ByteArrayInputStream(xml.getBytes());

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document d = db.parse(xmlInputStream);

		Node rootElement = d.getDocumentElement();

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		// The indent width is an Apache-specific output property; OutputKeys.INDENT alone does not
		// set it.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(rootElement);

		transformer.transform(source, result);

		String xmlFinal = result.getWriter().toString();
		return xmlFinal;
	}
	
	/**
	 * Consulta o valor de uma coluna da TFPFUN para um determinado funcionário.
	 */
	private Object getInfoFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String coluna) throws Exception {
		// coluna is placed in the SELECT list and also used to read the value, so it has to be a
		// plain column name of TFPFUN. The result is null when no employee row matches.
		NativeSql sql = null;
		ResultSet rSet = null;
		
		Object result = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql(coluna);
			sql.appendSql(" FROM TFPFUN ");
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.appendSql("	  AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rSet = sql.executeQuery();
			
			if (rSet.next()) {
				result = rSet.getObject(coluna);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (sql != null) {
					NativeSql.releaseResources(sql);
				}
				
				sql = null;
			} catch (Exception ex) {
				// Ignore it
				sql = null;
			}
			
			try {
				if (rSet != null) {
					rSet.close();
				}
				
				rSet = null;
			} catch (Exception ex) {
				// Ignore it
				rSet = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a CODFUNC-to-CPF map for all of the company's employees in one query, so callers can
	 * resolve many CPFs without one query per event. If a code repeats, the last row read wins.
	 */
	private Map<BigDecimal, String> loadCPF(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		NativeSql sql = null;
		
		Map <BigDecimal, String> result = new HashMap<>();
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODFUNC, CPF ");
			sql.appendSql(" FROM TFPFUN ");
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			
			ResultSet rSet = sql.executeQuery();
			
			while (rSet.next()) {
				result.put(rSet.getBigDecimal("CODFUNC"), rSet.getString("CPF"));
			}
			
			rSet.close();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
		}
		
		return result;
	}
	
	/**
	 * Checks a generation setup. Company 0 is rejected before anything is stored. The company is
	 * stored before the ambient is checked, so an invalid ambient leaves codEmp already changed.
	 * amb must not be null.
	 */
	public void setDadosGeracao(int codEmp, String amb, Timestamp ref) throws Exception{
		if(codEmp == 0){
			throw SKError.registry(TSLevel.ERROR, "PES_E00865",new Exception("Não é possível realizar geração na empresa 0. Configure novamente a geração."));
		}
		
		setEmpresa(codEmp);
		
		if(!amb.equals("P") && !amb.equals("T")){
			throw SKError.registry(TSLevel.ERROR, "PES_E00866",new Exception("Tipo de Ambiente de geração inválido. Configure novamente a geração."));
		}				
	}
	
	/**
	 * Picks the company where the panel starts: one that uses eSocial and either equals the
	 * smallest CODEMPMATRIZ or has no matrix. It reads only the first row, stores code, reference
	 * and ambient on the bean, and returns them with the optional dates.
	 */
	private JsonObject getEmpresaInicial(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT FP.CODEMP,");
		sql.appendSql("       SI.NOMEFANTASIA,");
		sql.appendSql("       FP.REFERENCIA,");
		sql.appendSql("       FP.DTINICIOESOCIAL,");
		sql.appendSql("       FP.DTCARGAINICIAL,");
		sql.appendSql("       FP.DTTERCEIRAFASE,");
		// TFPSAMB holds the ambient setting, and the CASE returns 'P' when it is null. Both scalar
		// subqueries have to return at most one row.
		sql.appendSql("       CASE WHEN (SELECT CAST(AMBIENTE AS VARCHAR(10)) FROM TFPSAMB) IS NULL THEN 'P' ELSE (SELECT CAST(AMBIENTE AS VARCHAR(10)) FROM TFPSAMB) END AS TPAMB");
		sql.appendSql("  FROM TFPEMP FP, TSIEMP SI");
		sql.appendSql(" WHERE     FP.CODEMP = SI.CODEMP");
		sql.appendSql("       AND (SI.CODEMP = (SELECT MIN (CODEMPMATRIZ) FROM TSIEMP) OR SI.CODEMPMATRIZ IS NULL)");
		sql.appendSql("       AND FP.USADOESOCIAL = 'S' AND FP.USADOESOCIAL IS NOT NULL");
		
		JsonObject emp = new JsonObject();			
		ResultSet res = sql.executeQuery();

		// Only the first row is read. REFERENCIA is turned into a string with toString, so it must
		// not be null, while the three optional dates may be null and become JSON null.
		res.next();
		
		setEmpresa(res.getInt("CODEMP"));
		setReferencia(res.getTimestamp("REFERENCIA"));

		emp.addProperty("CODEMP", res.getInt("CODEMP"));
		emp.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
		emp.addProperty("REFERENCIA", res.getTimestamp("REFERENCIA").toString());
		emp.addProperty("DTINICIOESOCIAL", res.getTimestamp("DTINICIOESOCIAL") == null ? null : res.getTimestamp("DTINICIOESOCIAL").toString());
		emp.addProperty("DTCARGAINICIAL", res.getTimestamp("DTCARGAINICIAL") == null ? null : res.getTimestamp("DTCARGAINICIAL").toString());
		emp.addProperty("DTTERCEIRAFASE", res.getTimestamp("DTTERCEIRAFASE") == null ? null : res.getTimestamp("DTTERCEIRAFASE").toString());
		
		final String ambProducao = "P";
		setTpAmb(res.getString("TPAMB"));

		// Only exactly "P" is reported as production; any other stored value is sent as "T".
		if(tpAmb.equals(ambProducao)){
			emp.addProperty("TPAMB", tpAmb);
		}else{
			emp.addProperty("TPAMB", "T");
		}		

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return emp;
	}	
	
	
	/**
	 * Loads lot counts per event type from a SQL resource, either latest sequence only or all
	 * sequences. FolhaSqlProvider wraps the query as a sub-select with the jsonInfo settings, and
	 * the provider is passed to the success object along with the rows.
	 */
	private JsonObject getLotesInfo(JdbcWrapper jdbc, BigDecimal emp, Timestamp ref, String amb, Boolean ultimaSequencia, JsonObject requestBody) throws Exception {
		NativeSql sqlEventos = null;
		ResultSet resEventos = null;
		
		try {
			JsonArray eventos = new JsonArray();
			
			StringBuilder query = new StringBuilder();
						
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			if(ultimaSequencia) {
				query.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queEventosAguardados.sql"));
			}else {
				query.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queEventosAguardadosAllSequence.sql"));
			}			
			
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();			
			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODEMP", emp);
			sqlProvider.setNamedParameter("REFERENCIA", ref);
			
			// The ambient letter is mapped to the query's numeric code: "P" gives 1, any other
			// value gives 2.
			if(amb.equals("P")) {
				sqlProvider.setNamedParameter("TPAMB", 1);
			} else {
				sqlProvider.setNamedParameter("TPAMB", 2);
			}

			sqlEventos = sqlProvider.getNativeSql(jdbc);
			resEventos = sqlEventos.executeQuery();
			
			while (resEventos.next()) {				
				
				String TIPOEVENTO = resEventos.getString("TIPOEVENTO");
				int QTDLOTES = resEventos.getInt("QTDLOTES");
				int QTDLOTESERRO = resEventos.getInt("QTDLOTESERRO");
				int QTDLOTESAVISO = resEventos.getInt("QTDLOTESAVISO");
				int QTDLOTESOK = resEventos.getInt("QTDLOTESOK");

				JsonObject detalheEvento = new JsonObject();
				
				detalheEvento.addProperty("TIPOEVENTO", TIPOEVENTO);
				detalheEvento.addProperty("QTDLOTES", QTDLOTES);
				detalheEvento.addProperty("QTDLOTESERRO", QTDLOTESERRO);
				detalheEvento.addProperty("QTDLOTESAVISO", QTDLOTESAVISO);
				detalheEvento.addProperty("QTDLOTESOK", QTDLOTESOK);
				
				// Errors are checked before warnings. For example, a type with 3 lots, 1 in error
				// and 2 with warnings, shows the failure icon. Only a type with no errors and no
				// warnings gets the OK icon.
				if (QTDLOTESERRO > 0) {
					detalheEvento.addProperty("IMAGE","/mge/assets/svg/lotefail-icon.svg");
				} else if (QTDLOTESAVISO > 0) {
					detalheEvento.addProperty("IMAGE", "/mge/assets/svg/ic_evento_pendente.svg");
				} else {
					detalheEvento.addProperty("IMAGE", "/mge/assets/svg/loteok-icon.svg");
				}

				eventos.add(detalheEvento);				
			}

			return FolhaReturnObject.createSuccessReturnObject("eventos", eventos, sqlProvider);
		} finally {
			JdbcUtils.closeResultSet(resEventos);
			NativeSql.releaseResources(sqlEventos);
		}
	}
	
	/**
	 * Opens its own JdbcWrapper session instead of using the caller's, reads TFPSCAB.STATUS and
	 * turns the code into a message. A missing row counts as 0. Codes with no branch, such as 13
	 * or anything above 14, return an empty string.
	 */
	private String getStatusEsocial(BigDecimal emp, Timestamp ref, String amb) throws Exception {
		
		JdbcWrapper jdbc = null;
		NativeSql sql = null;		
		ResultSet res = null;
		StringBuffer query = new StringBuffer();
		
		int status = 0;
		String statusMessageEsocial = "";
		
		try {						
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			query.append("SELECT STATUS FROM TFPSCAB ");
			query.append("WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND TPAMB = :TPAMB");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("CODEMP", emp);
			sql.setNamedParameter("DTREF", ref);			
			sql.setNamedParameter("TPAMB", amb);					
			
			res = sql.executeQuery();
			
			if(res.next()) {
				status = res.getInt("STATUS");
			}
			
			if(status == 0) {  
				statusMessageEsocial = "Referência não iniciada";
			} else if(status == 1) {  
				statusMessageEsocial = "Eventos pendentes para o envio";
			} else if(status == 2) { 
				statusMessageEsocial = "Eventos liberados para fila de envio ao eSocial"; 
			} else if(status == 3) { 
				statusMessageEsocial = "Eventos enviados com sucesso - Pendentes de finalização"; 
			} else if(status == 4) { 
				statusMessageEsocial = "Eventos aguardando correção";
			} else if(status == 5) { 
				statusMessageEsocial = "Eventos finalizados com sucesso - Pendentes de fechamento"; 
			} else if(status == 6) { 
				statusMessageEsocial = "Referência finalizada com alteraçoes apos o fechamento"; 
			} else if(status == 7) { 
				statusMessageEsocial = "Em processo de fechamento"; 
			} else if(status == 8) { 
				statusMessageEsocial = "Referência fechada com sucesso"; 
			} else if(status == 9) {
				statusMessageEsocial = "Em processo de reabertura"; 
			} else if(status == 10) { 
				statusMessageEsocial = "Referência reaberta com sucesso - Aguardando nova geração"; 
			} else if(status == 11) { 
				statusMessageEsocial = "Alteraçoes pendentes de geração";  
			} else if(status == 12) { 
				statusMessageEsocial = "Em processo de totalização";  
			} else if(status == 14) { 
				statusMessageEsocial = "Fechamento anual realizado";  
			}
			
			return statusMessageEsocial;
			
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			sql = null;
		}
	}
	
	private JsonObject getDetalhesLotesInfo(JdbcWrapper jdbc, BigDecimal emp, Timestamp ref, String amb, String evt, Boolean ultimaSequencia, JsonObject requestBody) throws Exception {
		NativeSql sqlEventos = null;
		ResultSet resEventos = null;

		JsonArray eventos = new JsonArray();
		JsonObject detalheEvento = new JsonObject();
		StringBuilder query = new StringBuilder();
		
		JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
		
		if(ultimaSequencia) {
			query.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queDetalhesEventosAguardados.sql"));
		}else {
			query.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queDetalhesEventosAguardadosAllSequence.sql"));
		}	
		
		try {
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().moreSizeSearch().setOracle(jdbc.isOracle()).build();			
			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODEMP", emp);
			sqlProvider.setNamedParameter("REFERENCIA", ref);
			sqlProvider.setNamedParameter("TIPOEVENTO", evt);
			
			if(amb.equals("P")) {
				sqlProvider.setNamedParameter("TPAMB", 1);
			} else {
				sqlProvider.setNamedParameter("TPAMB", 2);
			}
			
			sqlEventos = sqlProvider.getNativeSql(jdbc);
			resEventos = sqlEventos.executeQuery();
			
			while (resEventos.next()) {				
				detalheEvento.addProperty("CODEMP", resEventos.getString("CODEMP"));
				detalheEvento.addProperty("DESCREVT", StringUtils.substr(resEventos.getString("DESCREVT"),0,255));
				detalheEvento.addProperty("ACAO", resEventos.getString("ACAO"));
				detalheEvento.addProperty("SEQEVENTO", resEventos.getString("SEQEVENTO"));
				detalheEvento.addProperty("REFERENCIA", resEventos.getString("REFERENCIA"));
				detalheEvento.addProperty("TIPOEVENTO", resEventos.getString("TIPOEVENTO"));
				detalheEvento.addProperty("SITUACAO", resEventos.getString("SITUACAO"));
				detalheEvento.addProperty("NRORECIBO", resEventos.getString("NRORECIBO"));
				detalheEvento.addProperty("MSGFILA", resEventos.getString("MSGFILA"));
				detalheEvento.addProperty("XMLEVENTO", resEventos.getString("XMLEVENTO"));
				detalheEvento.addProperty("XMLRETORNO", resEventos.getString("XMLRETORNO"));
				detalheEvento.addProperty("NULOTE", resEventos.getString("NULOTE"));
				detalheEvento.addProperty("XMLENVLOTE", resEventos.getString("XMLENVLOTE"));
				detalheEvento.addProperty("XMLRETLOTE", resEventos.getString("XMLRETLOTE"));
				detalheEvento.addProperty("STATUSLOTE", resEventos.getString("STATUSLOTE"));
				detalheEvento.addProperty("MSGLOTE", resEventos.getString("MSGLOTE"));
				
				// For example, SITUACAO 'Q' takes this first branch and gets "Evento com erro!",
				// while 'T' falls to the pending branch.
				if ((resEventos.getString("SITUACAO").equals("E")) || (resEventos.getString("SITUACAO").equals("V")) || (resEventos.getString("SITUACAO").equals("Q")) || (resEventos.getString("SITUACAO").equals("R"))) {
					detalheEvento.addProperty("IMAGE","/mge/assets/svg/lotefail-icon.svg");
					detalheEvento.addProperty("DESCSTATUSLOTE", "Evento com erro!");			
				} else if ((resEventos.getString("SITUACAO").equals("P"))  || (resEventos.getString("SITUACAO").equals("T")) || (resEventos.getString("SITUACAO").equals("I"))) {
					detalheEvento.addProperty("IMAGE", "/mge/assets/svg/ic_evento_pendente.svg");
					detalheEvento.addProperty("DESCSTATUSLOTE", "Evento em Processamento/Aguardando Correção!");		
				} else if (resEventos.getString("SITUACAO").equals("F")) {
					detalheEvento.addProperty("IMAGE", "/mge/assets/svg/loteok-icon.svg");
					detalheEvento.addProperty("DESCSTATUSLOTE", "Evento enviado com sucesso!");					
				}
				
				eventos.add(detalheEvento);
				// Each row needs a new object, because the previous one is already in the array
				// and adding to it again would change that entry.
				detalheEvento = new JsonObject();
			}

			return FolhaReturnObject.createSuccessReturnObject("detalhesEvento", eventos, sqlProvider);
		} finally {
			JdbcUtils.closeResultSet(resEventos);
			NativeSql.releaseResources(sqlEventos);
			sqlEventos = null;
		}
	}		
	
	/**
	 * Turns the helper's audit events into {TIPOEVENTO, QTD} objects and adds the last update
	 * time. The result is wrapped with the helper's SQL provider, which is read after both queries
	 * have run.
	 */
	private JsonObject getAuditoriaEsocialInfo(BigDecimal emp, Timestamp ref, JsonObject jsonInfo) throws Exception {
		AuditoriaESocialHelper helper = new AuditoriaESocialHelper();
		
		JsonObject result = new JsonObject();
		JsonArray eventosJson = new JsonArray();
		
		List<EventoAuditora> eventos = helper.getEventosAuditoria(emp, ref, jsonInfo);
		for( EventoAuditora evt : eventos ) {
			JsonObject evtJson = new JsonObject();
			JsonUtils.addProperty(evtJson, "TIPOEVENTO", evt.getEvento());
			JsonUtils.addProperty(evtJson, "QTD", evt.getQuantidade());
			eventosJson.add(evtJson);
		}
		
		result.add("eventos", eventosJson);
		JsonUtils.addProperty(result, "ultimaAtualizacao", helper.getUltimaAtualizacao(emp, ref));
		
		return FolhaReturnObject.createSuccessReturnObject("auditoria", result, helper.getSqlprovider());
	}	
		
	/**
	 * Returns the helper's detail rows unchanged under "detalhesEvento", together with the
	 * helper's SQL provider.
	 */
	private JsonObject getDetalhesAuditoriaEsocialInfo(BigDecimal emp, Timestamp ref, String evt, JsonObject jsonInfo) throws Exception{
		AuditoriaESocialHelper helper = new AuditoriaESocialHelper();
		JsonArray detalhesAuditoria = helper.getDetalhesAuditoria(emp, ref, evt, jsonInfo);
		return FolhaReturnObject.createSuccessReturnObject("detalhesEvento", detalhesAuditoria, helper.getSqlprovider());
	}
		
	/**
	 * Lists the events of one lot from EVTFILA, leaving out situations X, C and A and rows without
	 * a description. For employee-related types it works out CPF, CODEMP and CODFUNC from CHAVE.
	 * ERRO becomes true when any row has situation E.
	 */
	private JsonObject getEventosInfo(JdbcWrapper jdbc, BigDecimal nuLote) throws Exception {
		ResultSet rs = null;
		NativeSql sql = null;
		JsonObject result = new JsonObject();
		JsonArray eventos = new JsonArray();
		
		StringBuilder query = new StringBuilder();
		boolean comErro = false;
		
		String CHAVE = null;
		String CPF = null;
		BigDecimal CODFUNC = null;
		BigDecimal CODEMP = null;
		String TIPOEVENTO = null;
		
		query.append("SELECT EVT.TIPOEVENTO,");
		query.append("       EVT.CHAVE,");
		query.append("       EVT.INDRETIF,");
		query.append("       EVT.ACAO,");
		query.append("       EVT.DESCREVT,");
		// Validity dates are selected only for event types in group 1. Other types get NULL and so
		// keep a plain description below.
		query.append("       CASE WHEN EVT.TIPOEVENTO IN (SELECT TIPOEVENTO FROM TFPEVT WHERE GRUPOESOCIAL = 1) THEN EVT.INIVALID ELSE NULL END AS INIVALID ,");
		query.append("       CASE WHEN EVT.TIPOEVENTO IN (SELECT TIPOEVENTO FROM TFPEVT WHERE GRUPOESOCIAL = 1) THEN EVT.FIMVALID ELSE NULL END AS FIMVALID ,");
		query.append("       EVT.XMLEVENTO,");
		query.append("       EVT.XMLRETORNO,");
		query.append("       EVT.MSG,");
		query.append("       EVT.NRORECIBO,");
		query.append("       EVT.SITUACAO");
		query.append("  FROM EVTFILA EVT");
		query.append(" WHERE NULOTE = :NULOTE");
		query.append("   AND SITUACAO NOT IN ('X','C','A')");
		query.append("   AND DESCREVT IS NOT NULL");
				
		// Event types whose CHAVE identifies an employee. Only these get CPF, CODEMP and CODFUNC.
		List<String> eventosFuncionario = Arrays.asList("S-1200", "S-1202", "S-1210",
				"S-2190", "S-2200", "S-2210", "S-2220", "S-2205", "S-2206", "S-2230", "S-2231", "S-2240", "S-2298", "S-2299", "S-2300", "S-2306", "S-2399");		
		
		try {
			
			Map <BigDecimal, Map<BigDecimal, String>> cpfsPorEmpresa = new HashMap<>();
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query.toString());
			sql.setNamedParameter("NULOTE", nuLote);

			rs = sql.executeQuery();
			
			while (rs.next()) {
				JsonObject evt = new JsonObject();
				TIPOEVENTO = rs.getString("TIPOEVENTO");
				
				// CHAVE is split on ':'. A key containing "RP" is looked up through
				// EsocialHelper's RGPR data and has no CODFUNC. Otherwise the first two parts are
				// company and employee. For example, "5:123" gives CODEMP 5, CODFUNC 123 and the
				// CPF from the cached map for company 5.
				if (eventosFuncionario.contains(TIPOEVENTO)) {
					CHAVE = rs.getString("CHAVE");
					String[] codigos = CHAVE.split(":");
			
					if (codigos != null) {
						if(CHAVE.contains("RP")){
							CPF = (String)EsocialHelper.getDataFromRGPR("CPF",CHAVE);
							CODEMP = (BigDecimal)EsocialHelper.getDataFromRGPR("CODEMP",CHAVE);
							CODFUNC = null;		
						}else if (codigos.length > 1) {
							CODEMP = new BigDecimal(codigos[0]);
							CODFUNC = new BigDecimal(codigos[1]);
							
							// CPFs are loaded once per company and reused for every later row of
							// the same lot.
							Map<BigDecimal, String> cpfs = cpfsPorEmpresa.get(CODEMP);
							
							if (cpfs == null) {
								cpfs = loadCPF(jdbc, CODEMP);
								cpfsPorEmpresa.put(CODEMP, cpfs);
							}
							
							CPF = cpfs.get(CODFUNC);
						}
						
						//Adiciona os campos de CPF, CODEMP e CODFUNC
						evt.addProperty("CPF", CPF);
						evt.addProperty("CODEMP", CODEMP);
						evt.addProperty("CODFUNC", CODFUNC);
					}					
				}
				
				// INDRETIF 2 replaces the stored action with "R".
				if (rs.getInt("INDRETIF") == 2) {
					evt.addProperty("ACAO", "R");
				} else {
					evt.addProperty("ACAO", rs.getString("ACAO"));
				}

				String descricaoEvento = "";
				
				if (rs.getTimestamp("INIVALID") != null) {
					// The description gets the start validity and the end validity appended, and
					// the end shows "Não informado" when FIMVALID is null. The combined text is
					// then cut to 255 characters.
					descricaoEvento = rs.getString("DESCREVT") + " || Inicio da Validade: " + TimeUtils.formataDDMMYY(rs.getTimestamp("INIVALID")) + " || Fim da Validade: " + (rs.getTimestamp("FIMVALID") != null ? TimeUtils.formataDDMMYY(rs.getTimestamp("FIMVALID")) : "Não informado");
				} else {
					descricaoEvento = rs.getString("DESCREVT");
				}
				
				evt.addProperty("DSCREVENTO",  StringUtils.substr(descricaoEvento,0,255));
				evt.addProperty("TIPOEVENTO", TIPOEVENTO);
				evt.addProperty("INIVALID", TimeUtils.formataDDMMYY(rs.getTimestamp("INIVALID")));
				evt.addProperty("FIMVALID", TimeUtils.formataDDMMYY(rs.getTimestamp("FIMVALID")));
				evt.addProperty("STATUS", rs.getString("SITUACAO"));
				evt.addProperty("MSG", trataNull(rs.getString("MSG")));
				evt.addProperty("NRORECIBO", trataRecibo(rs.getString("NRORECIBO")));

				// Only situation E sets the lot's ERRO flag.
				if (rs.getString("SITUACAO").equals("E")) {
					comErro = true;
				}
				
				eventos.add(evt);
			}

			result.add("EVENTOS", eventos);
			result.addProperty("ERRO", comErro);
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * When no EVTFILA row matches, all three values stay null and getXmlFormatado returns its
	 * not-found messages.
	 */
	private JsonObject loadXmlFromEvtFila(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dhInc, BigDecimal seqEvento) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT XMLEVENTO, MSG, XMLRETORNO");
			sql.appendSql("  FROM EVTFILA ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND DHINC = :DHINC AND SEQEVENTO = :SEQEVENTO ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DHINC", dhInc);
			sql.setNamedParameter("SEQEVENTO", seqEvento);
			
			res = sql.executeQuery();
			
			String xml = null;
			String msg = null;
			String xmlRet = null;
			
			if (res.next()) {
				xml = res.getString("XMLEVENTO");
				msg = res.getString("MSG");
				xmlRet = res.getString("XMLRETORNO");
			}
			
			return getXmlFormatado(xml, msg, xmlRet);
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);		
		}
	}
	
	/**
	 * Each field falls back on its own. A null, empty or literal "NULL" value gets a fixed
	 * message, and XML that fails to parse is returned unformatted. MSG is passed through whenever
	 * it has content.
	 */
	private JsonObject getXmlFormatado(String xml, String msg, String xmlRet) throws Exception {
		JsonObject retorno = new JsonObject();
		
		if ((xml!=null && !xml.isEmpty()) && !xml.equals("NULL") ) {
			try {
				retorno.addProperty("XMLFORMATADO", formataXML(xml));
			} catch (Exception e) {
				retorno.addProperty("XMLFORMATADO", xml);
			}
		} else {
			retorno.addProperty("XMLFORMATADO","Não foi encontrado XML para o evento especificado.");
		}
		
		if ((xmlRet!=null && !xmlRet.isEmpty()) && !xmlRet.equals("NULL") ) {
			try {
				retorno.addProperty("XMLRETFORMATADO", formataXML(xmlRet));
			} catch (Exception e) {
				retorno.addProperty("XMLRETFORMATADO", xmlRet);
			}
		} else {
			retorno.addProperty("XMLRETFORMATADO","Não foi encontrado XML de retorno para o evento especificado.");
		}
		
		if ((msg!=null && !msg.isEmpty()) && !msg.equals("NULL") ) {
			retorno.addProperty("MSG", msg);
		} else {
			retorno.addProperty("MSG", "Não há mensagem retornada para o evento.");
		}
		
		return retorno;
	}
	
	/**
	 * Lists the distinct event types monitored in TFPMON whose flag for the chosen ambient is 'L'.
	 * In simplified mode it adds a condition on MON.NOMEEVENTO built from
	 * EVENTOS_EXCLUIDOS_NO_SIMPLIFICADO.
	 */
	private JsonArray getEventosGeracao(JdbcWrapper jdbc, Timestamp dtRef, BigDecimal tpAmb, BigDecimal codEmp) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT DISTINCT EVT.TIPOEVENTO, EVT.DESCRTIPOEVENTO ");
		sql.appendSql("  FROM TFPEVT EVT INNER JOIN TFPMON MON ON EVT.TIPOEVENTO = MON.NOMEEVENTO ");
		sql.appendSql("WHERE CASE WHEN :TPAMB = 1 THEN AMBPRODUCAO ELSE AMBTESTE END = 'L' ");
		
		if(EsocialHelper.isUsaSimplificado()){
			sql.appendSql(" AND ").appendSql(SQLUtils.buildINClauseByValues("MON.NOMEEVENTO", EsocialHelper.EVENTOS_EXCLUIDOS_NO_SIMPLIFICADO, 1000, true, true));
		}
		
		sql.appendSql("ORDER BY EVT.TIPOEVENTO");
		sql.setNamedParameter("TPAMB", tpAmb);
		
		JsonArray eventosGeracao = new JsonArray();			
		ResultSet res = sql.executeQuery();

		String descr = null;

		while (res.next()) {
			// For example, TIPOEVENTO "S-1010" is sent as value "S-1010 - " followed by its
			// description, with data "S-1010".
			descr = res.getString("TIPOEVENTO") + " - " + res.getString("DESCRTIPOEVENTO");
			JsonObject evt = new JsonObject();

			evt.addProperty("value", descr);
			evt.addProperty("data", res.getString("TIPOEVENTO"));

			eventosGeracao.add(evt);

			evt = null;
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return eventosGeracao;
	}
	
	/**
	 * Reads every TFPPARAMESOCIAL row in an active state and turns status letters into codes: P or
	 * W gives 1, R gives 2, A gives 3, X gives 4. value is the requested company's code, or "0"
	 * when codEmp is null or has no row.
	 */
	private JsonObject getGeracao(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
		NativeSql sql = null;
		NativeSql consultaSql = null;

		ResultSet rs = null;
		ResultSet resCon = null;

		JsonObject gera;

		try {
			sql = new NativeSql(jdbc);
			consultaSql = new NativeSql(jdbc);

			consultaSql.appendSql("SELECT CODEMP, REFERENCIA, TIPAMB, STATUS ");
			consultaSql.appendSql("  FROM TFPPARAMESOCIAL ");
			consultaSql.appendSql(" WHERE STATUS IN ('P', 'W', 'R', 'A', 'X')");

			gera = new JsonObject();
			resCon = consultaSql.executeQuery();
			JsonObject elemEmp = null;
			JsonArray gerEmpsArray = new JsonArray();
			String resultGeral = "0";
			boolean podeCancelar = false;
			while (resCon.next()) {
				int emp = resCon.getInt("CODEMP");
				elemEmp = new JsonObject();
				elemEmp.addProperty("emp","Empresa: "+ resCon.getInt("CODEMP")+" Referência: "+TimeUtils.formataDDMMYYYY(resCon.getTimestamp("REFERENCIA")));
				String result = "0";
				String status = resCon.getString("STATUS");
				// The comma-separated lookup matches single-letter statuses P and W.
				if (",P,W,".indexOf(status) > -1) {
					result = "1";
				} else if ("R".equalsIgnoreCase(status)) {
					result = "2";
				} else if ("A".equalsIgnoreCase(status)) {
					result = "3";
				} else if ("X".equalsIgnoreCase(status)) {
					result = "4";
				}
				elemEmp.addProperty("status", result);
				// A company can cancel only for codes 1 and 2. For example, status R gives "2",
				// which is in ",1,2,", so cancelling is allowed; A gives "3", so it is not. The
				// top-level podeCancelar is true if any company can cancel.
				boolean podeCancelarEmp = ",1,2,".indexOf(result) > -1;
				elemEmp.addProperty("podeCancelar", podeCancelarEmp);
				elemEmp.addProperty("codEmp", emp);
				
				if (codEmp != null && emp == codEmp.intValue()) {
					resultGeral = result;
				}
				
				podeCancelar |= podeCancelarEmp;
				gerEmpsArray.add(elemEmp);
			}
			
			gera.addProperty("value", resultGeral);
			gera.addProperty("podeCancelar", podeCancelar);
			gera.add("empsGerando", gerEmpsArray);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcUtils.closeResultSet(resCon);
			NativeSql.releaseResources(consultaSql);
			NativeSql.releaseResources(sql);
		}

		return gera;
	}

	/**
	 * TPAMB 1 becomes "P" and any other non-null value "T". When TPAMB is null no ambient is set
	 * before solicitarCancelamento.
	 */
	public void cancelarGeraraoEventos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal tpAmb) throws Exception {
		GeracaoCompartilhada gc = new GeracaoCompartilhada();
		gc.setCodEmp(codEmp);
		String ambiente = null;
		
		if (tpAmb != null) {
			if (BigDecimal.ONE.compareTo(tpAmb) == 0) {
				ambiente = "P";
			} else {
				ambiente = "T";
			}
			
			gc.setTpAmb(ambiente);
		}
		
		gc.setJdbc(jdbc);
		gc.solicitarCancelamento();
	}
	
	/**
	 * Sets company, reference, ambient letter, latest TFPS1000 sequence and the optional single
	 * event on GeracaoCompartilhada, then starts generation. tpAmb must not be null because of
	 * compareTo. For example, 1 gives "P" and 2 gives "T".
	 */
	public void gerarEventos(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, BigDecimal tpAmb, String evt) throws Exception {
		String ambiente = null;
		GeracaoCompartilhada gc = new GeracaoCompartilhada();
		gc.setCodEmp(codEmp);
		gc.setReferencia(dtRef);
		
		if(BigDecimal.ONE.compareTo(tpAmb)==0) {
			ambiente = "P";
		}else {
			ambiente = "T";
		}
		
		gc.setSequencia(getSequenciaGer(jdbc, codEmp, dtRef, ambiente));
		gc.setTpAmb(ambiente);
		gc.setJdbc(jdbc);
		gc.setEvt(evt);
		gc.iniciaGeracao();
	}
	
	/**
	 * Reports and then deletes every TFPPARAMESOCIAL row in state F, E or C, so each finished
	 * generation is reported once. valor starts at 2. It becomes 3 for status C, or for an E whose
	 * message contains "GERACAO CANCELADA!" after upper-casing and accent removal. Other errors
	 * keep 2 and carry their message.
	 */
	private JsonElement getFinalGera(JdbcWrapper jdbc) throws Exception {
		JsonArray result = new JsonArray();
		NativeSql sql = null;
		NativeSql deleteSql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			deleteSql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODEMP, STATUS, MENSAGEM FROM TFPPARAMESOCIAL WHERE STATUS IN ('F','E','C')");

			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject itemGeracao = new JsonObject();
				itemGeracao.addProperty("codEmp", rs.getInt("CODEMP"));
				itemGeracao.addProperty("valor", 2);
				if("E".equalsIgnoreCase(rs.getString("STATUS"))) {
					String msg = StringUtils.getNullAsEmpty(rs.getString("MENSAGEM"));

					// For example, a stored message "Geração cancelada!" becomes "GERACAO
					// CANCELADA!" and counts as a cancellation, so no error message is shown.
					if(StringUtils.replaceAccentuatedChars(msg.toUpperCase()).contains("GERACAO CANCELADA!")) {
						itemGeracao.addProperty("valor", 3);
						itemGeracao.addProperty("errMessage", "null");
					} else {
						itemGeracao.addProperty("errMessage", rs.getString("MENSAGEM"));
					}
				} else if ("C".equalsIgnoreCase(rs.getString("STATUS"))) {
					itemGeracao.addProperty("valor", 3);
					itemGeracao.addProperty("errMessage", "null");
				} else {
					itemGeracao.addProperty("errMessage", "null");
				}
				result.add(itemGeracao);
			}

			// The rows are deleted in the same session only after all of them have been read into
			// the result.
			deleteSql.appendSql("DELETE FROM TFPPARAMESOCIAL WHERE STATUS IN ('F','E','C')");
			deleteSql.executeUpdate();

		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(deleteSql);
		}

		return result;
	}
	
	/**
	 * Returns MAX(EVENTO) from EVTESOCIAL. The text "parado" comes back when the table is empty or
	 * the maximum is null or empty.
	 */
	private JsonObject getEstadoAtualSan(JdbcWrapper jdbc) throws Exception {
		JsonObject result = new JsonObject();
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT CASE WHEN MAX(EVENTO) IS NULL OR MAX(EVENTO) = '' THEN 'parado' ELSE MAX(EVENTO) END FROM EVTESOCIAL");

		ResultSet rs = sql.executeQuery();

		if (rs.next()) {
			result.addProperty("EVENTO", rs.getString(1));
		} else {
			result.addProperty("EVENTO", "parado");
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (rs != null) {
			rs.close();
			rs = null;
		}

		return result;
	}
	
	/**
	 * Lists EVTFILA events in situation P for the company, reference and numeric ambient. ACAO is
	 * replaced by "2" whenever INDRETIF is not "1".
	 */
	private JsonArray getPendentes(JdbcWrapper jdbc, BigDecimal emp, Timestamp ref, BigDecimal tpAmb) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT DESCREVT AS DSC,");
		sql.appendSql("       TIPOEVENTO AS TPEVT,");
		sql.appendSql("       SITUACAO AS STATUS,");
		sql.appendSql("       SEQUENCIA,");
		sql.appendSql("       CASE WHEN INDRETIF = '1' THEN ACAO ELSE '2' END AS ACAO,");
		sql.appendSql("       DHINC");
		sql.appendSql("  FROM EVTFILA");
		sql.appendSql(" WHERE     SITUACAO = 'P'");
		sql.appendSql("       AND CODEMP = :CODEMP");
		sql.appendSql("       AND REFERENCIA = :DTREF");
		sql.appendSql("       AND TPAMB = :TPAMB");

		sql.setNamedParameter("CODEMP", emp);
		sql.setNamedParameter("DTREF", ref);
		sql.setNamedParameter("TPAMB", tpAmb);

		JsonArray evts = new JsonArray();			
		ResultSet res = sql.executeQuery();

		while (res.next()) {
			JsonObject evt = new JsonObject();

			evt.addProperty("SEQ", res.getString("SEQUENCIA"));
			evt.addProperty("TPEVT", res.getString("TPEVT"));

			//DHINC nulo: usa espaço em branco
			try{
				evt.addProperty("DHINC", res.getTimestamp("DHINC").toString());
			} catch (Exception e){
				evt.addProperty("DHINC", " ");
			}

			evt.addProperty("DSC", res.getString("DSC"));
			evt.addProperty("ACAO", res.getString("ACAO"));
			evt.addProperty("STATUS", res.getString("STATUS"));

			evts.add(evt);

			evt = null;
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return evts;
	}
	
	/**
	 * tpAlter 1 sets STATUS F and the receipt on the key's rows that are pending (P) or belong to
	 * its highest non-pending sequence. tpAlter 2 writes the receipt to NRORECIBO_ANT on pending
	 * rows only. The table needs CODEMP, DTREF, TPAMB, CHAVE, STATUS and NRORECIBO columns.
	 */
	private void alterarEvento(JdbcWrapper jdbc, BigDecimal insCodemp, Timestamp insRef, String insTpamb, String evtKey, String tabela, String recibo, int tpAlter) throws Exception {
		NativeSql sql = null;
		
		// o nome da tabela é concatenado ao SQL: aceita apenas identificadores simples
		if (tabela == null || !tabela.matches("[A-Za-z0-9_]+")) {
			throw new Exception("Tabela inválida: " + tabela);
		}
		
		try {
			sql = new NativeSql(jdbc);

			if (tpAlter == 1) {
				sql.appendSql("UPDATE ");
				sql.appendSql(tabela);
				sql.appendSql("   SET STATUS = 'F', NRORECIBO = :NRORECIBO");
				sql.appendSql(" WHERE     CODEMP = :CODEMP");
				sql.appendSql("       AND DTREF = :DTREF");
				sql.appendSql("       AND TPAMB = :TPAMB");
				sql.appendSql("       AND CHAVE = :CHAVE");
				// For example, if a key has sequence 1 in F and sequence 2 in P, the highest non-P
				// sequence is 1, so both row 1 and the pending row 2 are updated.
				sql.appendSql("       AND (   SEQUENCIA =");
				sql.appendSql("                  (SELECT MAX (SEQUENCIA)");
				sql.appendSql("                     FROM ");
				sql.appendSql(tabela);
				sql.appendSql("                    WHERE     CODEMP = :CODEMP");
				sql.appendSql("                          AND DTREF = :DTREF");
				sql.appendSql("                          AND TPAMB = :TPAMB");
				sql.appendSql("                          AND CHAVE = :CHAVE");
				sql.appendSql("                          AND STATUS <> 'P')");
				sql.appendSql("            OR STATUS = 'P')");
				sql.setNamedParameter("CODEMP", insCodemp);
				sql.setNamedParameter("DTREF", insRef);
				sql.setNamedParameter("TPAMB", insTpamb);
				sql.setNamedParameter("CHAVE", evtKey);
				sql.setNamedParameter("NRORECIBO", recibo);

				sql.executeUpdate();
			} else if (tpAlter == 2) {
				sql.appendSql("UPDATE ");
				sql.appendSql(tabela);
				sql.appendSql("   SET NRORECIBO_ANT = :NRORECIBO");
				sql.appendSql(" WHERE     CODEMP = :CODEMP");
				sql.appendSql("       AND DTREF = :DTREF");
				sql.appendSql("       AND TPAMB = :TPAMB");
				sql.appendSql("       AND CHAVE = :CHAVE");
				sql.appendSql("       AND STATUS = 'P'");
				sql.setNamedParameter("CODEMP", insCodemp);
				sql.setNamedParameter("DTREF", insRef);
				sql.setNamedParameter("TPAMB", insTpamb);
				sql.setNamedParameter("CHAVE", evtKey);
				sql.setNamedParameter("NRORECIBO", recibo);

				sql.executeUpdate();
			}

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}
	
	/**
	 * Método responsável pela parte final de finalização do afastamento, setar o recibo e status dos eventos do S-2230 passados.
	 * @param jdbc Instância do JdbcWrapper.
	 * @param codEmp Código da empresa.
	 * @param dtRef Data de referência.
	 * @param eventData JsonObject contendo os dados dos eventos que devem ser finalizados.
	 * @param reciboNew Novo número de recibo.
	 * @param dtFim Data final de afastamento, comparada com DTTERMAFAST.
	 * @throws Exception
	 */
	private void finalizarAfastamento(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, JsonObject eventData, String reciboNew, Timestamp dtFim) throws Exception {
		NativeSql sql = null;
		NativeSql logSql = null;
		
		// The sequence is looked up in the production ambient, the same as in the endpoint's
		// check, so the UPDATE and the log row use the same sequence.
		int sequenciaAtual = getSequenciaGer(jdbc, codEmp, dtRef, "P");				
		JsonArray registrosAfast = eventData.get("data").getAsJsonArray();
		JsonArray bypassHistory = new JsonArray();
		
		JsonObject regAtualAfast = null;
		JsonObject actualBypassInfo = null;
				
		try {
			sql = new NativeSql(jdbc);
			// One prepared UPDATE is reused for every CHAVE; only the CHAVE parameter changes
			// between runs.
			sql.setReuseStatements(true);
			sql.appendSql("UPDATE TFPS2230");
			sql.appendSql("   SET STATUS = 'F', NRORECIBO = :NRORECIBO");
			sql.appendSql(" WHERE     STATUS = 'P'");
			sql.appendSql("       AND TPAMB = 'P'");
			sql.appendSql("       AND CODEMP = :CODEMP");
			sql.appendSql("       AND DTREF = :DTREF");
			sql.appendSql("       AND SEQUENCIA = :SEQUENCIA");			
			// Only rows whose leave end date is on or before dtFim are finalized. Rows with a
			// later or null DTTERMAFAST stay pending and raise no error.
			sql.appendSql("       AND DTTERMAFAST <= :DTTERMAFAST");
			sql.appendSql("       AND CHAVE = :CHAVE");
			
			sql.setNamedParameter("NRORECIBO", reciboNew);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTREF", dtRef);
			sql.setNamedParameter("SEQUENCIA", sequenciaAtual);
			sql.setNamedParameter("DTTERMAFAST", dtFim);
			
			for(int i = 0; i < registrosAfast.size(); i++) {
				regAtualAfast = registrosAfast.get(i).getAsJsonObject();
				sql.setNamedParameter("CHAVE", regAtualAfast.get("CHAVE").getAsString());

				// A failed key is added to bypassHistory with its exception message, and the loop
				// goes on. An update that matches no rows is not recorded.
				try {
					sql.executeUpdate();
				} catch (Exception e) {
					actualBypassInfo = new JsonObject();
					actualBypassInfo.addProperty("CHAVE", regAtualAfast.get("CHAVE").getAsString());
					actualBypassInfo.addProperty("EXCEPTIONMSG", e.getMessage());
					bypassHistory.add(actualBypassInfo);
				}
			}
			
			// One log row per call stores all requested events and the bypass list as JSON text,
			// plus the receipt, end date and current user. The endpoint's already-finalized check
			// looks for this row.
			logSql = new NativeSql(jdbc);
			logSql.appendSql("INSERT INTO TFPSLOGFNL (CODEMP,");
			logSql.appendSql("                        DTREF,");
			logSql.appendSql("                        SEQUENCIA,");
			logSql.appendSql("                        EVENTOS,");
			logSql.appendSql("                        RECIBO,");
			logSql.appendSql("                        DTFIM,");
			logSql.appendSql("                        EVTBYPASS,");
			logSql.appendSql("                        CODUSU)");
			logSql.appendSql("     VALUES (:CODEMP,");
			logSql.appendSql("             :DTREF,");
			logSql.appendSql("             :SEQUENCIA,");
			logSql.appendSql("             :EVENTOS,");
			logSql.appendSql("             :RECIBO,");
			logSql.appendSql("             :DTFIM,");
			logSql.appendSql("             :EVTBYPASS,");
			logSql.appendSql("             :CODUSU)");
	
			logSql.setNamedParameter("CODEMP", codEmp);
			logSql.setNamedParameter("DTREF", dtRef);
			logSql.setNamedParameter("SEQUENCIA", sequenciaAtual);
			logSql.setNamedParameter("EVENTOS", registrosAfast.toString());
			logSql.setNamedParameter("RECIBO", reciboNew);
			logSql.setNamedParameter("DTFIM", dtFim);
			logSql.setNamedParameter("EVTBYPASS", bypassHistory.toString());
			logSql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			logSql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (registrosAfast != null) {
				registrosAfast = null;
			}
			
			if (bypassHistory != null) {
				bypassHistory = null;
			}
			
			if (regAtualAfast != null) {
				regAtualAfast = null;
			}
			
			if (actualBypassInfo != null) {
				actualBypassInfo = null;
			}
			
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(logSql);
			sql = null;
			logSql = null;
		}
	}
	
	/**
	 * Marks pending EVTFILA events that have no lot yet and are not already flagged as cancelled
	 * (SITUACAO X, CANCELAMENTO S). TPAMB accepts P, T, 1 or 2; anything else, including null,
	 * throws before the update runs.
	 */
	private void cancelarEnviosFila(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb) throws Exception {
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("UPDATE EVTFILA");
			sql.appendSql("   SET SITUACAO = 'X', CANCELAMENTO = 'S'");
			sql.appendSql(" WHERE     (CANCELAMENTO <> 'S' OR CANCELAMENTO IS NULL)");
			sql.appendSql("       AND SITUACAO = 'P'");
			sql.appendSql("       AND NULOTE IS NULL");
			sql.appendSql("       AND CODEMP = :CODEMP");
			sql.appendSql("       AND TPAMB = :TPAMB");
			sql.appendSql("       AND REFERENCIA = :DTREF");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTREF", dtRef);
			
			if (tpAmb != null && "P".equals(tpAmb)) {
				sql.setNamedParameter("TPAMB", 1);
			} else if (tpAmb != null && "T".equals(tpAmb)) {
				sql.setNamedParameter("TPAMB", 2);
			} else if (tpAmb != null && ("1".equals(tpAmb) || "2".equals(tpAmb))) {
				// For example, "2" is bound as Integer 2, the same value that "T" produces.
				sql.setNamedParameter("TPAMB", Integer.valueOf(tpAmb));
			} else {
				throw SKError.registry(TSLevel.ERROR, "PES_E00867",new Exception("Ambiente informado invalido. Tente novamente"));
			}
			
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}
	
	//TELAS DA CENTRALE 
	
	
	public JsonArray getEventosGerados(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb) throws Exception{	
		
		// Loads the events in state P for the latest sequence through EventosGeradosEsocial. tpAmb
		// has to be the letter form, which both the sequence query and the loader receive.
		EventosGeradosEsocial eg = new EventosGeradosEsocial();
		int seq = getSequenciaGer(jdbc, codEmp, dtRef, tpAmb);		

		eg.setCodEmp(codEmp);
		eg.setTpAmb(tpAmb);
		eg.setReferencia(dtRef);
		eg.setSequencia(seq);
		
		JsonArray eventosGeracao = eg.eventLoader(jdbc, "P");
		
		return eventosGeracao;		
	}
	
	public JsonArray getEventosFinalizados(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb) throws Exception{
		
		// Same setup as getEventosGerados, but loads state F through eventLoaderFuncionario.
		EventosGeradosEsocial eg = new EventosGeradosEsocial();
		int seq = getSequenciaGer(jdbc, codEmp, dtRef, tpAmb);		

		eg.setCodEmp(codEmp);
		eg.setTpAmb(tpAmb);
		eg.setReferencia(dtRef);
		eg.setSequencia(seq);
		
		JsonArray eventosFinalizados = eg.eventLoaderFuncionario(jdbc, "F");
		
		return eventosFinalizados;	
	}	
	
	/**
	 * Two-argument form: when no generation exists it returns 1 rather than 0.
	 */
	private int getSequenciaGer(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb) throws Exception {
		return getSequenciaGer(jdbc, codEmp, dtRef, tpAmb, false);
	}
	
	/**
	 * Reads the highest SEQUENCIA in TFPS1000 for company, reference and ambient letter. The query
	 * turns "no rows" into -1, which becomes 0 when sequenciaOrZero is true and 1 otherwise. For
	 * example, sequences 1 and 3 give 3, and no rows give 1 (or 0).
	 */
	private int getSequenciaGer(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb, boolean sequenciaOrZero) throws Exception{

		NativeSql sql = new NativeSql(jdbc);
		int retorno = 1;

		sql.appendSql("SELECT CASE WHEN MAX (SEQUENCIA) IS NULL THEN -1 ELSE MAX (SEQUENCIA) END");
		sql.appendSql("          AS SEQ");
		sql.appendSql("  FROM TFPS1000");
		sql.appendSql(" WHERE CODEMP = :CODEMP AND DTREF = :DTREF AND TPAMB = :TPAMB");

		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("DTREF", dtRef);
		sql.setNamedParameter("TPAMB", tpAmb);

		ResultSet res = sql.executeQuery();
		res.next();

		retorno = res.getInt(1);

		if(retorno == -1){
			if (sequenciaOrZero) {
				return 0;
			}
			
			return 1;
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}
		
		return retorno;
	}
	
	/**
	 * Overload without a user code; it passes null as codUsu.
	 */
	public void liberaDadosEsocial(JsonArray evts, JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb, Timestamp dhinc) throws Exception{		
		liberaDadosEsocial(evts, jdbc, codEmp, dtRef, tpAmb, dhinc, null);
	}
	
	/**
	 * LiberaDados gets the DHINC, company, reference, latest sequence and ambient before
	 * liberaDados processes the EVTS array with the given user code.
	 */
	public void liberaDadosEsocial(JsonArray evts, JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb, Timestamp dhinc, BigDecimal codUsu) throws Exception{		
		LiberaDados ld = new LiberaDados();
		ld.setDhinc(dhinc);
		ld.setCodEmp(codEmp);
		ld.setJdbc(jdbc);
		ld.setReferencia(dtRef);
		ld.setSequencia(getSequenciaGer(jdbc, codEmp, dtRef, tpAmb));
		ld.setTpAmb(tpAmb);
		ld.liberaDados(evts, codUsu);		
	}
	
	/**
	 * Runs the CentraleSocial_queFuncRecibos.sql resource through FolhaSqlProvider with jsonInfo.
	 * The parameters are set on the NativeSql the provider returns, and each row becomes an
	 * employee object with company, name, situation, CPF and email.
	 */
	private JsonArray getFuncRecibos(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp, Timestamp dtRef, String tpAmb) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray res = null;
		JsonObject fun = null;
	
		FolhaSqlProvider sqlProvider = null;
		
		try {	
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();  
			res = new JsonArray();
			
			
			sqlProvider.setSqlStatement(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/CentraleSocial_queFuncRecibos.sql"));
			sql = sqlProvider.getNativeSql(jdbc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTREF", dtRef);
			sql.setNamedParameter("TPAMB", tpAmb);
			
			rs = sql.executeQuery();

			while (rs.next()) {
				fun = new JsonObject();

				fun.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				fun.addProperty("CODFUNC", rs.getBigDecimal("CODFUNC"));
				fun.addProperty("NOMEFUNC", rs.getString("NOMEFUNC"));
				fun.addProperty("SITUACAO", rs.getBigDecimal("SITUACAO"));				
				fun.addProperty("NOMEFANTASIA", rs.getString("NOMEFANTASIA"));
				fun.addProperty("CPF", rs.getString("CPF"));
				fun.addProperty("EMAIL", rs.getString("EMAIL"));

				res.add(fun);
			}
			
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}

		return res;
	}
	
	
	
	/**
	 * First reads the employee's CPF from TFPFUN, then lists that CPF's events from the receipts
	 * SQL resource, so matching is by CPF and not by CODFUNC. Each row gets a readable action and
	 * its formatted XML through getXmlFormatado.
	 */
	private JsonArray getDadosFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String tpAmb, Timestamp dtRef) throws Exception {
		NativeSql sql = null;
		StringBuilder sbSql = new StringBuilder();
		ResultSet rs = null;
		JsonArray res = null;
		JsonObject fun = null;
		
		try {
			String cpfTrab = null;
			
			cpfTrab = (String) getInfoFuncionario(jdbc, codEmp, codFunc, "CPF");
			sql = new NativeSql(jdbc);
			res = new JsonArray();
			
			sbSql.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queListaEventosFuncionariosRecibo.sql"));			
			
			sql.appendSql(sbSql.toString());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CPFTRAB", cpfTrab);
			sql.setNamedParameter("DTREF", dtRef);
			sql.setNamedParameter("TPAMB", tpAmb);
			
			rs = sql.executeQuery();
			
			BigDecimal retificacao = new BigDecimal(2);

			while (rs.next()) {
				fun = new JsonObject();
				
				fun.addProperty("TIPOEVENTO", rs.getString("TIPOEVENTO"));
				fun.addProperty("NRORECIBO", rs.getString("NRORECIBO"));
				fun.addProperty("REFERENCIA", TimeUtils.formataDDMMYY(rs.getTimestamp("REFERENCIA")));				
				fun.addProperty("CPF", rs.getString("CPF"));	
				
				fun.addProperty("DHINC", rs.getString("DHINC"));	
				
				if( rs.getBigDecimal("INDRETIF").compareTo(retificacao) == 0 ) {
					fun.addProperty("ACAO", "Retificação");	
				} else if (rs.getString("ACAO").equals("I")){
					fun.addProperty("ACAO", "Inclusão");	
				}else if (rs.getString("ACAO").equals("A")){
					fun.addProperty("ACAO", "Alteração");
				}
				else{
					fun.addProperty("ACAO", "Exclusão");
				}
				JsonObject info = getXmlFormatado(rs!=null?rs.getString("XMLEVENTO"):"", rs!=null?rs.getString("MSG"):"",rs!=null? rs.getString("XMLRETORNO"):"");
				fun.add("INFO", info);
				
				res.add(fun);				
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				
				rs = null;
			} catch (Exception ex) {
				//Ignore it
				rs = null;
			}
			
			try {
				if (sql != null) {
					NativeSql.releaseResources(sql);
				}
				
				sql = null;
			} catch (Exception ex) {
				//Ignore it
				sql = null;
			}
		}
		
		return res;
	}
	
	/**
	 * Runs the finalized-events SQL resource with jsonInfo through FolhaSqlProvider and numeric
	 * ambient. A null DHINC throws inside the inner try and becomes a single space. The provider
	 * goes into the success object with the rows.
	 */
	private JsonObject getFinalizados(JdbcWrapper jdbc, BigDecimal emp, Timestamp ref, BigDecimal tpAmb, JsonObject requestBody) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray evts = new JsonArray();
		StringBuilder query = new StringBuilder();
		JsonObject result = new JsonObject();
		
		try {			
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			query.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queEventosFinalizados.sql"));
			
			FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();						
			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODEMP", emp);
			sqlProvider.setNamedParameter("DTREF", ref);
			sqlProvider.setNamedParameter("TPAMB", tpAmb);
			sql = sqlProvider.getNativeSql(jdbc);
			
			res = sql.executeQuery();			

			while (res.next()) {
				JsonObject evt = new JsonObject();

				evt.addProperty("TPEVT", res.getString("TPEVT"));

				try{
					evt.addProperty("DHINC", res.getTimestamp("DHINC").toString());
				} catch (Exception e){
					evt.addProperty("DHINC", " ");
				}

				evt.addProperty("DSC", res.getString("DSC"));
				evt.addProperty("ACAO", res.getString("ACAO"));
				evt.addProperty("STATUS", res.getString("STATUS"));

				evts.add(evt);

				evt = null;
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("evts", evts, sqlProvider);
			result.addProperty("fechamentoAnualLiberado", TimeUtils.getMonth(ref) == 12); //verifica se está no mês de dezembro
		} finally {			
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
		}
		
		return result;
	}
	
	/**
	 * Prepares DadosFinalizacao with the latest sequence and the apuração indicator, updates
	 * suspended debts when the flag is non-null, then runs closing (1) or reopening (2). Any other
	 * tpFinal value only prepares.
	 */
	private void liberaFinalizacao(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp dtRef, String tpAmb, int tpFinal, BigDecimal indApuracao, String temDebSusEsocial) throws Exception {
		DadosFinalizacao df = new DadosFinalizacao();
		
		df.setCodEmp(codEmp);
		df.setJdbc(jdbc);
		df.setReferencia(dtRef);
		df.setSequencia(getSequenciaGer(jdbc, codEmp, dtRef, tpAmb));
		df.setTpAmb(tpAmb);
		df.setIndApuracao(indApuracao);
		
		if (temDebSusEsocial != null) {
			df.atualizaDebitosSuspensoseSocial();
		}
	
		if (tpFinal == 1) {
			df.geraFechamento();
		}
		
		if (tpFinal == 2) {
			df.geraReabertura();
		}
	}
	
	private JsonObject getEstadoEmp(JdbcWrapper jdbc, BigDecimal emp, Timestamp ref, String tpAmb) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT COUNT (1)");
		sql.appendSql("  FROM TFPS1299 TFPU");
		sql.appendSql(" WHERE     (TFPU.STATUS = 'F' OR TFPU.STATUS = 'I')");
		sql.appendSql("       AND TFPU.CODEMP = :CODEMP");
		sql.appendSql("       AND TFPU.DTREF = :DTREF");
		sql.appendSql("       AND TFPU.TPAMB = :TPAMB");
		sql.appendSql("       AND TFPU.INDAPURACAO = 1");
		sql.appendSql("       AND length(PERAPUR) > 5");
		sql.appendSql("       AND NOT EXISTS");
		sql.appendSql("                  (SELECT 1");
		sql.appendSql("                     FROM TFPS1298 TFPD");
		sql.appendSql("                    WHERE     TFPD.STATUS = 'F'");
		sql.appendSql("                          AND TFPD.CODEMP = :CODEMP");
		sql.appendSql("                          AND TFPD.DTREF = :DTREF");
		sql.appendSql("                          AND TFPD.INDAPURACAO = 1");
		sql.appendSql("                          AND TFPD.TPAMB = :TPAMB");
		sql.appendSql("                          AND TFPD.NRORECIBO > TFPU.NRORECIBO)");

		sql.setNamedParameter("CODEMP", emp);
		sql.setNamedParameter("DTREF", ref);
		sql.setNamedParameter("TPAMB", tpAmb);

		JsonObject ret = new JsonObject();			
		ResultSet res = sql.executeQuery();

		if (res.next() && (res.getInt(1) > 0)) {
			ret.addProperty("value", "fechado");
		} else {
			ret.addProperty("value", "normal");
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return ret;
	}
	
	/**
	 * Uses its own DBUtils connection instead of a JapeSession. Returns the distinct CPF, PIS,
	 * name and birth date of the company's employees, excluding VINCULO 2 and 99, ordered by CPF.
	 * Each of ADMISSAO, DEMITIDOS and TRANSFERIDOS set to "S" adds a date range given as strings,
	 * and all three flags must be present.
	 */
	public void geraArquivoQualificacaoTxt(ServiceContext ctx) throws Exception {
		JsonObject qualificacao = new JsonObject();
		JsonObject result = new JsonObject();
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			qualificacao = JsonUtils.getJsonObject(requestBody, "qualificacao");
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT DISTINCT ");
			sql.appendSql("	   CPF ");
			sql.appendSql("	  ,PIS ");
			sql.appendSql("	  ,NOMEFUNC ");
			sql.appendSql("	  ,DTNASC ");
			sql.appendSql("	FROM TFPFUN ");
			sql.appendSql("	WHERE CODEMP = :CODEMP ");
			sql.appendSql("	AND VINCULO NOT IN ( 2, 99) ");
			sql.setNamedParameter("CODEMP", JsonUtils.getInt(qualificacao, "CODEMP"));
			String admissao = JsonUtils.getString(qualificacao, "ADMISSAO");
			if(admissao.equals("S")){
				// The admission filter also leaves out SITUACAO 0 and 8, in addition to the date
				// range.
				sql.appendSql("	AND ( SITUACAO NOT IN ( 0, 8 )  AND DTADM >= :DTADMINICIAL AND DTADM <= :DTADMFINAL ) ");
				sql.setNamedParameter("DTADMINICIAL", JsonUtils.getString(qualificacao, "DTINIADMISSAO"));
				sql.setNamedParameter("DTADMFINAL", JsonUtils.getString(qualificacao, "DTFINALADMISSAO"));
			}
			String demitidos = JsonUtils.getString(qualificacao, "DEMITIDOS");
			if(demitidos.equals("S")){
				sql.appendSql("	AND DTDEM >= :DTDEMINICIAL AND DTDEM <= :DTDEMFINAL ");
				sql.setNamedParameter("DTDEMINICIAL", JsonUtils.getString(qualificacao, "DTINIDEMISSAO"));
				sql.setNamedParameter("DTDEMFINAL", JsonUtils.getString(qualificacao, "DTFINALDEMISSAO"));
			}
			String transferidos = JsonUtils.getString(qualificacao, "TRANSFERIDOS");
			if(transferidos.equals("S")){
				sql.appendSql("	AND DTTRANSFERENCIA >= :DTTRANSINICIAL AND DTTRANSFERENCIA <= :DTTRANSFINAL ");
				sql.setNamedParameter("DTTRANSINICIAL", JsonUtils.getString(qualificacao, "DTINITRANSFERIDOS"));
				sql.setNamedParameter("DTTRANSFINAL", JsonUtils.getString(qualificacao, "DTFINALTRANSFERIDOS"));
			}
			sql.appendSql("	ORDER BY CPF ");
			res = sql.executeQuery();
			JsonArray evts = new JsonArray();
			while(res.next()){
				JsonObject evt = new JsonObject();
				evt.addProperty("CPF", res.getString("CPF"));
				evt.addProperty("PIS", res.getString("PIS"));
				evt.addProperty("NOME", res.getString("NOMEFUNC"));
				evt.addProperty("DTNASC", res.getString("DTNASC"));
				evts.add(evt);
				evt = null;
			}
			result = FolhaReturnObject.createSuccessReturnObject("qualificacoes", evts);
		}catch(Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# gerar as qualificações cadastrais.", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(res, sql, jdbc);
		}
			
	}
	
	/**
	 * Each news source is fetched separately and its failure is ignored, so the response succeeds
	 * with whichever sources worked. The labour source can also add a null value.
	 */
	public void getNews(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject();
			
			try { result.add("esocial", getESocialNews()); } catch (Exception e) {}
			try { result.add("mte", getMTENews()); } catch (Exception e) {}
		}  catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as notícias.", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads the eSocial portal home page. It takes one element by its fixed id and reads the first
	 * heading link's text and href and the first image's src. A missing element throws, and
	 * getNews ignores that.
	 */
	private JsonObject getESocialNews() {
		JsonObject esocial = new JsonObject();
		HTMLHelper crawler = HTMLHelper.search("http://portal.esocial.gov.br/");
		Element el = crawler.getElementById("b7c282d4-fdc1-45fc-962a-a4ef8edaffd8");
		
		esocial.addProperty("title", el.selectFirst("h1 a").text());
		esocial.addProperty("link", el.selectFirst("h1 a").attr("href"));
		esocial.addProperty("img", el.selectFirst("img").attr("src"));
		
		return esocial;
	}
	
	/**
	 * Reads the labour ministry news page and returns null when the page could not be fetched or
	 * has no tile-list-1 block. It collects at most four articles from content-core, each with
	 * title, link, subtitle and, when present, date and time.
	 */
	private JsonObject getMTENews() {
		JsonObject mte = new JsonObject();
		JsonArray news = new JsonArray();
		HTMLHelper crawler = HTMLHelper.search("https://www.gov.br/trabalho/pt-br/assuntos/noticias");
		if(crawler == null || (crawler != null && crawler.getElementByClass("tile-list-1") == null))
			return null;

		Element elem = crawler.getElementById("content-core");
		for (Element child : elem.select("article")) {
			// The check runs before each article, so the list stops at four items.
			if(news.size() >= 4)
				break;
			JsonObject jo = new JsonObject();
			JsonObject cont = new JsonObject();
			JsonObject info = new JsonObject();
			
			Element content = child.selectFirst(".tileContent");
			
			cont.addProperty("title", content.selectFirst(".tileHeadline a").text());
			cont.addProperty("link", content.selectFirst(".tileHeadline a").attr("href"));
			cont.addProperty("subTitle", content.selectFirst(".tileBody .description").text());
			
			Element inf = child.selectFirst(".documentByLine");
			
			// Date and time are optional. A missing icon throws inside these blocks and the key is
			// simply left out of info.
			try {
				info.addProperty("data", inf.selectFirst(".icon-day").parent().text());
			} catch (Exception e) {}
			
			try {
				info.addProperty("hora", inf.selectFirst(".icon-hour").parent().text());
			} catch (Exception e) {}
			
			jo.add("content", cont);
			jo.add("info", info);
			news.add(jo);
		}
		
		mte.add("news", news);
		
		return mte;
	}
	
	/**
	 * Private setters for the bean fields, called by getEmpresaInicial and setDadosGeracao.
	 */
	private void setEmpresa(int codEmp) {
		this.codEmp = codEmp;
	}
	
	private void setReferencia(Timestamp dtRef) {
		this.referencia = dtRef;
	}
	
	private void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}
	
}
