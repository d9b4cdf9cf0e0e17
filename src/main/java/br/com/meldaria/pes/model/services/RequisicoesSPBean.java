/*
 * Serves the HR request screens as JSON endpoints. It lists the request types a user may open,
 * creates, attaches to, approves and cancels requests, and loads the employee, company, benefit,
 * leave and vacation data those screens need. Most public methods follow one shape: open a
 * JapeSession, take a JdbcWrapper from the DWF facade, open its session, read the body from the
 * ServiceContext, delegate to the shared static repository or a helper, and send the reply through
 * ctx.setJsonResponse in finally. Most failures become a FolhaReturnObject error object and mark
 * the inherited context rollback-only, so the method returns normally while the transaction is
 * undone. Creating a request runs createNewRequest, then obterTipoDeRequisicao, then
 * processaRequisicao or processaQuandoReqADM.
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
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.folha.domain.Ferias;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.AdmissaoHelper;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.helpers.PendenciaseSocialHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.helpers.RequisicoesAdmHelper;
import br.com.meldaria.pes.model.helpers.RescisaoHelper;
import br.com.meldaria.pes.model.helpers.model.AlteracaoCargaHorariaReqData;
import br.com.meldaria.pes.model.helpers.model.RequisicaoResVaga;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;
import br.com.meldaria.pes.model.provider.requisicoes.RescisaoReqProviderImpl;
import br.com.meldaria.pes.model.repository.RequisicoesAdmRepository;
import br.com.meldaria.pes.model.repository.RequisicoesRepository;
import br.com.meldaria.pes.model.requests.AjusteCadastral;
import br.com.meldaria.pes.model.requests.RequisicaoCarSal;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager.RequestType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

/**
 * The public methods that take a ServiceContext are the service entry points and write exactly one
 * JSON reply each, except where noted. The public methods with explicit parameters near the
 * cancellation code are thin wrappers over the repository, called from cancelarRequisicaoRescisao.
 */
