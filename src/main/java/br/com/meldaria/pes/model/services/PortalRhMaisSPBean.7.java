package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.FeriadoUtilFolha;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FeriadosNCompFeriasHelper;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

	String resourceIdPortal = "unknown.resource.id";

	private JsonObject getEmployeeDataDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		sql.appendSql("SELECT ACD.*, FUN.NOMEFUNC, FUN.EMAIL, FUN.ESTADOCIVIL, FUN.NIVESC FROM TFPACD ACD "
				+ "INNER JOIN TFPFUN FUN ON FUN.CODEMP=ACD.CODEMP AND FUN.CODFUNC=ACD.CODFUNC");
		sql.appendSql(" WHERE ID=:ID");
		sql.setNamedParameter("ID", reqID);
		ResultSet res = sql.executeQuery();
		if (!res.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00448",
					new Exception("Erro ao recuperar informações da requisição"));
		}

		JsonObject result = new JsonObject();

		String field = res.getString("CAMPO");
		String valor = "";

		if (field.equals("NOMEFUNC")) {
			result.addProperty("CAMPO", "Nome");
			result.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
			valor = AnalyticUtils.upperCaseFirsts(res.getString("VALOR"));
		} else if (field.equals("EMAIL")) {
			result.addProperty("CAMPO", "E-Mail");
			result.addProperty("ORG", AnalyticUtils.upperCaseFirsts(res.getString("VALORANTIGO")));
			valor = res.getString("VALOR").toLowerCase();
		} else if (field.equals("ESTADOCIVIL")) {
			result.addProperty("CAMPO", "Estado Civil");
			int aux = res.getInt("VALORANTIGO");
			result.addProperty("ORG", PortalRhMaisHelper.getEstadoCivil(aux));
			aux = Integer.parseInt(res.getString("VALOR"));
			valor = PortalRhMaisHelper.getEstadoCivil(aux);
		} else if (field.equals("NIVESC")) {
			result.addProperty("CAMPO", "Escolaridade");
			int aux = res.getInt("VALORANTIGO");
			result.addProperty("ORG", PortalRhMaisHelper.getNivelEsc(aux));
			aux = Integer.parseInt(res.getString("VALOR"));
			valor = PortalRhMaisHelper.getNivelEsc(aux);
		}

		result.addProperty("VALOR", valor);
		if (res != null) {
			res.close();
			res = null;
		}

		return result;
	}

	private JsonObject getAdressDetails(NativeSql sql, BigDecimal reqID) throws Exception {
		String query = "SELECT AEN.*, FUN.CODEND AS ENDFUN, FUN.NUMEND AS NUMFUN, FUN.COMPLEMENTO AS COMPFUN, FUN.CODBAI AS BAIFUN, FUN.CODCID AS CIDFUN, FUN.CEP AS CEPFUN "
				+ "FROM TFPAEN AEN, TFPFUN FUN WHERE AEN.ID = :ID AND AEN.CODEMP = FUN.CODEMP AND AEN.CODFUNC = FUN.CODFUNC";
		sql.appendSql(query);
		sql.setNamedParameter("ID", reqID);
		ResultSet rs = sql.executeQuery();
		
		JsonObject result = new JsonObject();
		
		if (rs.next()) {
			BigDecimal codEnd = rs.getBigDecimal("CODEND");
			String numEnd = rs.getString("NUMEND");
			String complemento = rs.getString("COMPLEMENTO");
			BigDecimal codBai = rs.getBigDecimal("CODBAI");
			BigDecimal codCid = rs.getBigDecimal("CODCID");
			String cep = rs.getString("CEP");
			
			if (codEnd != null) {
				String endString = PortalRhMaisHelper.getDescEndereco(codEnd);
				result.addProperty("DESCREND", endString);
			}
			
			if (numEnd != null && !numEnd.equals("")) {
				result.addProperty("NUMEND", numEnd);
			}
			
			if (complemento != null) {
				result.addProperty("COMPLEMENTO", complemento);
			}
			
			if (codBai != null) {
				String bairroString = PortalRhMaisHelper.getDescBairro(codBai);
				result.addProperty("DESCBAI", bairroString);
			}
			
			if (codCid != null) {
				String cidadeString = PortalRhMaisHelper.getDescCidade(codCid);
				result.addProperty("DESCCID", cidadeString);
			}
			
			if (cep != null && !cep.equals("")) {
				result.addProperty("CEP", cep);
			}
			return result;					
		}
		throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00570",
				new Exception("Erro ao recuperar informações da requisição de alteração de endereço."));
	}

	public void cancelarRequisicao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject sessao = requestBody.getAsJsonObject("sessao");
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

			JsonObject item = JsonUtils.getJsonObject(requestBody, "item");
			PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
			helper.cancelarRequisicao(item, usuario);

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cancelar a requisição.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	public void checkLimitacaoAbono(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();

		try {
			boolean isLimited = false;
			boolean liberaTd = false;
			try {
				isLimited = (Boolean) FolhaUtils.getParameterByKey("FPABONOLIMITADO");
			} catch (Exception e) {
			}
			try {
				liberaTd = true;
			} catch (Exception e) {
			}
			result.addProperty("limita", isLimited);
			result.addProperty("libera", liberaTd);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	public void getDadosParaCriarSolicitacao(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			JsonObject sessao = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00571",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
				PortalRhMaisHelper.temAcessoFerias(codEmp);
			}

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			JsonObject solicitacaoFerias = helper.gerarDadosIniciais(codEmp, codFunc);
			result = FolhaReturnObject.createSuccessReturnObject("solicitacaoFerias", solicitacaoFerias);

		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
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

	/**
	 * Traz todas as solicitações já criadas no SFE referentes a um funcionario.
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void getSolicitacoesFerias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			JsonObject sessao = null;
			if (resourceIdPortal.equals(ctx.getResourceId())) {
				if (requestBody.get("sessao").isJsonNull()) {
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00572",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				}
				sessao = requestBody.getAsJsonObject("sessao");
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");

				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);
				PortalRhMaisHelper.temAcessoFerias(codEmp);
			}

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);

			JsonArray solicitacoesFerias = new JsonArray();

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

			// Sempre cria e atualiza o registro no SFE
			helper.criarRegistroDaFerNaSfe(codEmp, codFunc, true);
			helper.removerSolicitacoesPassadas(codEmp, codFunc);

			ArrayList<SolicitacaoFerias> solicitacoes = new ArrayList<>();
			solicitacoes = helper.buscarSolicitacoesPorFuncionario(codEmp, codFunc);

			if (solicitacoes.size() > 0) {

				/*
				 * Todos esses dados ficam fixo durante um periodo aquisitivo caso seja de um
				 * periodo diferente reseta os dados no objeto
				 */
				Timestamp periodoAtual = solicitacoes.get(0).getDtIniAqui();
				java.util.Date dtFin = solicitacoes.get(0).getDtFinAqui();
				java.util.Date dtLimite = solicitacoes.get(0).getLimiteFeriasEmDobro();
				String strDtFinAqui = sdf.format(dtFin);
				String strDtLimiteFerias = sdf.format(dtLimite);
				Timestamp tsDtFinAqui = solicitacoes.get(0).getDtFinAqui();
				Timestamp tsDtIniAqui = solicitacoes.get(0).getDtIniAqui();
				Integer sequencia = solicitacoes.get(0).getSeqFer().intValue();

				Integer faltas = helper.atualizaFaltas(codEmp, codFunc, tsDtIniAqui, tsDtFinAqui, sequencia);
				int diasDescansados = helper.getDiasDescansados(solicitacoes.get(0));
				int saldo = helper.getSaldoDiasDisponivel(solicitacoes.get(0));
				int faltPer = helper.apuraFaltasPeriodo(solicitacoes.get(0));
				int saldoDiasAbonoPec = helper.getSaldoDiasAbonoPec(solicitacoes.get(0));
				BigDecimal diasFerComFaltas = helper.diasFerComFaltas(faltas);

				// dias abono deve ser no máximo 1/3 dos dias computados do gozo de ferias
				if (saldoDiasAbonoPec > (diasFerComFaltas.intValue() / 3)) {
					saldoDiasAbonoPec = diasFerComFaltas.intValue() / 3;
				}

				for (SolicitacaoFerias solicitacao : solicitacoes) {

					// Verifica se é um novo periodo pra atualizar esses dados.
					if (periodoAtual.compareTo(solicitacao.getDtIniAqui()) != 0) {

						diasDescansados = helper.getDiasDescansados(solicitacao);

						dtFin = solicitacao.getDtFinAqui();
						dtLimite = solicitacao.getLimiteFeriasEmDobro();
						strDtFinAqui = sdf.format(dtFin);
						strDtLimiteFerias = sdf.format(dtLimite);
						periodoAtual = solicitacao.getDtIniAqui();
						tsDtFinAqui = solicitacao.getDtFinAqui();
						tsDtIniAqui = solicitacao.getDtIniAqui();
						sequencia = solicitacao.getSeqFer().intValue();
						faltas = helper.atualizaFaltas(codEmp, codFunc, tsDtIniAqui, tsDtFinAqui, sequencia);

						faltPer = helper.apuraFaltasPeriodo(solicitacao);
						saldo = helper.getSaldoDiasDisponivel(solicitacao);
					}

					// Calcula a previsão de retorno com base nos dias solicitados e feriados que
					// não serão computados
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(solicitacao.getPrevInicio());

					// Verifica quantos feriados não computados caem no período solicitado
					int diasNaoComputados = FeriadosNCompFeriasHelper.qtdFeriadosPeriodo(codEmp, codFunc,
							solicitacao.getPrevInicio(), TimeUtils.dataAddDay(solicitacao.getPrevInicio(),
									solicitacao.getDiasSolicitados().intValue()));

					cal.add(Calendar.DATE, solicitacao.getDiasSolicitados().intValue() + diasNaoComputados);
					FeriadoUtilFolha.getProximoDiaUtil(cal, helper.getCodCid(solicitacao), 1);
					Timestamp dataRetorno = new Timestamp(cal.getTimeInMillis());

					boolean permiteEditar = false;
					String status = solicitacao.getStatus();

					if (status.equals("P") || status.equals("F")) {
						permiteEditar = true;
					} else if (status.equals("A")) {
						if (!TimeUtils.getNow().after(solicitacao.getPrevInicio()))
							permiteEditar = true;
					}

					JsonObject jsonSolicitacoes = new JsonObject();
					jsonSolicitacoes.addProperty("nuSolicit", solicitacao.getNuSolicit());
					jsonSolicitacoes.addProperty("dhSolicit", sdf.format(solicitacao.getDhSolicit()));
					jsonSolicitacoes.addProperty("status", solicitacao.getStatus());
					jsonSolicitacoes.addProperty("saldo", saldo);
					jsonSolicitacoes.addProperty("faltPer", faltPer);
					jsonSolicitacoes.addProperty("dtIniAqui", sdf.format(solicitacao.getDtIniAqui()));
					jsonSolicitacoes.addProperty("dtFinAqui", strDtFinAqui);
					jsonSolicitacoes.addProperty("dtLimiteFer", strDtLimiteFerias);
					jsonSolicitacoes.addProperty("prevInicio", sdf.format(solicitacao.getPrevInicio()));
					jsonSolicitacoes.addProperty("diasSolicitados", solicitacao.getDiasSolicitados());
					jsonSolicitacoes.addProperty("adiantamento13", solicitacao.getAdiantaDecTerc());
					jsonSolicitacoes.addProperty("diasAbonoPec", solicitacao.getDiasAbonoPec());
					jsonSolicitacoes.addProperty("diasDescansados", diasDescansados);
					jsonSolicitacoes.addProperty("observacao", solicitacao.getObservacao());
					jsonSolicitacoes.addProperty("dataRetorno", sdf.format(dataRetorno));
					jsonSolicitacoes.addProperty("saldoDiasAbonoPec", saldoDiasAbonoPec);
					jsonSolicitacoes.addProperty("permiteEditar", permiteEditar);
					jsonSolicitacoes.addProperty("feriadosNComp", diasNaoComputados);

					solicitacoesFerias.add(jsonSolicitacoes);
				}
			}

			result = FolhaReturnObject.createSuccessReturnObject("solicitacoesFerias", solicitacoesFerias);

		} catch (PortalRHAcessoProibidoException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (PortalRHRequisicaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as solicitações de férias.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);
			if (hnd != null)
				JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

}
