package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.folha.exceptions.DataFinalExcedePeriodoException;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.InicioFeriasDiasException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.FeriadosNCompFeriasHelper;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

	String resourceIdPortal = "unknown.resource.id";

	public void alertasPeriodoSolicitado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal nuSolicit = JsonUtils.getBigDecimal(requestBody, "nuSolicit");
			Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");
			BigDecimal diasSolicitados = JsonUtils.getBigDecimal(requestBody, "diasSolicitados");

			FeriasMaisHelper helperFerias = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			helperFerias.validarPeriodoSolicitado(codEmp, codFunc, nuSolicit, prevInicio, diasSolicitados);
		} catch (DataFinalExcedePeriodoException e) {
			String mensagem = e.getMessage();
			result = FolhaReturnObject.createSuccessReturnObject("alerta", mensagem);
		} catch (InicioFeriasDiasException e) {
			String mensagem = e.getMessage();
			result = FolhaReturnObject.createSuccessReturnObject("alerta", mensagem);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	public void valida2DiasFerias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = null;

		JsonObject returnJson = new JsonObject();

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");

			FeriasMaisHelper feriasHelper = new FeriasMaisHelper(jdbc);
			Timestamp dataMax = feriasHelper.getDataMaxSolicitacao(prevInicio, codEmp, codFunc);

			if (dataMax.before(prevInicio)) {
				returnJson.addProperty("falhou", true);
				returnJson.addProperty("mensagem",
						"De acordo com a *Lei n\u00ba 13.467, de 2017* \u00e9 vedado o in\u00edcio das f\u00e9rias no per\u00edodo de *dois dias* que antecede feriado ou dia de repouso semanal remunerado. A data anterior mais pr\u00f3xima que atende a esse crit\u00e9rio \u00e9 no dia *"
								+ sdf.format(dataMax) + "*. Deseja solicitar as f\u00e9rias mesmo assim?");
			} else {
				returnJson.addProperty("falhou", false);
			}

			result = FolhaReturnObject.createSuccessReturnObject("validacao", returnJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	public void salvarSolicitacaoFerias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		SolicitacaoFerias solicitacao = null;

		JsonObject result = new JsonObject();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);

			helper.setCodUsuLogado(JsonUtils.getBigDecimal(requestBody, "usuarioLogado"));

			BigDecimal diasSolicitadosAnteriormente = BigDecimal.ZERO;
			BigDecimal diasVendidosAnteriormente = BigDecimal.ZERO;

			BigDecimal nuSolicit = JsonUtils.getBigDecimal(requestBody, "nuSolicit");
			BigDecimal diasSolicitados = JsonUtils.getBigDecimal(requestBody, "diasSolicitados");
			String adiantamento13 = JsonUtils.getString(requestBody, "adiantamento13");
			BigDecimal diasAbonoPec = JsonUtils.getBigDecimal(requestBody, "diasAbonoPec");
			Timestamp dtIniAqui = JsonUtils.getTimestamp(requestBody, "dtIniAqui");
			Timestamp prevInicio = JsonUtils.getTimestamp(requestBody, "prevInicio");

			JsonObject fdf = funcionarioDeFerias(jdbc, codEmp, codFunc, prevInicio, dtIniAqui, diasSolicitados);
			boolean temFerias = JsonUtils.getBoolean(fdf, "TEMFERIAS");
			Timestamp prevInicioAnt = JsonUtils.getTimestamp(fdf, "PREVINICIO");
			int diasSolicitadosAnt = JsonUtils.getInt(fdf, "DIASSOLICITADOS");

			if (temFerias)
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00573", new IllegalArgumentException(
						"Funcion\u00e1rio j\u00e1 estar\u00e1 de f\u00e9rias no per\u00edodo de: #" + sdf.format(prevInicioAnt) + "# at\u00e9 #"
								+ sdf.format(TimeUtils.dataAddDay(prevInicioAnt, diasSolicitadosAnt))));

			boolean adiantouFerias = false;
			if (!requestBody.get("adiantouFerias").isJsonNull()) {
				adiantouFerias = JsonUtils.getBoolean(requestBody, "adiantouFerias");
			}

			Boolean ehDP = JsonUtils.getBoolean(requestBody, "USUEHDP");

			if (ehDP == null) {
				ehDP = false;
			}

			// Validação de 2 dias antes de feriado ou repouso para o início das férias
			FeriasMaisHelper feriasHelper = new FeriasMaisHelper(jdbc);
			Timestamp dataMax = feriasHelper.getDataMaxSolicitacao(prevInicio, codEmp, codFunc);

			if (dataMax.before(prevInicio) && !ehDP) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00574",
						new Exception(
								"De acordo com a *Lei n\u00ba 13.467, de 2017* \u00e9 vedado o in\u00edcio das f\u00e9rias no per\u00edodo de *dois dias* que antecede feriado ou dia de repouso semanal remunerado. A data anterior mais pr\u00f3xima que atende a esse crit\u00e9rio \u00e9 no dia *"
										+ sdf.format(dataMax) + "*."));
			}

			JsonObject sessao = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				if (requestBody.get("sessao").isJsonNull())
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00575",
							new PortalRHSessaoInvalidaException("Sess\u00e3o inv\u00e1lida!"));

				sessao = requestBody.getAsJsonObject("sessao");

				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

				PortalRhMaisHelper.temAcessoFerias(codEmp);

				RequestHelper rHelper = new RequestHelper(jdbc);

				BigDecimal codUsu = new PortalRhMaisHelper(jdbc, dwfEntityFacade)
						.getCodUsu(JsonUtils.getString(sessao, "usuario"), codFunc, codEmp);

				if (!rHelper.canRequest(codUsu, ProcessoManager.RequestType.Ferias, EmployeeType.Employee)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00576", new Exception(
							"Voc\u00ea n\u00e3o tem autoriza\u00e7\u00e3o para fazer essa solicita\u00e7\u00e3o!"));
				}
			}

			if (!nuSolicit.equals(BigDecimal.ZERO)) {
				solicitacao = helper.buscarSolicitacaoPorPK(codEmp, codFunc, nuSolicit, dtIniAqui);

				diasSolicitadosAnteriormente = solicitacao.getDiasSolicitados();
				diasVendidosAnteriormente = solicitacao.getDiasAbonoPec();

				if ("A".equals(solicitacao.getStatus())) {
					helper.cancelarSolicitacaoFeriasAprovada(solicitacao, null);
					nuSolicit = BigDecimal.ZERO;
				}
			}

			// - Cancelando a RH anterior caso seja editado
			PortalRhMaisHelper helperPortal = new PortalRhMaisHelper(jdbc, dwfEntityFacade);
			JsonObject info = JsonUtils.getJsonObject(requestBody, "INFO");
			String usuario = null;
			if (sessao != null) {
				usuario = JsonUtils.getString(sessao, "usuario");
			} else {
				usuario = helperPortal.getUsuCPF(helper.getCodUsuLogado());
			}

			if (info != null && info.has("ehEdicaoReq")) {
				boolean ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
				if (ehEdicaoReq) {
					helperPortal.cancelarRequisicao(requestBody, usuario);
				}
			}

			if (nuSolicit.equals(BigDecimal.ZERO)) {
				solicitacao = helper.criarSolicitacao(codEmp, codFunc, dtIniAqui, prevInicio, diasSolicitados,
						adiantamento13, diasAbonoPec, true, adiantouFerias);
			} else {
				solicitacao.setDiasSolicitados(diasSolicitados);
				solicitacao.setPrevInicio(prevInicio);
				solicitacao.setAdiantaDecTerc(adiantamento13);
				solicitacao.setDiasAbonoPec(diasAbonoPec);
				solicitacao.setAdiantouFerias(adiantouFerias);

				helper.atualizarSolicitacao(solicitacao, diasSolicitadosAnteriormente, diasVendidosAnteriormente);
			}

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(solicitacao.getPrevInicio());

			int diasNaoComputados = FeriadosNCompFeriasHelper.qtdFeriadosPeriodo(codEmp, codFunc,
					solicitacao.getPrevInicio(),
					TimeUtils.dataAddDay(solicitacao.getPrevInicio(), solicitacao.getDiasSolicitados().intValue()));

			cal.add(GregorianCalendar.DATE,
					solicitacao.getDiasSolicitados().intValue() + diasNaoComputados - 1 + 1);

			FeriadoUtilFolha.getProximoDiaUtil(cal, helper.getCodCid(solicitacao), 1);

			Timestamp dataRetorno = new Timestamp(cal.getTimeInMillis());

			int saldo = helper.getSaldoDiasDisponivel(solicitacao);
			int faltPer = helper.apuraFaltasPeriodo(solicitacao);
			int saldoDiasAbonoPec = helper.getSaldoDiasAbonoPec(solicitacao);

			BigDecimal diasFerComFaltas = helper.diasFerComFaltas(faltPer);

			if (saldoDiasAbonoPec > (diasFerComFaltas.intValue() / 3))
				saldoDiasAbonoPec = diasFerComFaltas.intValue() / 3;

			solicitacao.setStatus("P");

			JsonObject solicitacaoJson = solicitacao.toJson();
			solicitacaoJson.addProperty("dataRetorno", sdf.format(dataRetorno));
			solicitacaoJson.addProperty("dtLimiteFer",
					solicitacao.getLimiteFeriasEmDobro() != null ? sdf.format(solicitacao.getLimiteFeriasEmDobro())
							: null);

			solicitacaoJson.addProperty("saldo", saldo);
			solicitacaoJson.addProperty("saldoDiasAbonoPec", saldoDiasAbonoPec);
			solicitacaoJson.addProperty("permiteEditar", true);
			solicitacaoJson.addProperty("feriadosNComp", diasNaoComputados);

			result = FolhaReturnObject.createSuccessReturnObject("solicitacao", solicitacaoJson);
		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
			}
			if (hnd != null) {
				JapeSession.close(hnd);
			}
			ctx.setJsonResponse(result);
		}
	}

	private JsonObject funcionarioDeFerias(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni,
			Timestamp datIniAqui, BigDecimal qtdDiasSol) throws Exception {
		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet rs = null;

		String query = new StringBuilder()
				.append("SELECT PREVINICIO, DIASSOLICITADOS FROM TFPSFE ")
				.append("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND STATUS = 'A' ")
				.append("AND ((:PREVINICIO BETWEEN PREVINICIO AND ")
				.append(jdbc.isSQLServer() ? (jdbc.getUserName() + ".") : "")
				.append("SNK_DATE_ADD(PREVINICIO, 'DD', DIASSOLICITADOS - 1))")
				.append(" OR (").append(jdbc.isSQLServer() ? (jdbc.getUserName() + ".") : "")
				.append("SNK_DATE_ADD(:PREVINICIO, 'DD', :DIASSOLICITADOS) BETWEEN PREVINICIO AND ")
				.append(jdbc.isSQLServer() ? (jdbc.getUserName() + ".") : "")
				.append("SNK_DATE_ADD(PREVINICIO, 'DD', DIASSOLICITADOS - 1)))").toString();
		result.addProperty("TEMFERIAS", false);

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("PREVINICIO", datIni);
			sql.setNamedParameter("DTINIAQUI", datIniAqui);
			sql.setNamedParameter("DIASSOLICITADOS", qtdDiasSol);
			rs = sql.executeQuery();

			if (rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
				result.addProperty("TEMFERIAS", true);
			}

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				if (rs != null)
					rs.close();
			} catch (Exception closeEx) {
				closeEx.printStackTrace();
			}
			if (sql != null)
				NativeSql.releaseResources(sql);
			rs = null;
			sql = null;
		}

		return result;
	}

	/**
	 * Retorna em um Json se a empresa permite férias antecipadas.
	 *
	 * @throws Exception
	 */
	public void getConfFeriasAntecipadasPorEmpresa(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject response = new JsonObject();
		JsonObject resultJson = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

			FeriasMaisHelper helper = new FeriasMaisHelper(dwfFacade, jdbc);

			resultJson.addProperty("permiteFeriasAntecip", helper.permiteFeriasAntecipadas(codEmp));
			response = FolhaReturnObject.createSuccessReturnObject("result", resultJson);

		} catch (Exception ex) {
			response = FolhaReturnObject.createExceptionReturnObject(
					"#N\u00e3o foi poss\u00edvel# trazer a configura\u00e7\u00e3o de Permite F\u00e9rias Antecipadas.", ex);
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(response);
			JapeSession.close(hnd);
		}
	}
}
