package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EvolucaoSalarialMaisHelper;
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
import java.sql.Date;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

	// Resource id para o qual a sessão do portal é validada
	String resourceIdPortal = "unknown.resource.id";

	private JsonObject result;

	public void getFeriasGozadasFuncionario(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

			if (resourceIdPortal.equals(ctx.getResourceId())) {

				JsonObject sessao = null;

				if (requestBody.get("sessao").isJsonNull())
					throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00577",
							new PortalRHSessaoInvalidaException("Sessão inválida!"));
				else
					sessao = requestBody.getAsJsonObject("sessao");

				// Obtém os dados da sessão e valida a mesma
				String usuario = JsonUtils.getString(sessao, "usuario");
				String token = JsonUtils.getString(sessao, "token");
				PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

				// Verifica o acesso do portal às férias
				PortalRhMaisHelper.temAcessoFerias(codEmp);
			}

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			// Create helper
			FeriasMaisHelper helper = new FeriasMaisHelper(dwfEntityFacade, jdbc);
			JsonArray feriasGozadas = new JsonArray();

			feriasGozadas = helper.buscarFeriasGozadasPorFuncionario(codEmp, codFunc);

			result = FolhaReturnObject.createSuccessReturnObject("feriasGozadas", feriasGozadas);

		} catch (PortalRHAcessoProibidoException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as férias gozadas.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);

		}
	}

	public void getAnosParaEvolucaoSalarial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		JsonObject anos = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull())
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00578",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			else
				sessao = requestBody.getAsJsonObject("sessao");

			// Obtém os dados da sessão e valida a mesma
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");

			BigDecimal emp = new BigDecimal(codEmp);
			BigDecimal func = new BigDecimal(codFunc);

			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);

			// Verifica o acesso do portal à evolução salarial
			PortalRhMaisHelper.temAcessoEvolucao(codEmp);

			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queAnosParaEvSalarial.sql"));

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			JsonArray result = new JsonArray();

			String ano = null;

			while (res.next()) {
				if (ano == null) {
					// Add no array o primeiro item
					ano = new SimpleDateFormat("YYYY").format(new java.util.Date(res.getTimestamp("ANO").getTime()));
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("value", ano);
					resultJson.addProperty("data", ano);

					result.add(resultJson);
				}
				if (!ano.equals(new SimpleDateFormat("YYYY").format(new java.util.Date(res.getTimestamp("ANO").getTime())))) {
					ano = new SimpleDateFormat("YYYY").format(new java.util.Date(res.getTimestamp("ANO").getTime()));

					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("value", ano);
					resultJson.addProperty("data", ano);

					result.add(resultJson);
				}

			}

			anos = FolhaReturnObject.createSuccessReturnObject("anos", result);

		} catch (PortalRHAcessoProibidoException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			anos = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			anos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a evolução salarial.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			jdbc = null;
			hnd = null;

			ctx.setJsonResponse(anos);

		}

	}

	public void carregaAnaliseEvSalarialStackedChart(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;

		JsonObject jsonGrafico = null;
		JsonObject grafico = new JsonObject();

		try {

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull())
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00579",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			else
				sessao = requestBody.getAsJsonObject("sessao");

			// Obtém os dados da sessão e valida a mesma
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");

			BigDecimal emp = new BigDecimal(codEmp);
			BigDecimal func = new BigDecimal(codFunc);

			// Valida requisicao via objeto sessao
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);

			// Verifica o acesso do portal à evolução salarial
			PortalRhMaisHelper.temAcessoEvolucao(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			String ano = JsonUtils.getString(requestBody, "ano");

			// Criacao a classe de ajuda
			EvolucaoSalarialMaisHelper helper = new EvolucaoSalarialMaisHelper(dwfEntityFacade, jdbc);

			NativeSql sqlEvolucaoSalarial = helper.getSqlEvolucaoSalarialStackedChart(codEmp, codFunc, ano);

			res = sqlEvolucaoSalarial.executeQuery();

			if (!res.isBeforeFirst()) {
				res.close();
				res = null;
			} else {

				jsonGrafico = new JsonObject();
				jsonGrafico = helper.geraItensStackedChart(res);
			}

			grafico.add("grafico", jsonGrafico);

			grafico = FolhaReturnObject.createSuccessReturnObject("grafico", jsonGrafico);
		} catch (PortalRHAcessoProibidoException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de coluna da evolução salarial.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			// Devolve o gráfico na resposta
			ctx.setJsonResponse(grafico);

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			jdbc = null;
			hnd = null;

		}

	}

	public void carregaAnaliseEvSalarialEventosStackedChart(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject jsonGrafico = null;
		JsonObject grafico = new JsonObject();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = null;

			if (requestBody.get("sessao").isJsonNull())
				throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00580",
						new PortalRHSessaoInvalidaException("Sessão inválida!"));
			else
				sessao = requestBody.getAsJsonObject("sessao");

			// Obtém os dados da sessão e valida a mesma
			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");

			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");

			BigDecimal emp = new BigDecimal(codEmp);
			BigDecimal func = new BigDecimal(codFunc);

			// Valida requisicao via objeto sessao
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, emp, func);

			// Verifica o acesso do portal à evolução salarial
			PortalRhMaisHelper.temAcessoEvolucao(codEmp);

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			String ano = JsonUtils.getString(requestBody, "ano");

			String bloqueiaPortalRh = "N";
			bloqueiaPortalRh = ((Boolean) FolhaUtils.getParameterByKey("FPBLOQPORTALRH")).booleanValue() ? "S" : "N";

			// Criacao a classe de ajuda
			EvolucaoSalarialMaisHelper helper = new EvolucaoSalarialMaisHelper(dwfEntityFacade, jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT FOL.CODEMP, FOL.CODFUNC, FOL.CODEVENTO, FOL.VLREVENTO, FOL.TIPEVENTO, FOL.OBS, EVE.DESCREVENTO, FOL.INDICE, EVE.UNIDADE, FOL.TIPFOLHA, FOL.REFERENCIA, GRUPOEVENTO ");
			sql.appendSql("  FROM TFPFOL FOL ");
			sql.appendSql(" INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO ");

			if (bloqueiaPortalRh != null && !bloqueiaPortalRh.equals("") && bloqueiaPortalRh.equals("S"))
				sql.appendSql(" INNER JOIN TFPBAS BAS ON BAS.CODEMP = FOL.CODEMP AND BAS.CODFUNC = FOL.CODFUNC AND BAS.TIPFOLHA = FOL.TIPFOLHA AND BAS.REFERENCIA = FOL.REFERENCIA  ");

			sql.appendSql(" WHERE FOL.CODEMP = :CODEMP     AND ");
			sql.appendSql("      FOL.CODFUNC = :CODFUNC    AND ");
			sql.appendSql("   (FOL.REFERENCIA >= :DTINI AND FOL.REFERENCIA <= :DTFIM) AND ");
			sql.appendSql("   EVE.TIPEVENTO <> 0 AND ");
			sql.appendSql(" ( ( FOL.TIPFOLHA IN ('N','P','R','L') AND EVE.IMPHOLLERIT IN ('M','S') ) OR ");
			sql.appendSql("  ( FOL.TIPFOLHA = 'F'        AND EVE.IMPHOLLERIT IN ('F','S') ) OR ");
			sql.appendSql("    EVE.IMPHOLLERIT = 'S' ) AND ");
			sql.appendSql(" FOL.CODEVENTO = EVE.CODEVENTO ");

			if (bloqueiaPortalRh != null && !bloqueiaPortalRh.equals("") && bloqueiaPortalRh.equals("S"))
				sql.appendSql(" AND BAS.BLOQUEIAPORTALRH = 'N' ");

			sql.appendSql(" ORDER BY FOL.REFERENCIA ");

			String dtIni = "01/01/" + ano;
			String dtFim = "01/12/" + ano;

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtIni)));
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));

			res = sql.executeQuery();

			if (!res.isBeforeFirst()) {
				res.close();
				res = null;
			} else {

				jsonGrafico = new JsonObject();
				jsonGrafico = helper.geraItensEventoStackedChart(res);
			}

			grafico.add("grafico", jsonGrafico);

			grafico = FolhaReturnObject.createSuccessReturnObject("grafico", jsonGrafico);
		} catch (PortalRHAcessoProibidoException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoExpiradaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHSessaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (PortalRHRequisicaoInvalidaException e) {

			grafico = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} catch (Exception e) {

			grafico = FolhaReturnObject.createExceptionReturnObject("#Falha# ao criar o gráfico de classificação de eventos.", e);

			// Rollback da transação
			if (context != null)
				context.setRollbackOnly();

		} finally {

			// Devolve o gráfico na resposta
			ctx.setJsonResponse(grafico);

			if (jdbc != null)
				JdbcWrapper.closeSession(jdbc);

			if (hnd != null)
				JapeSession.close(hnd);

			jdbc = null;
			hnd = null;

			if (res != null) {
				res.close();
				res = null;
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
}