public class RequisicoesSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	
	/**
	 * One repository instance is shared by every instance of this bean and every call, so it must
	 * hold no per-call state. Most of its methods receive the current JdbcWrapper as an argument.
	 * A few calls, such as insertTRSANU and insertTRSREQ, get no wrapper here.
	 */
	static RequisicoesRepository repository = new RequisicoesRepository();

	/**
	 * Builds the menu of request types as an array of {id, name, icon} objects under
	 * "requisicoes". Ten entries are always added. Overtime is added when its parameter allows it,
	 * and point adjustment is added when any company enables it. A failure in the point-adjustment
	 * query propagates after finally has sent the result object.
	 */
	public void getFiltredRequests(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonArray reqs = new JsonArray();
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			reqs.add(buildNewProperty("ben", "Benefício", "ic_beneficio"));
			reqs.add(buildNewProperty("dep", "Inclusão de Dependente", "ic_dependente"));
			reqs.add(buildNewProperty("res", "Rescisão", "ic_rescisao"));
			reqs.add(buildNewProperty("fer", "Férias", "ic_ferias"));
			reqs.add(buildNewProperty("afas", "Afastamento", "ic_afastamento"));
			reqs.add(buildNewProperty("tran", "Transferência", "ic_transferencia"));
			reqs.add(buildNewProperty("adm", "Admissão", "ic_admissao"));
			reqs.add(buildNewProperty("car", "Alteração de Cargos e Salários", "ic_cargo_salario"));			
			reqs.add(buildNewProperty("outrasReq", "Outras ocorrências", "ic_request"));
			reqs.add(buildNewProperty("altempcarho", "Alteração Temporária de Carga Horária", "ic_changeworkload"));

			//Adiciona Horas Extras quando o parâmetro PERMHORASEXTRAS estiver habilitado
			permiteHorasExtras(reqs);

			//Tanto para DP quanto para lider, se a empresa estiver com o parâmetro PORTALAPONTO = S,
			//será possível abrir requisição de ajuste de ponto
			ehRequisicaoAjusteDePonto(jdbc, reqs);
			
			// The array is attached only after both optional checks. If the point query throws,
			// the reply sent by finally has no "requisicoes" key at all.
			result.add("requisicoes", reqs);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// This cleanup runs on success and on failure. The reply is set last, so a thrown
			// exception still leaves the client with the (possibly empty) result object.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Metodo que verifica se exibe Requisição de ajuste de ponto
	 * @param jdbc
	 * @param reqs
	 * @throws Exception
	 */
	private void ehRequisicaoAjusteDePonto(final JdbcWrapper jdbc, final JsonArray reqs) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);

			// The query has no filter and reads PORTALAPONTO from every TFPEMP row. One company
			// with S is enough to add the entry, whichever company the user belongs to.
			sql.appendSql("SELECT PORTALAPONTO FROM TFPEMP");

			rs = sql.executeQuery();

			String PORTALAPONTO;
			while (rs.next()) {
				PORTALAPONTO = rs.getString("PORTALAPONTO");

				if ("S".equals(PORTALAPONTO)) {
					reqs.add(buildNewProperty("pon", "Ajuste de Ponto", "ic_ponto_relogio"));
					// Returning on the first S adds the entry at most once, even when several
					// companies have the flag. The finally block still releases the statement and
					// result set.
					return;
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, rs);
		}
	}

	/**
	 * Closes the result set first and prints, then ignores, any close error, so the statement is
	 * still released afterwards. Either argument may be null. Setting the parameters to null only
	 * clears the local copies.
	 */
	private void closeStatements(NativeSql sql, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
				rs = null;
			}
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if (sql != null) {
			sql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Metodo para verificar se o parâmetro PERMHORASEXTRAS permite lançamento de Horas Extras
	 * @param reqs
	 */
	private void permiteHorasExtras(final JsonArray reqs) {

		try {
			// Adds the entry only when the lookup for key PERMHORASEXTRAS and JSON field
			// "habilitar" yields Boolean.TRUE. Any exception from the lookup is printed and
			// swallowed, so the rest of the menu is still returned without this item.
			if (PontoUtils.getParameterByKeyAndJsonKey("PERMHORASEXTRAS","habilitar") ==  Boolean.TRUE) {
				reqs.add(buildNewProperty("horasExtras", "Horas Extras", "ic_more-time"));
			}
		}catch (Exception e){
			e.printStackTrace();
		}

	}

	/**
	 * Creates one menu item. For example, ("fer", "Férias", "ic_ferias") gives
	 * {"id":"fer","name":"Férias","icon":"ic_ferias"}. Every item in getFiltredRequests is built
	 * here, so the three keys are the same for all of them.
	 */
	private JsonObject buildNewProperty(final String id, final String name, final String icon) {
		JsonObject req = new JsonObject();
		req.addProperty("id", id);
		req.addProperty("name", name);
		req.addProperty("icon", icon);

		return req;
	}

	/**
	 * Creates a request from the body fields TYPE, FILES, CODREQADM, USUARIO and the optional
	 * INFO. It first starts the type-specific record through obterTipoDeRequisicao. It then either
	 * creates a new request record or, when CODREQADM is given, updates that existing admission
	 * request. The reply is {reqId} on success, or an error object with rollback on any failure.
	 */
	public void createNewRequest(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			String strtype = JsonUtils.getString(requestBody, "TYPE");
			JsonArray anexos = requestBody.getAsJsonArray("FILES");
			// RequestType.parse turns the TYPE text into the enum that obterTipoDeRequisicao
			// switches on and that processaRequisicao uses for notifications and messages.
			RequestType type = RequestType.parse(strtype);
			RequestHelper helper = new RequestHelper(jdbc);

			BigDecimal CODREQADM = JsonUtils.getBigDecimal(requestBody, "CODREQADM");
			String usuario = JsonUtils.getString(requestBody, "USUARIO");
			JsonObject info = null;

			// When INFO.ehEdicaoReq is true, USUARIO is parsed as a number and swapped for that
			// user's CPF through PortalRhMaisHelper. cancelarRequisicao is then called with the
			// body and that CPF before the new request is built. A non-numeric USUARIO throws and
			// becomes the error reply.
			if (requestBody.has("INFO")){
				info = JsonUtils.getJsonObject(requestBody, "INFO");
				if (info != null && JsonUtils.getBoolean(info, "ehEdicaoReq")){
					PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfFacade);
					usuario = helperPortal.getUsuCPF(new BigDecimal((usuario)));
					helperPortal.cancelarRequisicao(requestBody, usuario);
				}
			}

			boolean naoEhRescisao = true;
			// The type-specific start runs before the branch on CODREQADM, so it runs in both
			// branches. Any validation error it raises aborts the whole call.
			RequestHelper.RequestData data = obterTipoDeRequisicao(jdbc, requestBody, helper, type);

			// The rescission flag decides two things in processaRequisicao: impacto keeps the
			// value 3 set at start instead of reading it from the body, and DTLIMIT is read only
			// for rescissions.
			if (data != null && (RequestType.Rescisao == data.origType)) {
				naoEhRescisao = false;
			}

			// Without CODREQADM a new request record is created from data. With it, the existing
			// admission request of that code is updated instead, and data is not used.
			if (CODREQADM == null){
				result = processaRequisicao(requestBody, anexos, type, helper, naoEhRescisao, data);
			} else {
				result = processaQuandoReqADM(requestBody, anexos, helper, CODREQADM);
			}
		} catch (Exception e) {
			// Every failure, including a registered validation error from a start routine, becomes
			// an error object. The transaction is marked for rollback, and the method returns
			// normally so finally sends that object.
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Dispatches on the request type to the routine that starts it and returns its RequestData. A
	 * type with no case here, or a start routine that returns null, yields null.
	 * processaRequisicao reports that null as a request already in progress for the employee.
	 */
	private RequestHelper.RequestData obterTipoDeRequisicao(final JdbcWrapper jdbc,
															final JsonObject requestBody,
															final RequestHelper helper,
															final RequestType type) throws Exception {
		RequestHelper.RequestData data = null;

		switch (type) {
			case Beneficio:
				data = repository.iniciaBeneficio(jdbc, requestBody, helper);
				break;
			case Rescisao:
				data = repository.iniciaRescisao(jdbc, requestBody, helper);
				if (data != null){
					// Rescission requests get impacto 3 here. processaRequisicao keeps it because,
					// for rescissions, it skips the body's impacto.
					data.impacto = BigDecimal.valueOf(3);
				}
				break;
			case Dependente:
				data = repository.iniciaAddDepend(jdbc, requestBody);
				break;
			case Transferencia:
				data = repository.iniciaTransferencia(jdbc, requestBody);
				break;
			case Afastamento:
				data = repository.iniciaAfastamento(jdbc, requestBody, helper);
				break;
			case Admissao:
				RequisicoesAdmHelper requesicaoAdmHelper = new RequisicoesAdmHelper();
				data = requesicaoAdmHelper.iniciaAdmissao(jdbc, requestBody);
				boolean isSaveForm = JsonUtils.getBoolean(requestBody, "ISSAVEFORM");
				// Only a true ISSAVEFORM is copied onto the RequestData. A false or missing flag
				// leaves the object's default.
				if (isSaveForm){
					data.setSaveFormAdm(true);
				}
				break;
			case CargoSalario:
				data = repository.iniciaCargoSalario(jdbc, requestBody);
				break;	
			case ExclusaoBenefico:
				data = repository.iniciaExclusaoBeneficio(jdbc, requestBody);
				break;	
			case ExclusaoLiderado:
				data = repository.iniciaExclusaoLiderado(jdbc, requestBody);
				// The observation is taken from "motivo" here. processaRequisicao later assigns
				// obs from OBS for every type, which replaces this value.
				data.obs = JsonUtils.getString(requestBody, "motivo");
				break;
			case HorasExtras:
				data = iniciaReqHorasExtras(jdbc, requestBody, helper);
				break;
			case AlteracaoTempCargaHoraria:
				// Required keys are checked before Gson maps the whole body onto
				// AlteracaoCargaHorariaReqData. A missing key therefore fails with its own
				// registered error code instead of a silently null field.
				validateReqParams(requestBody);
				AlteracaoCargaHorariaReqData cargaHorariaReqData = new Gson().fromJson(requestBody, AlteracaoCargaHorariaReqData.class);
				data = repository.iniciaReqAlteracaoCargaHoraria(jdbc, cargaHorariaReqData, helper);
				break;
		}
		return data;
	}

	/**
	 * Finishes a new request from the started RequestData. It fills impacto or DTLIMIT, then OBS,
	 * and creates the request under the current user. It notifies for every type except admission
	 * and replies with the new id as reqId. When data is null it replies with an in-progress error
	 * instead and creates nothing.
	 */
	private JsonObject processaRequisicao(JsonObject requestBody,
										  JsonArray anexos,
										  RequestType type,
										  RequestHelper helper,
										  boolean naoEhRescisao,
										  final RequestHelper.RequestData data) throws Exception {
		JsonObject result;

		if (data != null) {
			if (naoEhRescisao) {
				BigDecimal impacto = JsonUtils.getBigDecimal(requestBody, "impacto");
				// A missing impacto is stored as zero, so the request never carries a null impact.
				data.impacto = impacto != null ? impacto : BigDecimal.ZERO;
			} else {
				String dtLimit = JsonUtils.getString(requestBody, "DTLIMIT");
				// DTLIMIT is optional. Only a non-empty string is parsed with TimeUtils.toDate and
				// wrapped in java.sql.Date; otherwise dtLimit keeps whatever the start routine
				// set.
				if (dtLimit != null && !dtLimit.equals("")) {
					data.dtLimit = new Date(TimeUtils.toDate(dtLimit));
				}
			}
			data.obs = JsonUtils.getString(requestBody, "OBS");

			BigDecimal codUsu;

			// If no authenticated user can be read, the request is still created, with user code 0
			// as creator and notifier.
			try {
				codUsu = AuthenticationInfo.getCurrent().getUserID();
			} catch (Exception e) {
				codUsu = BigDecimal.ZERO;
			}

			// createRequest receives the attachments and the user code. The RequestData it returns
			// carries the new id that is sent back as reqId.
			RequestHelper.RequestData reqResult = helper.createRequest(data, anexos, codUsu, false, 0, false);

			// Admission requests are created without sending a notification. Every other type
			// notifies with the same data and user.
			if (type != RequestType.Admissao)
				helper.sendNotification(data, codUsu);

			result = FolhaReturnObject.createSuccessReturnObject("reqId", reqResult.id.toString());
		} else {
			// The title of the process configured for this type fills the message. For example, a
			// benefit request yields "...requisição de <benefit title> em andamento".
			Processo proc = ProcessoManager.singleton().getProcesso(type);
			result = FolhaReturnObject.createExceptionReturnObject("Funcionário ja possui uma requisição de " + proc.title + " em andamento");
		}
		return result;
	}

	/**
	 * Updates an existing admission request instead of creating one. Its attachments are replaced
	 * by FILES and its status moves forward unless the form is only being saved. The reply has the
	 * same {reqId} shape as a new request, carrying CODREQADM.
	 */
	private JsonObject processaQuandoReqADM(JsonObject requestBody,
											JsonArray anexos,
											RequestHelper helper,
											BigDecimal CODREQADM) throws Exception {
		// Clearing runs before adding, so the final attachment list is exactly FILES. An absent
		// FILES array leaves the request with no attachments.
		helper.clearAnexos(CODREQADM);

		if (anexos != null) {
			helper.addAttachment(anexos, CODREQADM);
		}

		// SaveForm = falsa quer dizer, que é pra jogar pra fila de aprovação. Logo, status 1.
		if (!JsonUtils.getBoolean(requestBody, "ISSAVEFORM")){
			// The timeline id is read for the same request and passed along with the new status 1.
			helper.updateRequestStatus(1, CODREQADM, helper.getTimelineId(CODREQADM));
		}
		return FolhaReturnObject.createSuccessReturnObject("reqId", CODREQADM.toString());
	}

	/**
	 * Checks only that each key exists, in this fixed order. The first missing key throws with its
	 * own registered code, for example a body without TIPTROCA fails with PES_E00958 even if DTINI
	 * is also missing. A key present with a JSON null value passes, because has() only tests
	 * presence.
	 */
	private void validateReqParams(JsonObject requestBody) throws Exception {
		if(!requestBody.has("CODEMP")){
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00959", new Exception("CODEMP não informado."));
		}

		if(!requestBody.has("TIPTROCA")){
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00958", new Exception("TIPTROCA não informado."));
		}

		if(!requestBody.has("DTINI")){
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00957", new Exception("DTINI não informado."));
		}

		if(!requestBody.has("FUNCS")){
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00956", new Exception("Funcionários escolhidos não foram informados."));
		}

		if(!requestBody.has("OBSERVACAO")){
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00955", new Exception("Observação não informada."));
		}
	}

	/**
	 * Adds the FILES attachments to request ID without clearing existing ones. Success replies
	 * with an empty object; failure replies with an error object and rolls back.
	 */
	public void updateRequest(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody,"ID");			
			JsonArray anexos = requestBody.getAsJsonArray("FILES");
			
			RequestHelper helper = new RequestHelper(jdbc);
			helper.addAttachment(anexos, reqId);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Looks up the reference of company CODEMP. The key referenciaEmpresa is added only when the
	 * repository returns a value, so a company without one gets an empty object rather than an
	 * error.
	 */
	public void getReferenciaEmpresaOrigem(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody,"CODEMP");

			String referencia = repository.getReferenciaEmpresa(jdbc, CODEMP);
			if (referencia != null){
				json.addProperty("referenciaEmpresa", referencia);
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar referencia da empresa.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Maps the whole body with Gson onto RequisicaoResVaga and passes it to vinculaVagaRequisicao.
	 * The RescisaoHelper used for this is built over a RescisaoReqProviderImpl on the same
	 * connection. The body is read before the session opens, and success replies with an empty
	 * object.
	 */
	public void criarNovaVagaRequisicaoRescisao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject requestBody = ctx.getJsonRequestBody();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			RescisaoHelper rescisaoHelper = new RescisaoHelper(new RescisaoReqProviderImpl(jdbc));
			RequisicaoResVaga requisicaoResVaga = new Gson().fromJson(requestBody, RequisicaoResVaga.class);

			rescisaoHelper.vinculaVagaRequisicao(requisicaoResVaga);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the VAGA and FUNC objects from the body and takes a new CODANUNCIO for TRSANU from
	 * FolhaUtils.getNewId. It then runs three repository steps in order: insertTRSANU with
	 * vagaData, getVagaFuncInfo with the employee's company, CODFUNCLIDERADO and the same
	 * vagaData, and insertTRSREQ. The shared codAnuncio links the two inserts.
	 */
	public void criaNovaVagaTRSANU(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject vagaData = requestBody.getAsJsonObject("VAGA");
			JsonObject funcData = requestBody.getAsJsonObject("FUNC");
			BigDecimal codAnuncio = FolhaUtils.getNewId(jdbc, "TRSANU", "CODANUNCIO");
			BigDecimal codEmp = JsonUtils.getBigDecimal(funcData, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(funcData, "CODFUNCLIDERADO");

			repository.insertTRSANU(vagaData, codAnuncio);
			repository.getVagaFuncInfo(codEmp, codFunc, vagaData);
			repository.insertTRSREQ(vagaData, codAnuncio, codEmp);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao realizar requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Replies with the repository's rescission types under VALORES.
	 */
	public void getTipoRescisao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject tipoRescisao = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			tipoRescisao = FolhaReturnObject.createSuccessReturnObject("VALORES", repository.carregaTiposRescisao(jdbc));
		} catch (Exception e) {
			tipoRescisao = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar o tipo de rescisão.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(tipoRescisao);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with the repository's occurrence history for position changes under VALORES.
	 */
	public void getHistoricoOcorrenciasCargo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject histOcoReajusteSalarial = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			histOcoReajusteSalarial = FolhaReturnObject.createSuccessReturnObject("VALORES", repository.getHistoricoOcorrenciasCargo(jdbc));
		} catch (Exception e) {
			histOcoReajusteSalarial = FolhaReturnObject.createExceptionReturnObject("#Falha# ao recuperar coluna TEXTO do parâmetro FPCODHISREA (Cód. Hist. Ocorr. para Reajuste de Salário)", e);
			if(context != null) context.setRollbackOnly();
			return;		
		} finally {
			ctx.setJsonResponse(histOcoReajusteSalarial);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checks whether the current user may open a request of TYPE. The DP role is checked first.
	 * The leader role is checked only when DP did not already grant access, so a user with both
	 * roles passes if either allows it. A denial is sent as an error object without rollback,
	 * since nothing was written.
	 */
	public void canStartRequest(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String strtype = JsonUtils.getString(requestBody, "TYPE");

			ProcessoManager.RequestType type = ProcessoManager.RequestType.parse(strtype);
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			boolean temPermissao = false;
			
			if (ProcessoManager.isDP(jdbc)){
				temPermissao = ProcessoManager.podeSolicitar(jdbc, type, EmployeeType.DP, codUsu);
			}
			if (ProcessoManager.isLeader(jdbc) && !temPermissao){
				temPermissao = ProcessoManager.podeSolicitar(jdbc, type, EmployeeType.Leader, codUsu);
			}
			if (temPermissao) {
				result = FolhaReturnObject.createSuccessReturnObject();
			} else {
				result = FolhaReturnObject.createExceptionReturnObject("Você não tem acesso a essa requisição.");
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * listAll and ignoraTFPFUN default to false when absent. When present, each must be a JSON
	 * boolean, or getAsBoolean throws and the error reply is sent.
	 */
	public void loadEmpresas(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject empresas = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			boolean listAll = requestBody.has("listAll") ? requestBody.get("listAll").getAsBoolean() : false;
			boolean ignoraTFPFUN = requestBody.has("ignoraTFPFUN") ? requestBody.get("ignoraTFPFUN").getAsBoolean() : false;
			
			empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", repository.getEmpresasAtivas(jdbc, listAll, ignoraTFPFUN));
		} catch (Exception e) {
			empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar empresas.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(empresas);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with the companies the repository returns from loadEmpresasWithBeneficios, under
	 * EMPRESAS.
	 */
	public void loadEmpresasWithBeneficios(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject empresas = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
		
			empresas = FolhaReturnObject.createSuccessReturnObject("EMPRESAS", repository.loadEmpresasWithBeneficios(jdbc));
		} catch (Exception e) {
			empresas = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar empresas com benefícios.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(empresas);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds matching criteria from the benefit type CODTBE and benefit CODBEN for the given TYPE.
	 * It then asks whether employee CODFUNC of CODEMP already has a matching request, and replies
	 * with {hasRequest: boolean}. The connection comes from DBUtils and is closed together with
	 * the JapeSession in one call.
	 */
	public void hasRequest(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codTbe = JsonUtils.getBigDecimal(requestBody, "CODTBE");
			BigDecimal codBen = JsonUtils.getBigDecimal(requestBody, "CODBEN");
			ProcessoManager.RequestType type = ProcessoManager.RequestType.parse(JsonUtils.getString(requestBody, "TYPE"));
			
			RequestHelper helper = new RequestHelper(jdbc);
			RequestHelper.RequestCriteria criteria = helper.getCriteriaBen(codTbe, codBen, type);
			response.addProperty("hasRequest", helper.haveRequest(type, codFunc, codEmp, criteria));
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("#Falha# ao verificar se já existe requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			ctx.setJsonResponse(response);
		}
	}
	
	/**
	 * Records an approval or rejection of REQID by the current user, passing the extra DADOS.
	 * APROVED and REQID are read with direct get calls, so a missing key throws a
	 * NullPointerException that becomes the error reply.
	 */
	public void takeAction(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			boolean approved = requestBody.get("APROVED").getAsBoolean();
			BigDecimal reqID = requestBody.get("REQID").getAsBigDecimal();
			JsonObject dados = requestBody.getAsJsonObject("DADOS");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();			
			
			RequestHelper helper = new RequestHelper(jdbc);
			int status = helper.updateRequestStatus(reqID, codUsu, approved, dados, null);

			JsonObject result = new JsonObject();
			result.addProperty("status", status);
			result.addProperty("statusText", helper.getRequestStatusText(reqID));
			// The client may act again only while the new status is below 2 and the user is DP.
			// For example, status 2 always gives false.
			result.addProperty("takeAction", status < 2 && ProcessoManager.isDP(jdbc));
			
			response = FolhaReturnObject.createSuccessReturnObject("request", result);
		} catch (Exception e) {
			e.printStackTrace();
			response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# confirmar requisição pendente.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}

	/**
	 * Reads TYPE, ID and CODEMPDEST, loads the request's current company, employee and status, and
	 * may copy the accumulated year totals to the destination company. ano comes from the current
	 * time, not from the request. When no insert happens, the reply is an empty object.
	 */
	public void insertTFPACU(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal status = null;
			JsonObject requestBody = ctx.getJsonRequestBody();
			String type = JsonUtils.getString(requestBody, "TYPE");
			BigDecimal reqID = JsonUtils.getBigDecimal(requestBody, "ID");
			BigDecimal codEmpDest = JsonUtils.getBigDecimal(requestBody, "CODEMPDEST");

			BigDecimal codEmpAtual = null;
			BigDecimal codFunc = null;
			int ano = TimeUtils.getYear(TimeUtils.getNow());

			//carrega os dados da requisicao (codEmpAtual, codFunc, status)
			JsonObject infoReq = repository.getInfoTFPREQ(jdbc, reqID);
			if (infoReq != null) {
				status = infoReq.get("status").getAsBigDecimal();
				codEmpAtual = infoReq.get("codEmpAtual").getAsBigDecimal();
				codFunc = infoReq.get("codFunc").getAsBigDecimal();
			}

			//Ajusta dados referentes ao acumulado do ano.
			//Pega informacao do acumulado do ano da empresa de origem e insere na empresa de destino
			if ("T".equals(type) && status.equals(BigDecimal.valueOf(2))) {
				repository.insertTFPACU(jdbc, codEmpAtual, codFunc, ano, reqID, codEmpDest);
			}

		} catch (Exception e) {
			e.printStackTrace();
			response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# adicionar na TFPACU o acumulado do ano.", e);
			if (context != null) context.setRollbackOnly();
			return;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}
	
	/**
	 * Replies with {funcInfo} holding the employee data that RequestHelper loads for CODEMP and
	 * CODFUNC.
	 */
	public void getFuncInfo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		RequestHelper helper = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			helper = new RequestHelper(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");

			result.add("funcInfo", helper.getFuncionario(codEmp, codFunc));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar informações da requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Combines three reads for REQID: whether the current user may act on it, its status text as
	 * seen by that user, and the type-specific data parsed from TYPE.
	 */
	public void getRequestInfo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		RequestHelper helper = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			helper = new RequestHelper(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String type = JsonUtils.getString(requestBody, "TYPE");
			BigDecimal reqID = JsonUtils.getBigDecimal(requestBody, "REQID");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			result.addProperty("takeAction", helper.canTakeAction(reqID, codUsu));
			result.addProperty("status", helper.getRequestStatusText(reqID, codUsu));
			result.add("data", helper.getRequestData(reqID, RequestType.parse(type)));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# buscar informações da requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with the benefit types read by the repository, under TIPOS.
	 */
	public void getTipoBeneficio(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			result = FolhaReturnObject.createSuccessReturnObject("TIPOS",
					repository.getInfoTFPTBE(jdbc));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar tipo do benefício.", e);
			if (context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with the benefits of type CODTBE, under BENEFICIOS.
	 */
	public void getBeneficios(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codTbe = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODTBE");
			result = FolhaReturnObject.createSuccessReturnObject("BENEFICIOS", repository.getBeneficios(jdbc, codTbe));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar benefícios.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * The repository's object is sent as the reply directly, not wrapped in a success object.
	 * jsonInfo is passed through unchanged.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codEmp = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODEMP");
			JsonObject jsonInfo = ctx.getJsonRequestBody().getAsJsonObject("jsonInfo");
			result = repository.getFuncionarios(jdbc, codEmp, jsonInfo);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar funcionários.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with the dependents of CODFUNC in CODEMP, under DEPS. This is the only method here
	 * that guards closeSession against a null wrapper.
	 */
	public void getDependentes(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			BigDecimal codFunc = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "CODEMP");
			result = FolhaReturnObject.createSuccessReturnObject("DEPS", repository.getDependentes(jdbc, codFunc, codEmp));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar dependentes.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			if (jdbc != null) jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reports the current user's roles as flags: DP, leader and consultant. It also sends the
	 * companies of the decision groups the logged user belongs to.
	 */
	public void getInfoLiderOuDp(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			result.addProperty("EHDP", ProcessoManager.isDP(jdbc));
			result.addProperty("EHLIDER", ProcessoManager.isLeader(jdbc));
			result.addProperty("EHCONSULTOR", ProcessoManager.isConsultor());
			result.add("EMPRESASGRUPODECISORES", ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc));

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informação de líder.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds the success shape by hand, with error false and an empty errorMsg, next to the
	 * eSocial categories under CATEGS.
	 */
	public void getCategsESocial(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			result.addProperty("error", false);
			result.addProperty("errorMsg", "");
			result.add("CATEGS", repository.getCategsESocial(jdbc));			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao recuperar categorias do eSocial", e);
			if(context != null) context.setRollbackOnly();
			return;		
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads the employees the current user may pick. It builds the reporting tree, collects the
	 * user's immediate subordinates and the whole subordinate chain, and turns both into code
	 * lists. It then asks the repository for all employees (DP) or only the user's chain (leader).
	 * filtrarPonto, USUEHDP and EHHORAEXTRA default to false when absent.
	 */
	public void carregaFuncionariosPorLiderOuDp(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject funcionarios = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Map<Integer, UsuarioNode> usuariosArvore = null;
			ArrayList<UsuarioNode> lideradosImediatos = null;
			ArrayList<UsuarioNode> AllLiderados = null;
			
			String[] codUsusImediato = null;
			String codUsusAllLideradosList = null;
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			boolean filtrarPonto = false;
			boolean usuEhDp = false;
			boolean ehHoraExtra = false;
			
			if (requestBody.has("filtrarPonto")) {
				filtrarPonto = JsonUtils.getBoolean(requestBody, "filtrarPonto");
			}
			
			if (requestBody.has("USUEHDP")) {
				usuEhDp = JsonUtils.getBoolean(requestBody, "USUEHDP");
			}

			if (requestBody.has("EHHORAEXTRA")) {
				ehHoraExtra = JsonUtils.getBoolean(requestBody, "EHHORAEXTRA");
			}
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			// The singleton is loaded with this connection before its tree and subordinate lists
			// are read. The three reads below depend on this call having run first.
			ReportaParaHierarquia.Singleton().carregaInfoEConstroiArvore(jdbc);
			usuariosArvore = ReportaParaHierarquia.Singleton().getUsuariosArvore();
			lideradosImediatos = ReportaParaHierarquia.Singleton().getLideradosImediatosPorLider(codUsu.intValue());
			AllLiderados = new ArrayList<UsuarioNode>();
			
			// A user missing from the tree leaves AllLiderados empty instead of throwing.
			// getAllLiderados fills the list passed to it.
			if (usuariosArvore.get(codUsu.intValue()) != null) {
				usuariosArvore.get(codUsu.intValue()).getAllLiderados(AllLiderados);
			}
			
			// Immediate subordinates become an array of code strings. For example, codes 5 and 8
			// give {"5","8"}; with none, getCodUsuAsString returns null and the array stays null.
			String codUsusImediatoList = getCodUsuAsString(lideradosImediatos);
			
			if (codUsusImediatoList != null) {
				codUsusImediato = codUsusImediatoList.split(Pattern.quote(","));
			} else {
				codUsusImediato = null;
			}
			
			codUsusAllLideradosList = getCodUsuAsString(AllLiderados);
			
			// The user's own code is appended to the full subordinate list. For example,
			// subordinates 5, 8 and 12 with user 2 give "5,8,12,2"; with no subordinates the list
			// is just "2".
			if (codUsusAllLideradosList != null && !codUsusAllLideradosList.isEmpty()) {
				codUsusAllLideradosList += "," + codUsu.toString();
			} else {
				codUsusAllLideradosList = codUsu.toString();
			}
			
			// The DP branch is chosen by USUEHDP from the body, not by a role check here. DP users
			// get all employees together with the leaders' codes. Others get only employees in
			// their own chain.
			if (usuEhDp) {
				// Subordinado direto de um DP
				String codUsuLideresList = repository.getCodUsuLideres(jdbc);
				
				funcionarios = repository.getTodosFuncionarios(jdbc, jsonInfo,
						codUsu.toString(), codUsusImediato, codUsuLideresList, filtrarPonto, ehHoraExtra);
			} else {
				// Subordinado direto de um Lider
				funcionarios = repository.getLideradosPorLider(jdbc, jsonInfo,
						codUsu.toString(), codUsusAllLideradosList, codUsusImediato, filtrarPonto, ehHoraExtra);
			}
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar funcionários por líder ou DP.", e);
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(funcionarios);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with the destination departments for a transfer, under DEPS.
	 */
	public void transLoadDepartamentos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			result = FolhaReturnObject.createSuccessReturnObject("DEPS", repository.transLoadDepartamentosDestino(jdbc));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os departamentos", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * listAll defaults to false. CODEMP and the flag are passed to the repository's admission
	 * department list, and the result is sent under DEPS.
	 */
	public void admLoadDepartamentos(ServiceContext ctx) throws Exception {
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
			boolean listAll = requestBody.has("listAll") ? requestBody.get("listAll").getAsBoolean() : false;		
			
			result = FolhaReturnObject.createSuccessReturnObject("DEPS", repository.admLoadDepartamentos(jdbc, codEmp, listAll));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os departamentos", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reads CODEMP, the SELS array and jsonInfo, and sends the repository's object as the reply
	 * unwrapped.
	 */
	public void transfGetEmployees(ServiceContext ctx) throws Exception {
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
			JsonArray selects = requestBody.getAsJsonArray("SELS");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			result = repository.transfGetEmployees(jdbc, jsonInfo, codEmp, selects);			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionários", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Same shape as transfGetEmployees, but the selection comes from FUNCS and the repository
	 * returns the already chosen employees.
	 */
	public void getSelectedTrnsEmployees(ServiceContext ctx) throws Exception {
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
			JsonArray selects = requestBody.getAsJsonArray("FUNCS");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			result = repository.getSelectedTrnsEmployees(jdbc, jsonInfo, codEmp, selects);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionários selecionados para transferência.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}	
	}
	
	/**
	 * ehAfastamento is passed to the repository to choose which list of leave types to load. The
	 * result is sent under tipos.
	 */
	public void getTiposAfastamento(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			boolean ehAfastamento = JsonUtils.getBoolean(requestBody, "ehAfastamento");
			json = FolhaReturnObject.createSuccessReturnObject("tipos", repository.getTiposAfastamento(jdbc, ehAfastamento));
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os tipos de afastamento.", e);
			if(context != null) context.setRollbackOnly();
			return;					
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Answers partly from data the client sent. It picks from the ATESTADO array the first entry
	 * whose CODEMP, CODFUNC and NOMEFUNC (case-insensitive) match the body. It then adds the
	 * employee's attachment history and reads RECORRENTE and NUREINCID from the TFPREQAFAS row
	 * keyed by ID, CODEMP, CODFUNC and CODHISTOCOR. The connection comes from DBUtils with no
	 * JapeSession.
	 */
	public void getAtestadosFuncionario(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject json = new JsonObject();
		
		try {
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal id = JsonUtils.getBigDecimal(requestBody, "ID");
			String nomeFunc = JsonUtils.getString(requestBody, "NOMEFUNC");
			BigDecimal codHistOcor = JsonUtils.getBigDecimal(requestBody, "CODHISTOCOR");
			JsonArray atestados = requestBody.getAsJsonArray("ATESTADO");
			JsonObject atestAtual = null;
			JsonObject resAtest = null;		
			
			// Every entry must carry CODEMP, CODFUNC and NOMEFUNC, and the body must carry
			// NOMEFUNC. A missing one throws and becomes the error reply. The break keeps the
			// first match when duplicates exist.
			for(int i = 0; i < atestados.size(); i++){
				atestAtual = atestados.get(i).getAsJsonObject();				
				if(
					(atestAtual.get("CODEMP").getAsBigDecimal().equals(codEmp)) &&
					(atestAtual.get("CODFUNC").getAsBigDecimal().equals(codFunc)) &&
					(atestAtual.get("NOMEFUNC").getAsString().toUpperCase().equals(nomeFunc.toUpperCase()))) {
					
					resAtest = atestAtual;
					break;
				}
			}			
			
			JsonObject dataRes = new JsonObject();
			
			// HASATEST is "S" together with the matched entry under ATESTDATA, or "N" with no
			// ATESTDATA key.
			if(resAtest == null) {
				dataRes.addProperty("HASATEST", "N");
			} else {
				dataRes.addProperty("HASATEST", "S");
				dataRes.add("ATESTDATA", resAtest);
			}
			
			dataRes.add("HISTORIC", repository.getHistoricAttachment(jdbc, codFunc, codEmp));
			
			sql = new NativeSql(jdbc);				
			sql.appendSql("SELECT ");
			sql.appendSql("	REQAFAS.RECORRENTE, ");	
			sql.appendSql("	REQAFAS.NUREINCID ");
			sql.appendSql("FROM ");
			sql.appendSql("	TFPREQAFAS REQAFAS ");
			sql.appendSql("WHERE ");
			sql.appendSql("	REQAFAS.ID = :ID ");
			sql.appendSql("	AND REQAFAS.CODEMP = :CODEMP ");
			sql.appendSql("	AND REQAFAS.CODFUNC = :CODFUNC ");
			sql.appendSql("	AND REQAFAS.CODHISTOCOR = :CODHISTOCOR ");		
			
			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			
			res = sql.executeQuery();			
									
			// When no row matches, RECORRENTE and NUREINCID are left out of the reply. RECORRENTE
			// is true only for an S in either case.
			if(res.next()){				
				dataRes.addProperty("RECORRENTE", "S".equalsIgnoreCase(res.getString("RECORRENTE")));
				dataRes.addProperty("NUREINCID", res.getBigDecimal("NUREINCID"));				
			}
			
			json = FolhaReturnObject.createSuccessReturnObject("atestado", dataRes);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao Buscar o Atestado do Funcionario.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			// The result set, statement and connection are released together before the reply is
			// sent.
			DBUtils.closeConnections(res, sql, jdbc);
			ctx.setJsonResponse(json);	
		}		
	}
	
	/**
	 * Passes the funcs array to the repository and replies with its answer under benefits.
	 */
	public void hasBenefits(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray funcs = ctx.getJsonRequestBody().getAsJsonArray("funcs");
			json = FolhaReturnObject.createSuccessReturnObject("benefits", repository.hasBenefits(jdbc, funcs));
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os benefícios", e);
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Parses TYPE into a RequestType and replies with the repository's view data for request ID
	 * under data.
	 */
	public void getRequestViewInfo(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "ID");
			String type = JsonUtils.getString(requestBody, "TYPE");
			RequestType reqType = RequestType.parse(type);
			json = FolhaReturnObject.createSuccessReturnObject("data", repository.getRequestViewInfo(jdbc, reqId, reqType));
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar tela de informações da requisição.", e);
			if (context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Adds TIMELINEID and ORIGEMID for the same request to the type-specific data. The object
	 * returned by getRequestData must not be null, or adding them throws and the error reply is
	 * sent.
	 */
	public void getRequestData(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "ID");
			String type = JsonUtils.getString(requestBody, "TYPE");

			RequestType reqType = RequestType.parse(type);
			RequestHelper helper = new RequestHelper(jdbc);
			JsonObject request = helper.getRequestData(reqId, reqType);
			request.addProperty("TIMELINEID", helper.getTimelineId(reqId));
			request.addProperty("ORIGEMID", helper.getOrigemId(reqId));

			json = FolhaReturnObject.createSuccessReturnObject("data", request);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar dados da requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads, through RequestHelper on a DBUtils connection, the employee data returned by
	 * getInfoFunc22PopUp for CODEMP and CODFUNC. The result is sent under data.
	 */
	public void getInfos22PopUp(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();			
			jdbc = DBUtils.openConnection();		
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			RequestHelper helper = new RequestHelper(jdbc);
			JsonObject request = helper.getInfoFunc22PopUp(codEmp, codFunc);

			json = FolhaReturnObject.createSuccessReturnObject("data", request);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar dados do funcionário.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(json);
			DBUtils.closeConnections(jdbc, hnd);			
		}				
	}
	
	/**
	 * Replies with the request id, its timeline id and the users string from
	 * getUsersByRequestData, all under data.
	 */
	public void getUsersByRequest(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "ID");
			
			RequestHelper helper = new RequestHelper(jdbc);
			String usersByRequestData = helper.getUsersByRequestData(reqId);			
			JsonObject request = new JsonObject();
						
			request.addProperty("TIMELINEID", helper.getTimelineId(reqId));
			request.addProperty("REQID", reqId);
			request.addProperty("users", usersByRequestData);

			json = FolhaReturnObject.createSuccessReturnObject("data", request);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar dados da requisição.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	public void getFuncsFromTransReqData(ServiceContext ctx) throws Exception {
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
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "ID");									
			// The SQL provider is built first from the request id and jsonInfo. It is then handed
			// both to the query that reads funcs and to createSuccessReturnObject together with
			// the list.
			FolhaSqlProvider sqlProvider = repository.providerFuncsFromTrans(jdbc, reqId, jsonInfo);
			JsonArray funcs = repository.getFuncsFromTransReqData(jdbc, reqId, jsonInfo, sqlProvider);

			result = FolhaReturnObject.createSuccessReturnObject("funcs", funcs, sqlProvider);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar requisição do funcionário.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same flow as getFuncsFromTransReqData, but for leave requests and with a DBUtils connection
	 * and no JapeSession.
	 */
	public void getFuncsFromAfasReqData(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "ID");
			
			FolhaSqlProvider sqlProvider = repository.providerFuncsFromAfast(jdbc, reqId, jsonInfo);
			
			JsonArray funcs = repository.getFuncsFromAfasReqData(jdbc, reqId, jsonInfo, sqlProvider);
			result = FolhaReturnObject.createSuccessReturnObject("funcs", funcs, sqlProvider);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar requisição de afastamento do funcionário.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			DBUtils.closeConnections(jdbc);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Sends the repository's DP list of employees for benefits as the reply unwrapped.
	 */
	public void loadFuncsBeneficio(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			json = repository.loadFuncsBeneficioAsDP(jdbc, jsonInfo);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao funcionários.", e);
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * The keys here are lower-case codEmp and codFunc, unlike most methods, which read upper-case
	 * keys.
	 */
	public void getBeneficiosFunc(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			json = repository.getBeneficiosFunc(jdbc, codEmp, codFunc);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao funcionários.", e);
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Replies under result with the employee data the repository finds for the request IDReq.
	 */
	public void getCodFuncAtualizadoPosAdmissao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
						
			JsonObject requestBody = ctx.getJsonRequestBody();	
			BigDecimal IDReq =  JsonUtils.getBigDecimal(requestBody, "IDReq");			
			
			response = FolhaReturnObject.createSuccessReturnObject("result", repository.getFuncReqFromID(jdbc, IDReq));		
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o código do funcionário admitido", e);
			if(context != null) context.setRollbackOnly();
			return;							
		} finally {
			ctx.setJsonResponse(response);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Tells whether an admission request asked for benefits. It counts TFPBENREQADM rows whose
	 * IDREQADM is the ORIGEMID of the TFPREQ row with id reqId. Unlike most methods, it rethrows
	 * failures instead of sending an error object.
	 */
	public void solicitouBeneficiosAdm(ServiceContext ctx) throws Exception {		
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		boolean solicitouBeneficiosAdm = false;
		JsonObject result = new JsonObject();		
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);						
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "reqId");							
					
			sql = new NativeSql(jdbc);
			// The subquery maps the request id to its origin id, so the count is taken over rows
			// of the admission request, not of TFPREQ.
			sql.appendSql("SELECT COUNT(*) AS QTD FROM TFPBENREQADM WHERE IDREQADM = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID)");
			sql.setNamedParameter("ID", reqId);						
			res = sql.executeQuery();
			
			if(res.next()){
				BigDecimal count = res.getBigDecimal("QTD"); 
				
				// The flag is true for any count above zero. For example, QTD 2 gives true and QTD
				// 0 gives false.
				if(count != null) {
					solicitouBeneficiosAdm = count.compareTo(BigDecimal.ZERO) > 0;
				}				
			}
			
			result.addProperty("solicitouBeneficiosAdm", solicitouBeneficiosAdm);			
			// The reply is set inside try, so on failure no reply is set here and the exception
			// propagates after cleanup.
			ctx.setJsonResponse(FolhaReturnObject.createSuccessReturnObject("result", result));
		} catch (Exception e) {			
			e.printStackTrace();
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			closeStatements(sql, res);
		}
	}
	
	/**
	 * Método desenvolvido para buscar um novo ID para alguma tabela.
	 * @param jdbc
	 * @param table
	 * @throws Exception
	 */
	private BigDecimal getNewId(final JdbcWrapper jdbc, final String table) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			sql = new NativeSql(jdbc);
			// Takes the highest ID of the given table. For example, 41 gives 42, and an empty
			// table makes MAX return NULL, which gives 1.
			sql.appendSql("SELECT MAX(ID) AS VAL FROM " + table);
			res = sql.executeQuery();
			// An aggregate without GROUP BY returns exactly one row, so the result of next() is
			// not checked.
			res.next();
			BigDecimal max = res.getBigDecimal(1);
			return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);			
		} catch (Exception e) {			
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);			
		}
	}

	/**
	 * Joins the user codes of the nodes with commas. For example, nodes with codes 3, 7 and 9 give
	 * "3,7,9". A null or empty list gives null rather than an empty string, and callers test for
	 * null.
	 */
	private String getCodUsuAsString(final ArrayList<UsuarioNode> lista) {
		if (lista == null || lista.size() == 0) {
			return null;
		}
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
	 * One repository lookup is called three times, with the letter choosing the list for each key:
	 * C for causas, F for fgts and R for rais. The eSocial reasons are loaded separately.
	 */
	public void getOpcoesAfastamento(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			json.add("causas", repository.getInfoAfastamento(jdbc, "C"));
			json.add("fgts", repository.getInfoAfastamento(jdbc, "F"));
			json.add("rais", repository.getInfoAfastamento(jdbc, "R"));
			json.add("motEsocial", repository.getInfoMotivoEsocial(jdbc));			
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar informacoes de afastamento.", e);
			if(context != null) context.setRollbackOnly();
			return;						
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Replies with the base's additional columns under colunasAdc, without a success wrapper.
	 */
	public void getColunasAdicionais(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			result.add("colunasAdc", repository.getColunasAdicionais(jdbc));						
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as colunas adicionais da base.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void getFullAttachments(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			String reqID = JsonUtils.getString(requestBody, "REQID");

			RequestHelper helper = new RequestHelper(jdbc);			
			// REQID arrives as a string and is parsed as a long. A non-numeric or decimal value
			// throws NumberFormatException and becomes the error reply.
			result = FolhaReturnObject.createSuccessReturnObject("anexos", helper.getFullAttachments(BigDecimal.valueOf(Long.parseLong(reqID))));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Starts from the repository's admission form for reqId. It adds the dependents and deficiency
	 * types, both read by RequisicoesAdmRepository with the same id. The error reply uses the
	 * exception's own message.
	 */
	public void getReqAdmForm(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonObject returnObj = new JsonObject();
		RequisicoesAdmRepository admRepository = new RequisicoesAdmRepository();
	
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();	
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);	
			
			BigDecimal ID = JsonUtils.getBigDecimal(ctx.getJsonRequestBody(), "reqId");
			result = repository.getReqAdmForm(jdbc, ID);
			result.add("dependentes", admRepository.getDataDependentesTFPREQADMDPD(jdbc, ID));
			result.add("tiposdeficiencias", JsonUtils.convertArrayToJsonArray(admRepository.getDataDeficienciasTFPRDEF(jdbc, ID)));
			returnObj = FolhaReturnObject.createSuccessReturnObject("reqAdmForm", result);			
		} catch (Exception e) {
			returnObj = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(returnObj);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Creates a portal user for a CPF and sends the welcome email. It requires a non-empty cpf,
	 * then a non-empty email, each failing with its own message. With flagRequisicao set, a CPF
	 * that already has access is returned as existeCPF instead. No failure path here marks the
	 * transaction for rollback.
	 */
	public void criarUsuarioPortalRH(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
	
			JsonObject requestBody = ctx.getJsonRequestBody();
			String cpf = JsonUtils.getString(requestBody, "cpf");
			String email = JsonUtils.getString(requestBody, "email");
			boolean ehRequisicao = JsonUtils.getBoolean(requestBody, "flagRequisicao");
			String host = JsonUtils.getString(requestBody, "host");
			
			if (cpf == null || "".equals(cpf)){
				result = FolhaReturnObject.createExceptionReturnObject("Para salvar o cadastro criando um usuário do Portal RH, o #CPF# deve ser preenchido.<br><br> #O USUÁRIO NÃO FOI CRIADO.#");
				// Returning inside try still runs finally, which sends this error object.
				return;
			}
			else if (email == null || "".equals(email)){
				result = FolhaReturnObject.createExceptionReturnObject("Para salvar o cadastro criando um usuário do Portal RH, o #EMAIL# deve ser preenchido.<br><br> #O USUÁRIO NÃO FOI CRIADO.#");
				return;
			} else {			
				PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
										
				try{
					boolean verificaSenha;
					String senha;
					// Only in the request flow is existing access checked first. Otherwise a new
					// user is always created with criarNovoUsuario and the email is sent.
					if(ehRequisicao){
						verificaSenha = helper.temAcessoAoPortalRH(cpf);
						//Se ja possue acesso ao portal retorna o cpf existente, caso contrario gera o acesso e envia email
						if(verificaSenha){
							result = FolhaReturnObject.createSuccessReturnObject("existeCPF", cpf);
						} else {
							senha = helper.criarNovoUsuario(cpf, true);
							result = helper.enviarEmailCriacaoUsuarioNovato(cpf,senha,host);
						}
						
					} else {
						
						senha = helper.criarNovoUsuario(cpf, true);
						result = helper.enviarEmailCriacaoUsuarioNovato(cpf,senha,host);
					}
				} catch (Exception e) {
					// Failures from the helper become an error object carrying their own message.
					// The outer catch only sees failures before this block, such as opening the
					// session.
					result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
				}
			}		
		} catch (Exception e) {		
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao criar usuário do Portal RH", e);
			e.printStackTrace();
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Returns the value as a Float, or null when the key is missing or holds JSON null. A
	 * non-numeric string makes getAsFloat throw.
	 */
	private Float getFloat(JsonObject json, String key){
		if(json.get(key)!= null && !json.get(key).isJsonNull()){
			return json.get(key).getAsFloat();	
		} else {
			return null;
		} 		
	}	
	
	/**
	 * The success object is created first, and eventos and empresa are added to it. The error
	 * reply carries only a message, without the exception.
	 */
	public void getEventos(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject eventos = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
			
			eventos = FolhaReturnObject.createSuccessReturnObject();
			eventos.add("eventos", repository.getEventos(jdbc, codEmp, codFunc, sequencia));
			eventos.add("empresa", repository.getEmpresa(jdbc, codEmp));	
			
		} catch (Exception e) {
			eventos = FolhaReturnObject.createExceptionReturnObject("Falha ao carregar a lista de eventos");
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(eventos);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same shape as getEventos. It replies with the events that count toward the dependent's
	 * pension, identified by codEmp, codFunc and sequencia.
	 */
	public void getIncidenciasPensaoDependente(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject incidencias = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
				
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
			
			incidencias = FolhaReturnObject.createSuccessReturnObject();
			incidencias.add("incidencias", repository.getIncidenciasPensaoDependente(jdbc, codEmp, codFunc, sequencia));	
		} catch (Exception e) {
			incidencias = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar eventos que incidem na pensão do dependente!", e);
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(incidencias);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void upEventosIncidentesDependente(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
				
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray adicionar = JsonUtils.getJsonArray(requestBody, "adicionar");			
			JsonArray excluir = JsonUtils.getJsonArray(requestBody, "excluir");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
			// tipo is null when absent and is passed through to both repository calls.
			String tipo = requestBody.has("tipo") ? JsonUtils.getString(requestBody, "tipo") : null;
			
			// Inserts run before deletes, and each step is skipped when its array is empty. On
			// success resultJson stays null, and that null is what finally sends.
			if (adicionar.size() > 0) {
				repository.insertTFPINC(jdbc, adicionar, codEmp, codFunc, sequencia, tipo);
			}
			
			if (excluir.size() > 0) {
				repository.deleteTFPINC(jdbc, excluir, codEmp, codFunc, sequencia, tipo);
			}
		} catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao realizar a inclusão de novos eventos!", e);
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(resultJson);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	public void getDadosAnterioresFuncionario(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String cpf = JsonUtils.getString(requestBody, "cpf");
			
			// Retorna os dados de um funcionario com o mesmo CPF :
			result = AdmissaoHelper.getFuncOldData(cpf, jdbc);
			// The helper's object is wrapped under dados. Failures reply with an error but do not
			// mark rollback.
			result = FolhaReturnObject.createSuccessReturnObject("dados", result);
		} catch (Exception e) {					
			result = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar informações anteriores do funcionário.", e);
			return;								
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Cancels a vacation request on behalf of the DP. The request is rebuilt from the body,
	 * validated for cancellation, and its stored id and current record are looked up. The stored
	 * status decides which cancellation runs. Any other status, or success, replies with an empty
	 * object.
	 */
	public void cancelarRequisicaoFerias(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject solicitacaoJson = JsonUtils.getJsonObject(requestBody, "solicitacao");
			BigDecimal codEmp           = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc          = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal nuSolicit        = JsonUtils.getBigDecimal(solicitacaoJson, "nuSolicit");
			Timestamp dtIniAqui         = JsonUtils.getTimestamp(solicitacaoJson, "dtIniAqui");
			Timestamp prevInicio        = JsonUtils.getTimestamp(solicitacaoJson, "prevInicio");			
			BigDecimal diasSolicitados  = JsonUtils.getBigDecimal(solicitacaoJson, "diasSolicitados");
			String adiantaDecTerc       = JsonUtils.getString(solicitacaoJson, "adiantamento13");
			BigDecimal diasAbonoPec     = JsonUtils.getBigDecimal(solicitacaoJson, "diasAbonoPec");									

			// This object is built from the client's fields only to find the stored id. It is then
			// replaced by the stored record read by that id, whose status is the one trusted
			// below.
			SolicitacaoFerias solicitacao = new SolicitacaoFerias(codEmp, codFunc, nuSolicit, prevInicio, diasSolicitados, adiantaDecTerc, diasAbonoPec, dtIniAqui, null);

			FeriasMaisHelper helper = new FeriasMaisHelper(dwfFacade, jdbc);
			
			// The cancellation check runs before any lookup or change, with the employee, the
			// acquisition start and the solicitation number.
			helper.validaCancelamentoFER(codEmp, codFunc, dtIniAqui, nuSolicit);
			
			BigDecimal id = helper.getIDSolicitacao(solicitacao);
			
			solicitacao = helper.getSolicitacaoPorId(id);

			String status = solicitacao.getStatus();

			String mensagem = "Solicitação cancelada pelo Departamento Pessoal.";

			// A (approved) and P (pending) take separate cancellation routines with the same
			// message. Any other status changes nothing and still replies with an empty object.
			if ("A".equals(status)) {
				helper.cancelarSolicitacaoFeriasAprovada(solicitacao, mensagem);
			} else if ("P".equals(status)) {
				helper.cancelarSolicitacaoFerias(solicitacao, mensagem);
			}			

		} catch (Exception e){					
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível cancelar a requisição.", e);
			return;								
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	public void getFuncsParaAtestado(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");			
			// Passes the funcionarios array to the repository and replies with the result under
			// funcionarios. Failures do not mark rollback.
			json = FolhaReturnObject.createSuccessReturnObject("funcionarios", repository.getFuncsParaAtestado(jdbc, funcionarios));
		} catch (Exception e) {						
			json = FolhaReturnObject.createExceptionReturnObject("Erro ao buscar informações anteriores do funcionário.", e);
			return;
		} finally {
			ctx.setJsonResponse(json);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);			
		}		
	}
	
	/**
	 * Cancels a rescission request. It is refused when a rescission calculation exists for the
	 * employee. Otherwise it updates the request status, deletes the prior notice if one was
	 * recorded, and updates the employee's situation. Any failure rolls back all three steps
	 * together.
	 */
	public void cancelarRequisicaoRescisao(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();	
			JsonObject request = JsonUtils.getJsonObject(requestBody, "requisicao");
			BigDecimal codEmp = JsonUtils.getBigDecimal(request, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(request, "CODFUNC");
			BigDecimal reqID = JsonUtils.getBigDecimal(requestBody, "REQID");

			//cria um timestamp para da data de criacao/inclusao da requisicao para realizar a pesquisa            
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// DTCRIACAO must follow the pattern yyyy-MM-dd HH:mm:ss. A value in another layout
			// makes parse throw, which becomes the error reply.
			Timestamp dataCriacao = new Timestamp(sdf.parse(JsonUtils.getString(request, "DTCRIACAO")).getTime());

			// The notice date is read before anything changes, and its absence later decides
			// whether a notice is deleted.
			Timestamp dataAviso = getDataAviso(jdbc, reqID);

			RequestHelper helper = new RequestHelper(jdbc);
			// "R" selects the rescission calculation. The null argument is passed as given.
			boolean existeCalculo = helper.verificarExistenciaCalculo(codEmp, codFunc, "R", null, jdbc);

			if(existeCalculo){				
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01464", new Exception("Não é possível cancelar requisição quando existe cálculo de rescisão. Para cancelar a requisição é necessário excluir o cálculo. "));
			}

			//atualiza status da requisicao
			updateStatusRequisicao(codEmp, codFunc, dataCriacao, jdbc, reqID);

			//verifica se houve a inclusao do aviso previo, se houver delete o aviso previo
			if (dataAviso != null) {
				deleteAvisoPrevio(codEmp, codFunc, dataAviso, jdbc);
			}

			//atualiza situacao do funcionario e história
			updateStatusFuncionario(codEmp, codFunc, jdbc);
		} catch (Exception e){					
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao cancelar requisição de rescisão..", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally{
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Cancels an approved position/salary change. Only the most recent approved request of that
	 * kind for the employee may be cancelled. Only a DP user with permission for this type may
	 * cancel it, and only when status is "2". The old position and salary are restored and the
	 * TFPREQ row is cancelled. Either step reporting false throws, and the rollback undoes the
	 * other.
	 */
	public void cancelarRequisicaoCargoSalario(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		boolean voltaCargoSalario = false;
		boolean cancelaTFPREQ = false;

		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject request = JsonUtils.getJsonObject(requestBody, "requisicao");
			String statusReq = JsonUtils.getString(requestBody, "status");
			BigDecimal reqId = JsonUtils.getBigDecimal(request, "reqId");

			RequestHelper helper = new RequestHelper(jdbc);
			BigDecimal origemId = helper.getOrigemId(reqId);
			// The employee's company and code come from the origin record of the request, not from
			// the body.
			RequisicaoCarSal requisicao = new RequisicaoCarSal(origemId, jdbc);
			boolean ehUltimaReqLancada = repository.verificaUltimaReqAprovada(jdbc, reqId, requisicao.getCodEmp(), requisicao.getCodFunc(), RequestType.CargoSalario);

			if(!ehUltimaReqLancada){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00968", new Exception("Não é possível cancelar esta requisição pois existe outra Requisição de Cargo/Salário mais recente. "
						+ "(Verificar Histórico do funcionário no Gerenciador de DP)"));
			} else {               
				BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
				boolean temPermissao = false;
				if (ProcessoManager.isDP(jdbc)){
					temPermissao = ProcessoManager.podeSolicitar(jdbc, RequestType.CargoSalario, EmployeeType.DP, codUsuLogado);
				} 

				// temPermissao stays false for users who are not DP, so they are always refused. A
				// status other than "2" is refused with the same message.
				if (!"2".equals(statusReq) || !temPermissao) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00969", new Exception("Seu usuário não tem permissão para cancelar esta requisição."));
				} else {
					voltaCargoSalario = repository.voltaCargoSalario(requisicao, jdbc);
					cancelaTFPREQ = repository.cancelarTFPREQ(jdbc, reqId, requisicao.getCodEmp(), requisicao.getCodFunc(), codUsuLogado);

					// Both steps run before the check. One returning false throws PES_E00970, and
					// the catch marks rollback, so the step that did succeed is undone too.
					if (!voltaCargoSalario || !cancelaTFPREQ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00970", new Exception("Erro ao cancelar a requisição de alteração de cargo/salário."));
					} 
				}
			}

		} catch (Exception e) {					
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao cancelar requisição de alteração de cargo e salário.", e);
			if(context != null) context.setRollbackOnly();
			return;								
		} finally {
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);		
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Same flow as cancelarRequisicaoCargoSalario, for personal-data changes. The old values are
	 * restored, the TFPACD record of the origin id is cancelled, and the TFPREQ row is cancelled.
	 * All three must report true, or the error rolls back everything.
	 */
	public void cancelarRequisicaoDadosCadastrais(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		boolean voltaValorAntigo = false;
		boolean cancelaTFPREQ = false;
		boolean cancelaTFPACD = false;

		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject request = JsonUtils.getJsonObject(requestBody, "requisicao");
			String statusReq = JsonUtils.getString(requestBody, "status");
			BigDecimal reqId = JsonUtils.getBigDecimal(request, "reqId");

			RequestHelper helper = new RequestHelper(jdbc);
			BigDecimal origemId = helper.getOrigemId(reqId);
			AjusteCadastral ajuste = new AjusteCadastral(origemId, jdbc);
			boolean ehUltimaReqLancada = repository.verificaUltimaReqAprovada(jdbc, reqId, ajuste.getCodEmp(), ajuste.getCodFunc(), RequestType.DadosCadastrais);

			if(!ehUltimaReqLancada){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00978", new Exception("Não é possível cancelar esta requisição pois existe outra Requisição de Dados Cadastrais mais recente. "
						+ "(Verificar Histórico do funcionário no Gerenciador de DP)"));
			} else {               
				BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
				boolean temPermissao = false;
				if (ProcessoManager.isDP(jdbc)){
					temPermissao = ProcessoManager.podeSolicitar(jdbc, RequestType.DadosCadastrais, EmployeeType.DP, codUsuLogado);
				} 

				if (!"2".equals(statusReq) || !temPermissao) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00979", new Exception("Seu usuário não tem permissão para cancelar esta requisição de dados cadastrais."));
				} else {
					voltaValorAntigo = repository.voltaValorAntigoDadosCadastrais(ajuste, jdbc);
					
					cancelaTFPACD = repository.cancelarTFPACD(jdbc, origemId);
					
					cancelaTFPREQ = repository.cancelarTFPREQ(jdbc, reqId, ajuste.getCodEmp(), ajuste.getCodFunc(), codUsuLogado);

					if (!voltaValorAntigo || !cancelaTFPACD || !cancelaTFPREQ) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00980", new Exception("Erro ao cancelar a requisição de alteração de Dados cadastrais."));
					} 
				}
			}

		} catch (Exception e) {					
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao cancelar requisição de dados cadastrais.", e);
			if(context != null) context.setRollbackOnly();
			return;								
		} finally {
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(result);		
			JapeSession.close(hnd);
		}
	}

	//exclui o aviso previo
	public void deleteAvisoPrevio(final BigDecimal codEmp,
								  final BigDecimal codFunc,
								  final Timestamp dataAviso,
								  final JdbcWrapper jdbc) throws Exception {
		// Thin delegation to the shared repository with the same arguments. The other wrappers
		// below follow the same pattern.
		repository.deleteAvisoPrevio(codEmp, codFunc, dataAviso, jdbc);
	}

	//atualiza a situacao do funcionario e a historia
	public void updateStatusFuncionario(final BigDecimal codEmp,
										final BigDecimal codFunc,
										final JdbcWrapper jdbc) throws Exception {
		repository.updateStatusFuncionario(codEmp, codFunc, jdbc);
	}

	//atualiza o status da requisicao
	public void updateStatusRequisicao(final BigDecimal codEmp,
									   final BigDecimal codFunc,
									   final Timestamp dataCriacao,
									   final JdbcWrapper jdbc,
									   final BigDecimal reqID) throws Exception {
		repository.updateStatusRequisicao(codEmp,codFunc,dataCriacao,jdbc,reqID);
	}

	//verifica se existe um calculo efetuado
	public void verificaExistenciaCalculo(final BigDecimal codEmp,
										  final BigDecimal codFunc,
										  final String tabela,
										  final JdbcWrapper jdbc) throws Exception {
		repository.verificaExistenciaCalculo(codEmp, codFunc, tabela, jdbc);
	}

	//seleciona a data do aviso previo da rescisao enviada para cancelar
	public Timestamp getDataAviso(final JdbcWrapper jdbc,
								  final BigDecimal reqID) throws Exception {
		return repository.getDataAviso(jdbc, reqID);
	}

	//busca o id da requisicao origem
	public BigDecimal getOrigemID(final BigDecimal codEmp,
								  final BigDecimal codFunc,
								  final Timestamp dataCriacao,
								  final JdbcWrapper jdbc) throws Exception {
		return repository.getOrigemID(codEmp,codFunc,dataCriacao,jdbc);
	}

	/**
	 * Looks up job-stability periods for the given employees at dataDemissao. Employees are first
	 * grouped by company into comma lists, so the repository receives one list per company.
	 */
	public void getEstabilidade(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = requestBody.getAsJsonArray("funcionarios");
			// dataDemissao is read with a direct get, so a missing key throws and becomes the
			// error reply. This method does not mark rollback.
			String dataDemissaoStr = requestBody.get("dataDemissao").getAsString();

			// Agrupar os funcionários por empresa
			JsonObject codEmpresas = new JsonObject();
			for (JsonElement funcionario : funcionarios) {
				JsonObject funcionarioJson = funcionario.getAsJsonObject();
				String codEmpresa = funcionarioJson.get("CODEMP").getAsString();
				String codFuncionario = funcionarioJson.get("CODFUNCLIDERADO").getAsString();
				// The first employee of a company starts its list, and later ones are appended
				// after a comma. For example, (CODEMP 1, func 10), (1, 12) and (2, 7) give
				// {"1":"10,12","2":"7"}.
				if (codEmpresas.get(codEmpresa) == null) {
					codEmpresas.addProperty(codEmpresa, codFuncionario);
				} else {
					String newCodFuncionario = codEmpresas.get(codEmpresa).getAsString() + ',' + codFuncionario;
					codEmpresas.addProperty(codEmpresa, newCodFuncionario);
				}
			}

			response = FolhaReturnObject.createSuccessReturnObject("estabilidades", repository.getInfoEstabilidade(jdbc, dataDemissaoStr, codEmpresas));
		} catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar periodo de estabilidade...", e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Converts "H:MM" text into total minutes: hours times 60 plus minutes. For example, "2:30"
	 * gives 150 and "10:05" gives 605. The text must contain a colon with a number on each side,
	 * or the split or BigDecimal parsing throws.
	 */
	private BigDecimal converteHorasMinutosEmMinutos(String qtdHoraExtra){
		BigDecimal conversao = BigDecimal.ZERO;

		String[] horaMinutos = qtdHoraExtra.split(":");
		BigDecimal hora = new BigDecimal(horaMinutos[0]);
		String minutos = horaMinutos[1];

		BigDecimal horasFlag;

		horasFlag = hora.multiply(BigDecimal.valueOf(60));
		conversao = horasFlag.add(new BigDecimal(minutos));

		return conversao;
	}

	/**
	 * Starts an overtime request from the HORASEXTRAS object. It converts qtdMaxima to minutes and
	 * refuses a second open or approved request for the same employee and date. It then inserts
	 * the overtime record and returns RequestData whose origin id is that record's key.
	 */
	private RequestHelper.RequestData iniciaReqHorasExtras(final JdbcWrapper jdbc, final JsonObject requestBody, final RequestHelper helper) throws Exception{
		JsonObject horasExtras = requestBody.getAsJsonObject("HORASEXTRAS");
		BigDecimal codEmp = JsonUtils.getBigDecimal(horasExtras, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(horasExtras, "codFunc");

		Timestamp dtHorasExtras = JsonUtils.getTimestamp(horasExtras, "dataHoraExtra");
		String qtdHoraExtra = JsonUtils.getString(horasExtras, "qtdMaxima");

		String motivo = JsonUtils.getString(horasExtras,"motivo");

		// The conversion runs before the duplicate check, so a malformed qtdMaxima fails first
		// with a parsing error.
		BigDecimal minutos = converteHorasMinutosEmMinutos(qtdHoraExtra);

		BigDecimal codOrig = null;

		try{
			//to-do: adicionar mensagem propriedades tfpmsg
			if(helper.temReqHorasExtrasPendenteOuAprovada(codFunc,codEmp,dtHorasExtras)){
				List<JsonObject> errors = new ArrayList<JsonObject>();

				JsonObject json = new JsonObject();
				json.addProperty("codEmp", codEmp);
				json.addProperty("codFunc", codFunc);

				errors.add(json);

				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00983", new IllegalStateException("O funcionário de código (" + codFunc+") já possui solicitação de Horas Extras em aberto."));
			}

			// The inserted row's key becomes codOrig, the origin id carried by the returned
			// RequestData.
			codOrig = repository.insertTFPREQHORAEXTRA(jdbc,codEmp, codFunc, dtHorasExtras, motivo, minutos);

		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}

		return new RequestHelper.RequestData(codEmp, codFunc, codOrig, RequestType.HorasExtras);//to-do: verificar esse RequestType de retorno
	}

	public void checkLimitacaoAbono(ServiceContext ctx) throws Exception{
		JsonObject result = new JsonObject();

		try{
			boolean isLimited = false;
			boolean liberaTd = false;
			
			try{
				// limita comes from FPABONOLIMITADO. It falls back to false when the lookup throws
				// or the value cannot be cast to boolean, since that exception is swallowed.
				isLimited = (boolean) FolhaUtils.getParameterByKey("FPABONOLIMITADO");
			}catch (Exception e){				
			}
			
			try{
				liberaTd = true;
			}catch (Exception e){				
			}
			
			result.addProperty("limita", isLimited);
			result.addProperty("libera", liberaTd);

		} catch (Exception e){
			result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Opens no session here. The employees and the dtLimite date go straight to
	 * PendenciaseSocialHelper, and the employees with pending eSocial items are returned under
	 * funcionariosPend.
	 */
	public void verificaPendenciaEsocialDataDemissao(ServiceContext ctx) throws Exception{
		JsonArray resultArray = new JsonArray();
		JsonObject result = new JsonObject();

		try{
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcionarios = requestBody.getAsJsonArray("funcionarios");
			Timestamp dtDemissao = JsonUtils.getTimestamp(requestBody, "dtLimite");

			resultArray = PendenciaseSocialHelper.verificaPendenciaEsocialDataDemissao(funcionarios, dtDemissao);

			result = FolhaReturnObject.createSuccessReturnObject("funcionariosPend", resultArray);
		} catch (Exception e){
			result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
			if(context != null) context.setRollbackOnly();
			return;			
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * On success no reply is set at all. Only a failure writes an error object, after marking
	 * rollback.
	 */
	public void incluiTipTab(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String TIPOTAB = JsonUtils.getString(requestBody, "TIPTAB");
			String DESCRTAB = JsonUtils.getString(requestBody, "DESCRICAO");

			repository.insertTFPTTB(jdbc, TIPOTAB, DESCRTAB);

		}catch (Exception e){
			if(context != null) context.setRollbackOnly();
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject("Falha ao inserir registro", e));
			e.printStackTrace();			
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void editaOuIncluiTipTab(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String TIPOTAB = JsonUtils.getString(requestBody, "TIPTAB");
			String DESCRTAB = JsonUtils.getString(requestBody, "DESCRICAO");
			String OPERACAO = JsonUtils.getString(requestBody, "OPERACAO");

			// OPERACAO, TIPTAB and DESCRICAO are passed unchanged to the repository's combined
			// update-or-insert. An empty success object is sent afterward.
			repository.updateOrInsetTFPTTB(jdbc,OPERACAO,TIPOTAB,DESCRTAB);
			json = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {			
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao inserir registro", e);
			if(context != null) context.setRollbackOnly();
			e.printStackTrace();
			return;						
		} finally {
			ctx.setJsonResponse(json);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public void getItensTFPTTB(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Replies with every TFPTTB item the repository returns, under itens.
			result = FolhaReturnObject.createSuccessReturnObject("itens", repository.getItensTFPTTB(jdbc));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar os itens da tabela TFPTTB ", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	public boolean existeRegTFPTTB(JdbcWrapper jdbc, String tipoTab) throws Exception {
		// Exposes the repository's existence check for a TFPTTB type to other callers, without
		// opening a session of its own.
		return repository.existeRegTFPTTB(jdbc, tipoTab);
	}

	/**
	 * The body is parsed and the line codes are joined before the session opens. An empty LINHAS
	 * leaves codLinhasPorVirgula null, and that null is passed to both repository calls. The SQL
	 * provider built first goes to the query and to the reply.
	 */
	public void getInfoTFPLIN(ServiceContext ctx) throws Exception{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		JsonArray linhas = new JsonArray();
		String codLinhasPorVirgula = null;

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			String tipoBen = JsonUtils.getString(requestBody, "TIPOBEN");
			linhas = JsonUtils.getJsonArray(requestBody, "LINHAS");
			Iterator<JsonElement> ite = linhas.iterator();

			if (linhas.size() > 0){
				codLinhasPorVirgula = retornaCODLINHASeparadasPorVirgula(ite);
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			FolhaSqlProvider sqlProvider = repository.providerInfoTFPLIN(jdbc, jsonInfo, tipoBen, codLinhasPorVirgula);
			result = FolhaReturnObject.createSuccessReturnObject("LINHAS", repository.getInfoTFPLIN(jdbc, jsonInfo, tipoBen, codLinhasPorVirgula, sqlProvider), sqlProvider);

		} catch (Exception e){
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar AS linhas TFPLIN.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Joins the CODLINHA of each element with commas. For example, elements with codes 3 and 7
	 * give "3,7". An empty iterator gives an empty string, though the caller only calls this for a
	 * non-empty array.
	 */
	private String retornaCODLINHASeparadasPorVirgula(final Iterator<JsonElement> ite) {
		StringBuilder CODLINHAs = new StringBuilder();
		String retorno = "";
		boolean first = true;
		while (ite.hasNext()) {
			JsonObject reg = ite.next().getAsJsonObject();
			BigDecimal CODLINHA = JsonUtils.getBigDecimal(reg, "CODLINHA");
			if (!first)
				CODLINHAs.append(",");
			CODLINHAs.append(CODLINHA);
			first = false;
		}
		retorno = CODLINHAs.toString();

		return retorno;
	}

	public void excluirDependente(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();

			// The outer test passes only when some key is missing. The inner tests then pick the
			// first missing key in the order CODEMP, CODFUNC, SEQUENCIA. All three share the code
			// PES_E01344 and differ only in message.
			if (!requestBody.has("CODEMP") || !requestBody.has("CODFUNC") || !requestBody.has("SEQUENCIA")){
			 	if (!requestBody.has("CODEMP")){
			 		throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código da Empresa do Dependente não informado."));
			 	}
				if (!requestBody.has("CODFUNC")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código do Funcionário do Dependente não informado."));
				}
				if (!requestBody.has("SEQUENCIA")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Sequência do Dependente não informada."));
				}
				
			}

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

			// The repository's object is sent as the reply directly.
			json = repository.excluirDependente(jdbc,codEmp,codFunc,sequencia);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir o Dependente.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Tells whether a dependent with NMDEP and CPFDEP was already sent to eSocial. Errors are
	 * rethrown, but finally still sends the result object, empty at that point, before the
	 * exception propagates.
	 */
	public void validarDependenteFoiEnviadoEsocial(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (!requestBody.has("NMDEP") || !requestBody.has("CPFDEP")){
				if (!requestBody.has("NMDEP")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Nome do Dependente não informado."));
				}
				if (!requestBody.has("CPFDEP")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("CPF do Dependente não informado."));
				}
			}

			String nmDep = JsonUtils.getString(requestBody, "NMDEP");
			String cpfDep = JsonUtils.getString(requestBody, "CPFDEP");

			result.addProperty("enviadoAoEsocial",repository.validarDependenteFoiEnviadoEsocial(jdbc,nmDep,cpfDep));

		} catch (Exception e) {
			throw e;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same shape as validarDependenteFoiEnviadoEsocial, also requiring CODEMP and CODFUNC. It
	 * replies with temMovsDpd from the repository's check for plan movements of that dependent.
	 */
	public void validarHouveMovsEmPlanosDoDependente(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			if (!requestBody.has("NMDEP") || !requestBody.has("CPFDEP") || !requestBody.has("CODEMP") || !requestBody.has("CODFUNC")){
				if (!requestBody.has("NMDEP")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Nome do Dependente não informado."));
				}
				if (!requestBody.has("CPFDEP")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("CPF do Dependente não informado."));
				}
				if (!requestBody.has("CODEMP")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código da Empresa do Dependente não informado."));
				}
				if (!requestBody.has("CODFUNC")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código do Funcionário do Dependente não informado."));
				}
			}

			String nmDep = JsonUtils.getString(requestBody, "NMDEP");
			String cpfDep = JsonUtils.getString(requestBody, "CPFDEP");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			result.addProperty("temMovsDpd",repository.validarHouveMovsEmPlanosDoDependente(jdbc, nmDep, cpfDep, codEmp, codFunc));
		} catch (Exception e) {
			throw e;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Replies with temIncidencia for the employee. A missing CODEMP or CODFUNC throws, and finally
	 * still sends the empty result before the exception propagates.
	 */
	public void validarTemIncidenciaFuncionario(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			if (!requestBody.has("CODEMP") || !requestBody.has("CODFUNC")){
				if (!requestBody.has("CODEMP")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código da Empresa do Dependente não informado."));
				}
				if (!requestBody.has("CODFUNC")){
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código do Funcionário do Dependente não informado."));
				}
			}
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			result.addProperty("temIncidencia",repository.validarTemIncidenciaFuncionario(jdbc, codEmp, codFunc));
		} catch (Exception e) {
			throw e;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Loads the employee's acquisition periods for the vacation screen. It adds the abono limit,
	 * admission date, maximum vacation days and latest acquisition start, each with a default when
	 * absent. Dates are formatted dd/MM/yyyy, and everything is wrapped under resultado. Failures
	 * reply with an error but do not mark rollback.
	 */
	public void getFeriasFuncionario(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = null;
			BigDecimal codFunc = null;
			// Presence and non-null checks use separate codes: PES_E01467 when a key is missing,
			// PES_E01468 when a key is present but yields no number.
			if ((!requestBody.has("codEmp")) || (!requestBody.has("codFunc"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01467", new Exception("Empresa/Funcionário não informado(s)."));
			}
			codEmp = JsonUtils.formatToBigDecimal(requestBody, "codEmp");
			codFunc = JsonUtils.formatToBigDecimal(requestBody, "codFunc");
			if ((codEmp == null) || (codFunc == null)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01468", new Exception("Empresa/Funcionário não pode ser nulo."));
			}
			// The removed keys are dropped from this object in place. The same object then feeds
			// getFeriasFunc and the DTADM and DIASFERIAS reads below.
			JsonObject dados = limpaCampos(FolhaUtils.getDadosFunc(codEmp, codFunc));

			JsonArray feriasFunc = getFeriasFunc(jdbc, codEmp, codFunc, dados);
			result.add("feriasGozadas", feriasFunc);

			// FPABONO defaults to 10 when the parameter is missing or zero. The cast requires the
			// stored value to be an Integer.
			Integer fpAbono = (Integer) FolhaUtils.getParameterByKey("FPABONO");

			if ((fpAbono == null) || (fpAbono == 0)) {
				fpAbono = 10;
			}
			result.addProperty("FPABONO", fpAbono);

			// DTADM must be present, or formatting a null Timestamp throws and the error reply is
			// sent.
			result.addProperty("DTADM", sdf.format(JsonUtils.getTimestamp(dados, "DTADM")));
			BigDecimal diasFer = JsonUtils.getBigDecimal(dados, "DIASFERIAS");
			// Zero or missing DIASFERIAS means 30 days, the same default getFeriasFunc applies.
			if ((diasFer == null) || (BigDecimal.ZERO.compareTo(diasFer) == 0)) {
				diasFer = BigDecimal.valueOf(30L);
			}
			result.addProperty("MAXDIASFER", diasFer);

			// With no acquisition period recorded, the admission date stands in as the latest
			// acquisition start.
			Timestamp dtIniAqui = RequisicoesRepository.getMaxDtIniAqui(jdbc, codEmp, codFunc);
			if (dtIniAqui == null) {
				dtIniAqui = JsonUtils.getTimestamp(dados, "DTADM");
			}
			result.addProperty("MAXDTINIAQUI", sdf.format(dtIniAqui));

			result = FolhaReturnObject.createSuccessReturnObject("resultado", result);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar períodos aquisitivos.", e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Removes SALBASE, NOMEFUNC and VINCULO from the given object in place and returns the same
	 * instance, not a copy.
	 */
	private static JsonObject limpaCampos(JsonObject dados) throws Exception {
		dados.remove("SALBASE");
		dados.remove("NOMEFUNC");
		dados.remove("VINCULO");

		return dados;
	}

	/**
	 * Turns the employee's vacation rows into JSON. It annotates each with its status from
	 * verificaQuitacao, the days used (NUMDIASFER plus ABONOPEC from the per-period maxima), the
	 * abono used and the highest sequence. Paid periods also get DTSAIDA and REFERENCIA. With no
	 * rows it returns an empty array and skips both status reads.
	 */
	public static JsonArray getFeriasFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject dadosFunc) throws Exception {
		JsonArray result = new JsonArray();
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CODEMP", codEmp);
			params.put("CODFUNC", codFunc);
			// Newest acquisition period first, and within one period the highest sequence first.
			// The result array keeps this order.
			String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC ORDER BY DTINIAQUI DESC, SEQUENCIA DESC ";
			List<Ferias> ferias = Ferias.findByCriteria(jdbc, where, params);
			// Zero or missing DIASFERIAS means 30 days.
			BigDecimal maxDiasFerias = JsonUtils.getBigDecimalOrZero(dadosFunc, "DIASFERIAS");
			if (maxDiasFerias.compareTo(BigDecimal.ZERO) == 0) {
				maxDiasFerias = BigDecimal.valueOf(30L);
			}
			if ((ferias != null) && (ferias.size() > 0)) {
				JsonArray statusFer = RequisicoesRepository.retornaStatusFer(jdbc, codEmp, codFunc);
				JsonArray maxVals = RequisicoesRepository.getMaxValsFer(jdbc, codEmp, codFunc);
				for (JsonElement el : Ferias.toArray(ferias)) {
					JsonObject json = (JsonObject) el;
					Timestamp dtIni = JsonUtils.getTimestamp(json, "DTINIAQUI");
					BigDecimal sequencia = JsonUtils.getBigDecimal(json, "SEQUENCIA");
					String status = verificaQuitacao(statusFer, dtIni, sequencia);
					BigDecimal abono = getJsonKey(maxVals, dtIni, "ABONOPEC");
					BigDecimal numDiasFer = getJsonKey(maxVals, dtIni, "NUMDIASFER");
					BigDecimal maxSeq = getJsonKey(maxVals, dtIni, "SEQUENCIA");
					// Days used include the cash abono. For example, 20 vacation days with 10 sold
					// give 30.
					numDiasFer = numDiasFer.add(abono);
					// A paid period (Q) counts as fully used, regardless of the recorded days.
					// DTSAIDA is set to the acquisition end.
					if ("Q".equals(status)) {
						numDiasFer = maxDiasFerias;
						Timestamp dtFim = JsonUtils.getTimestamp(json, "DTFINAQUI");
						json.addProperty("DTSAIDA", TimeUtils.formataDDMMYYYY(dtFim));
						Calendar calendar = new GregorianCalendar();
						calendar.setTime(dtFim);
						// REFERENCIA is the first day of the acquisition end's month. For example,
						// an end on the 15th gives the 1st of that same month.
						calendar.set(Calendar.DAY_OF_MONTH, 1);
						json.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(calendar.getTime()));
					}
					json.addProperty("STATUS", status);
					json.addProperty("DIASUTILIZADOS", numDiasFer);
					json.addProperty("ABONOUTILIZADO", abono);
					json.addProperty("MAXSEQUENCIA", maxSeq);
					result.add(json);
				}
			}
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	/**
	 * Finds the first entry whose DTINIAQUI equals dtIni and returns its key, with a missing value
	 * read as zero. A null or empty array, or no matching entry, gives zero. That lets callers add
	 * the results without null checks.
	 */
	private static BigDecimal getJsonKey(JsonArray array, Timestamp dtIni, String key) {
		BigDecimal result = BigDecimal.ZERO;
		if ((array == null) || (array.size() <= 0)) {
			return result;
		}
		for (JsonElement el : array) {
			JsonObject obj = (JsonObject) el;
			Timestamp dtIniAqui = JsonUtils.getTimestamp(obj, "DTINIAQUI");
			if ((dtIniAqui != null) && (dtIni.compareTo(dtIniAqui) == 0)) {
				result = JsonUtils.getBigDecimalOrZero(obj, key);
				break;
			}
		}
		return result;
	}

	/**
	 * Status of one acquisition period and sequence. Q when QUITADO is S; otherwise C when
	 * CALCULADO is S; otherwise A. Q takes precedence over C. A period missing from the list, or
	 * an empty list, is A.
	 */
	private static String verificaQuitacao(JsonArray periodos, Timestamp dtIni, BigDecimal sequencia) {
		String result = "A";
		if ((periodos == null) || (periodos.size() <= 0)) {
			return result;
		}

		for (JsonElement el : periodos) {
			JsonObject obj = (JsonObject) el;
			Timestamp dtIniAqui = JsonUtils.getTimestamp(obj, "DTINIAQUI");
			BigDecimal seq = JsonUtils.getBigDecimal(obj, "SEQUENCIA");
			String quitado = JsonUtils.getString(obj, "QUITADO");
			String calculado = JsonUtils.getString(obj, "CALCULADO");
			if ((dtIniAqui != null) && (dtIni.compareTo(dtIniAqui) == 0) && (seq.compareTo(sequencia) == 0)) {
				result = "S".equals(quitado) ? "Q" : "S".equals(calculado) ? "C" : "A";
				break;
			}
		}
		return result;
	}

	/**
	 * Deletes one acquisition period identified by CODEMP, CODFUNC, DTINIAQUI and SEQUENCIA.
	 * Missing keys, null values and an unknown record are refused, each with its own code.
	 * Deletion is also refused when the period is paid or already has a REFERENCIA (calculated).
	 * Success replies with an empty object; failures do not mark rollback.
	 */
	public void delAquisitivo(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = null;
			BigDecimal codFunc = null;
			Timestamp dtIniAqui = null;
			BigDecimal sequencia = null;
			if ((!requestBody.has("CODEMP")) || (!requestBody.has("CODFUNC")))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01469", new Exception("Empresa/Funcionário não informado(s)."));
			if ((!requestBody.has("DTINIAQUI")) || (!requestBody.has("SEQUENCIA")))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01470", new Exception("Dt. Ini. Aquisitivo/Sequência não informado(s)."));
			codEmp = JsonUtils.formatToBigDecimal(requestBody, "CODEMP");
			codFunc = JsonUtils.formatToBigDecimal(requestBody, "CODFUNC");
			dtIniAqui = JsonUtils.getTimestamp(requestBody, "DTINIAQUI");
			sequencia = JsonUtils.formatToBigDecimal(requestBody, "SEQUENCIA");
			if ((codEmp == null) || (codFunc == null))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01471", new Exception("Empresa/Funcionário não pode ser nulo."));
			if ((dtIniAqui == null) || (sequencia == null))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01472", new Exception("Dt. Ini. Aquisitivo/Sequência não pode ser nulo."));
			Ferias ferias = Ferias.findByPK(jdbc, codEmp, codFunc, dtIniAqui, sequencia);
			if (ferias == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01473", new Exception(
						"Registro [CODEMP: " + codEmp + " | CODFUNC: " + codFunc + " | DTINIAQUI: " + dtIniAqui + " | SEQUENCIA: " + sequencia + "]" + " não encontrado."));
			// The paid check uses the same status rows and rules as the screen, so a period shown
			// as Q cannot be deleted.
			JsonArray statusFer = RequisicoesRepository.retornaStatusFer(jdbc, codEmp, codFunc);
			if ("Q".equals(verificaQuitacao(statusFer, dtIniAqui, sequencia)))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01474", new Exception("Aquisitivo está @quitado. Não é possível #excluir#"));
			// Any REFERENCIA on the record counts as calculated, even when the status list says A.
			if (ferias.getREFERENCIA() != null) {
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01475", new Exception("Aquisitivo já @calculado@. Não é possível #excluir#"));
			}
			ferias.deleteByPK(jdbc, true);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Excluir o registro.", e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Decides whether an acquisition period still has days left, by comparing the period's maximum
	 * diasFerias with the recorded days plus abono. The first sequence needs strictly more room;
	 * sequence 2 or above also accepts equality. For example, max 30 against 20+10 is false for
	 * sequence 1 and true for sequence 2. No matching period keeps true, and the last matching row
	 * decides.
	 */
	private boolean restaDiasFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIni, BigDecimal diasFerias, BigDecimal diasSol) throws Exception
	{
		boolean result = true;
		JsonArray dados = RequisicoesRepository.getMaxValsFer(jdbc, codEmp, codFunc);
		for (JsonElement el : dados) {
			JsonObject obj = (JsonObject) el;
			if (dtIni.compareTo(JsonUtils.getTimestamp(obj, "DTINIAQUI")) == 0) {
				BigDecimal dias = JsonUtils.getBigDecimalOrZero(obj, "NUMDIASFER");
				BigDecimal abono = JsonUtils.getBigDecimalOrZero(obj, "ABONOPEC");
				BigDecimal sequencia = JsonUtils.getBigDecimalOrZero(obj, "SEQUENCIA");
				result = diasFerias.compareTo(dias.add(abono)) > 0;
				if (sequencia.compareTo(BigDecimal.valueOf(2L)) >= 0) {
					result = diasFerias.compareTo(dias.add(abono)) >= 0;
				}
			}
		}
		return result;
	}

	/**
	 * Inserts or edits one acquisition period from the aquisitivo object. Paid or calculated
	 * periods are refused. When the saved days fall below the maximum, the remainder goes to the
	 * next sequence of the same period. It then requires a positive day count and saves. Success
	 * replies with an empty object.
	 */
	public void insUpdAquisitivo(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			JsonObject requestBody = ctx.getJsonRequestBody();
			if (!requestBody.has("aquisitivo")) {
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01476", new Exception("Nada a fazer. Aquisitivo não encontrado."));
			}
			JsonObject aquisitivo = JsonUtils.getJsonObject(requestBody, "aquisitivo");

			BigDecimal codEmp = null;
			BigDecimal codFunc = null;
			Timestamp dtIniAqui = null;
			BigDecimal sequencia = null;

			if ((!aquisitivo.has("CODEMP")) || (!aquisitivo.has("CODFUNC")))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01477", new Exception("Empresa/Funcionário não informado(s)."));
			if ((!aquisitivo.has("DTINIAQUI")) || (!aquisitivo.has("SEQUENCIA")))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01478", new Exception("Dt. Ini. Aquisitivo/Sequência não informado(s)."));
			codEmp = JsonUtils.formatToBigDecimal(aquisitivo, "CODEMP");
			codFunc = JsonUtils.formatToBigDecimal(aquisitivo, "CODFUNC");
			dtIniAqui = JsonUtils.getTimestamp(aquisitivo, "DTINIAQUI");
			sequencia = JsonUtils.formatToBigDecimal(aquisitivo, "SEQUENCIA");

			if ((codEmp == null) || (codFunc == null))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01479", new Exception("Empresa/Funcionário não pode ser nulo."));
			if ((dtIniAqui == null) || (sequencia == null))
				throw
						(Exception) SKError.registry(TSLevel.ERROR, "PES_E01480", new Exception("Dt. Ini. Aquisitivo/Sequência não pode ser nulo."));
			Ferias ferias	= Ferias.findByPK(jdbc, codEmp, codFunc, dtIniAqui, sequencia);
			if (ferias != null) {
				JsonArray statusFer = RequisicoesRepository.retornaStatusFer(jdbc, codEmp, codFunc);
				if ("Q".equals(verificaQuitacao(statusFer, dtIniAqui, sequencia)))
					throw
							(Exception) SKError.registry(TSLevel.ERROR, "PES_E01481", new Exception("Aquisitivo está @quitado@. Não é possível #alterar#"));
				if (ferias.getREFERENCIA() != null)
					throw
							(Exception) SKError.registry(TSLevel.ERROR, "PES_E01482", new Exception("Aquisitivo já @calculado@. Não é possível #alterar#"));
			}
			// A record not found by its key is treated as a new period built from the same four
			// key values.
			boolean edicao = ferias != null;
			if (!edicao) {
				ferias = new Ferias(
						codEmp, 
						codFunc, 
						dtIniAqui, 
						sequencia
					);
			}
			// The stored day count is captured before fromJson overwrites it. The split for
			// sequence 2 or above needs the value as it was before the edit. For a new record it
			// is the constructor's value.
			BigDecimal diasFeriasAntesDaAlteracao = ferias.getNUMDIASFER();
			// fromJson copies the client's fields over the record, so every check below works on
			// the edited values.
			ferias.fromJson(aquisitivo);

			JsonObject dadosFunc	= FolhaUtils.getDadosFunc(codEmp, codFunc);
			BigDecimal diasFerias	= BigDecimal.ZERO;
			BigDecimal maxDiasFerias = JsonUtils.getBigDecimalOrZero(dadosFunc, "DIASFERIAS");
			if (maxDiasFerias.compareTo(BigDecimal.ZERO) == 0) {
				maxDiasFerias = BigDecimal.valueOf(30L);
			}
			// diasFerias is the edited NUMDIASFER plus ABONOPEC, each counting as zero when null.
			if (ferias.getNUMDIASFER() != null) {
				diasFerias = ferias.getNUMDIASFER();
			}
			if (ferias.getABONOPEC() != null) {
				diasFerias = diasFerias.add(ferias.getABONOPEC());
			}
			// The remainder is split off only when the edited total is below the maximum, and
			// either the period still has room or this is sequence 1. For example, max 30 with 20
			// days on sequence 1 qualifies.
			if ((diasFerias.compareTo(maxDiasFerias) < 0) && 
					((restaDiasFerias(jdbc, codEmp, codFunc, ferias.getDTINIAQUI(), maxDiasFerias, diasFerias)) || (sequencia.compareTo(BigDecimal.valueOf(1L)) == 0))) {
				// The next sequence is loaded, or created when it does not exist yet, with the
				// same employee and acquisition start.
				Ferias ferseq2 = Ferias.findByPK(jdbc, codEmp, codFunc, dtIniAqui, ferias.getSEQUENCIA().add(BigDecimal.ONE));
				if (ferseq2 == null) {
					ferseq2 = new Ferias(codEmp, codFunc, dtIniAqui, ferias.getSEQUENCIA().add(BigDecimal.ONE));
				}
				// For sequence 1 the next sequence gets max minus total: 30 - 20 = 10. For
				// sequence 2 or above it gets the pre-edit days minus the new total, for example
				// 15 - 10 = 5.
				ferseq2.setNUMDIASFER(maxDiasFerias.subtract(diasFerias));
				if (sequencia.compareTo(BigDecimal.valueOf(2L)) >= 0) {
					ferseq2.setNUMDIASFER(diasFeriasAntesDaAlteracao.subtract(diasFerias));
				}
				ferseq2.setDTFINAQUI(ferias.getDTFINAQUI());
				ferseq2.setDTALTER(ferias.getDTALTER());

				// The next sequence is saved only with a positive day count and only when the
				// edited record has DTSAIDA. Otherwise the computed values are discarded.
				if ((ferseq2.getNUMDIASFER() != null) && (BigDecimal.ZERO.compareTo(ferseq2.getNUMDIASFER()) < 0) && 
						(ferias.getDTSAIDA() != null)) {
					ferseq2.saveOrUpdate(jdbc, true);
				}
			}
			// Null days throw PES_E01483 and zero or negative days throw PES_E01484. Both are
			// checked on the edited record just before it is saved.
			if (ferias.getNUMDIASFER() == null) {
				throw
						(NullPointerException) SKError.registry(TSLevel.ERROR, "PES_E01483", new NullPointerException("Quantidade de dias de férias não pode ser nulo/vazio."));
			}
			if (BigDecimal.ZERO.compareTo(ferias.getNUMDIASFER()) >= 0) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01484", new IllegalArgumentException("Quantidade de dias de férias tem que ser maior que 0."));
			}
			ferias.saveOrUpdate(jdbc, true);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Salvar o registro.", e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	public void desfazerTransLoadFuncionarios(ServiceContext ctx) throws Exception {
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
			boolean listAll = requestBody.has("listAll") ? requestBody.get("listAll").getAsBoolean() : false;

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			// The SQL provider is built first from jsonInfo and CODEMP. It is then handed to the
			// query and to the reply together with the employees under FUNCS.
			FolhaSqlProvider sqlProvider = repository.providerDesfazerTransLoadFuncionario(jdbc, jsonInfo, codEmp);

			result = FolhaReturnObject.createSuccessReturnObject("FUNCS", repository.desfazerTransLoadFuncionarios(jdbc, jsonInfo, codEmp, sqlProvider), sqlProvider);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar os funcionarios", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Reverts a transfer recorded outside the system directly in TFPFUN. The employee becomes
	 * active again (SITUACAO 1), and the dismissal date, FGTS and RAIS leave codes, leave cause
	 * and transfer destination fields are cleared. It changes no other table, and failures do not
	 * mark rollback.
	 */
	public void desfazerTransferenciaDeForaDoSistema(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("UPDATE TFPFUN SET SITUACAO=1, DTDEM=NULL, AFASTFGTS=NULL, AFASTRAIS=NULL, ");
			sql.appendSql("CAUSAAFAST=NULL, DTTRANSFDEST=NULL, CNPJDESTTRANSF=NULL, CODMOTDESLIGTRANSF=NULL ");
			sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);		
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# esfazer a transferência.", e);
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Undoes a transfer between companies in the system. It is refused when the employee already
	 * has payroll or time records at the destination. Otherwise it reads the origin data and the
	 * requests made after the transfer, restores the origin employee's leave, transfer and
	 * situation data, and deletes the destination employee. The reply lists those later requests
	 * under REQS.
	 */
	public void desfazerTransferencia(ServiceContext ctx) throws Exception {
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codEmpDestino = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			// Payroll at the destination is checked before time records. The first one found
			// decides the message, PES_E01645 or PES_E01646.
			if (RequisicoesRepository.verificaSeFuncTemFolhaNaEmpresaDestino(jdbc, codEmpDestino, codFunc)){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01645", new Exception("Não foi possível #Desfazer a Transferência#, o funcionário selecionado possui folhas calculas na empresa de destino."));			
			} else if (RequisicoesRepository.verificaSeFuncTemPontoNaEmpresaDestino(jdbc, codEmpDestino, codFunc)){
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01646", new Exception("Não foi possível #Desfazer a Transferência#, o funcionário selecionado possui registro de ponto na empresa de destino."));
			}
			
			RequestHelper helper = new RequestHelper(jdbc);
	    // The origin company, code and transfer date are read from the destination record before
	    // anything changes. They drive every update below.
	    JsonObject funcOrigem = helper.getDadosFuncOrigem(codEmpDestino, codFunc);
			Timestamp dataTransferencia = JsonUtils.getTimestamp(funcOrigem, "DTTRANSFERENCIA");
			BigDecimal codEmpOrigem = JsonUtils.getBigDecimal(funcOrigem, "CODEMPORIG");
			BigDecimal codFuncOrigem = JsonUtils.getBigDecimal(funcOrigem, "CODFUNCORIG");
			
			// The requests after the transfer date are collected before the destination employee
			// is deleted, so they can still be found and returned to the caller.
			JsonArray requisicoesAposTransferencia = helper.buscaRequisicoesAposTransferencia(codEmpDestino, codFunc, dataTransferencia); 
			
			helper.updateDadosAfastamentoDesfazTrns(codEmpOrigem, codFuncOrigem);
			helper.updateDadosTransferenciaDesfazTrns(codEmpOrigem, codFuncOrigem);
			helper.updateSituacaoFuncDesfazTrns(codEmpOrigem, codFuncOrigem);
			helper.updateSituacaoFuncHistDesfazTrns(codEmpOrigem, codFuncOrigem, dataTransferencia);	
			// The destination employee is deleted last, after the origin record has been restored.
			// A failure at any step rolls back every earlier step.
			helper.deleteFuncionario(codEmpDestino, codFunc);
			
			result = FolhaReturnObject.createSuccessReturnObject("REQS", requisicoesAposTransferencia);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# Desfazer a transferência.", e);
			if(context != null) context.setRollbackOnly();
			return;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			ctx.setJsonResponse(result);
		}
	}
}
