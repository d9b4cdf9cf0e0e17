package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.EmailHelper;
import br.com.meldaria.pes.model.helpers.PortalRhMaisHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {
	private JsonObject result;

    public void salvarAvaliacao(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        NativeSql sql = null;
        NativeSql sql1 = null;
        NativeSql update = null;
        NativeSql update1 = null;

        ResultSet rs = null;
        ResultSet rs1 = null;

        BigDecimal qtd = BigDecimal.ZERO;

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;

            if (!requestBody.get("sessao").isJsonNull())
                sessao = requestBody.getAsJsonObject("sessao");
            else
                throw SKError.registry(TSLevel.ERROR, "PES_E00550", new PortalRHSessaoInvalidaException("Sessão inválida!"));

            if (!requestBody.has("REF") || !requestBody.has("CICLO") || !requestBody.has("AVALIADOR") || !requestBody.has("AVALIADO")) {
                if (!requestBody.has("REF"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00554", new Exception("REF não informado."));

                if (!requestBody.has("CICLO"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00553", new Exception("CICLO não informado."));

                if (!requestBody.has("AVALIADOR"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00551", new Exception("AVALIADOR não informado."));

                if (!requestBody.has("AVALIADO"))
                    throw SKError.registry(TSLevel.ERROR, "PES_E00552", new Exception("AVALIADO não informado."));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            String status = JsonUtils.getString(requestBody, "STATUS");

            BigDecimal ano = JsonUtils.getBigDecimal(requestBody, "REF");
            BigDecimal ciclo = JsonUtils.getBigDecimal(requestBody, "CICLO");
            BigDecimal avaliado = JsonUtils.getBigDecimal(requestBody, "AVALIADO");
            BigDecimal avaliador = JsonUtils.getBigDecimal(requestBody, "AVALIADOR");
            JsonArray avaliacoes = JsonUtils.getJsonArray(requestBody, "AVALIACOES");

            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();

                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT COUNT(1) AS QTD FROM AD_TFPGOAL");
                sql.appendSql(" WHERE REF = :REF");
                sql.appendSql(" AND CICLO = :CICLO");
                sql.appendSql(" AND AVALIADOR = :AVALIADOR");
                sql.appendSql(" AND AVALIADO = :AVALIADO");

                sql.setNamedParameter("REF", ano);
                sql.setNamedParameter("CICLO", ciclo);
                sql.setNamedParameter("AVALIADO", avaliado);
                sql.setNamedParameter("AVALIADOR", avaliador);

                rs = sql.executeQuery();

                if (rs.next())
                    qtd = rs.getBigDecimal("QTD");

                if (qtd.compareTo(BigDecimal.ZERO) == 1) {
                    update = new NativeSql(jdbc);
                    update.appendSql("UPDATE AD_TFPGOAL");
                    update.appendSql(" SET STATUS = :STATUS");
                    update.appendSql(" WHERE REF = :REF");
                    update.appendSql(" AND CICLO = :CICLO");
                    update.appendSql(" AND AVALIADOR = :AVALIADOR");
                    update.appendSql(" AND AVALIADO = :AVALIADO");

                    update.setNamedParameter("STATUS", status);
                    update.setNamedParameter("REF", ano);
                    update.setNamedParameter("CICLO", ciclo);
                    update.setNamedParameter("AVALIADO", avaliado);
                    update.setNamedParameter("AVALIADOR", avaliador);

                    update.executeUpdate();
                } else {
                    update = new NativeSql(jdbc);
                    update.appendSql("INSERT INTO AD_TFPGOAL(REF, CICLO, AVALIADOR, AVALIADO, STATUS)");
                    update.appendSql(" VALUES(:REF, :CICLO, :AVALIADOR, :AVALIADO, :STATUS)");

                    update.setNamedParameter("REF", ano);
                    update.setNamedParameter("CICLO", ciclo);
                    update.setNamedParameter("AVALIADOR", avaliador);
                    update.setNamedParameter("AVALIADO", avaliado);
                    update.setNamedParameter("STATUS", status);

                    update.executeUpdate();
                }

                Iterator<JsonElement> iterator = avaliacoes.iterator();
                int countSuccess = 0;

                while (iterator.hasNext()) {
                    JsonObject avaliacao = iterator.next().getAsJsonObject();

                    String nota = JsonUtils.getString(avaliacao, "NOTA");
                    String comentario = JsonUtils.getString(avaliacao, "COMENTARIO");

                    if (!avaliacao.has("CRITERIO"))
                        throw SKError.registry(TSLevel.ERROR, "PES_E00555", new Exception("CRITERIO não informado."));

                    BigDecimal criterio = JsonUtils.getBigDecimal(avaliacao, "CRITERIO");

                    sql1 = new NativeSql(jdbc);
                    sql1.appendSql("SELECT COUNT(1) AS QTD FROM AD_TFPGOALDET");
                    sql1.appendSql(" WHERE REF = :REF");
                    sql1.appendSql(" AND CICLO = :CICLO");
                    sql1.appendSql(" AND AVALIADOR = :AVALIADOR");
                    sql1.appendSql(" AND AVALIADO = :AVALIADO");
                    sql1.appendSql(" AND CRITERIO = :CRITERIO");

                    sql1.setNamedParameter("REF", ano);
                    sql1.setNamedParameter("CICLO", ciclo);
                    sql1.setNamedParameter("AVALIADO", avaliado);
                    sql1.setNamedParameter("AVALIADOR", avaliador);
                    sql1.setNamedParameter("CRITERIO", criterio);

                    rs1 = sql1.executeQuery();

                    if (rs1.next())
                        qtd = rs1.getBigDecimal("QTD");

                    rs1.close();
                    NativeSql.releaseResources(sql1);

                    if (qtd.compareTo(BigDecimal.ZERO) == 1) {
                        update1 = new NativeSql(jdbc);
                        update1.appendSql("UPDATE AD_TFPGOALDET");
                        update1.appendSql(" SET NOTA = :NOTA,");
                        update1.appendSql(" COMENTARIOS = :COMENTARIOS");
                        update1.appendSql(" WHERE REF = :REF");
                        update1.appendSql(" AND CICLO = :CICLO");
                        update1.appendSql(" AND AVALIADOR = :AVALIADOR");
                        update1.appendSql(" AND AVALIADO = :AVALIADO");
                        update1.appendSql(" AND CRITERIO = :CRITERIO");

                        update1.setNamedParameter("REF", ano);
                        update1.setNamedParameter("CICLO", ciclo);
                        update1.setNamedParameter("AVALIADO", avaliado);
                        update1.setNamedParameter("AVALIADOR", avaliador);
                        update1.setNamedParameter("CRITERIO", criterio);
                        update1.setNamedParameter("NOTA", nota);
                        update1.setNamedParameter("COMENTARIOS", comentario);

                        update1.executeUpdate();

                        countSuccess++;

                        NativeSql.releaseResources(update1);
                    } else {
                        update1 = new NativeSql(jdbc);
                        update1.appendSql("INSERT INTO AD_TFPGOALDET(REF, CICLO, AVALIADOR, AVALIADO, CRITERIO, NOTA, COMENTARIOS)");
                        update1.appendSql(" VALUES (:REF, :CICLO, :AVALIADOR, :AVALIADO, :CRITERIO, :NOTA, :COMENTARIOS)");

                        update1.setNamedParameter("REF", ano);
                        update1.setNamedParameter("CICLO", ciclo);
                        update1.setNamedParameter("AVALIADO", avaliado);
                        update1.setNamedParameter("AVALIADOR", avaliador);
                        update1.setNamedParameter("CRITERIO", criterio);
                        update1.setNamedParameter("NOTA", nota);
                        update1.setNamedParameter("COMENTARIOS", comentario);

                        update1.executeUpdate();

                        countSuccess++;

                        NativeSql.releaseResources(update1);
                    }
                }

                if (avaliacoes.size() == countSuccess)
                    result = FolhaReturnObject.createSuccessReturnObject("mensagem", "Atualização feita com sucesso");
                else
                    result = FolhaReturnObject.createExceptionReturnObject("Algum UPDATE ou INSERT não foi realizado na classe salvarAvaliacao");
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("ERRO.", e);

            if (context != null)
                context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);

            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (rs1 != null) {
                rs1.close();
                rs1 = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (sql1 != null) {
                NativeSql.releaseResources(sql1);
                sql1 = null;
            }

            if (update != null) {
                NativeSql.releaseResources(update);
                update = null;
            }

            if (update1 != null) {
                NativeSql.releaseResources(update1);
                update1 = null;
            }

            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void getInfoUsuarioCard(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;

            if (!requestBody.get("sessao").isJsonNull())
                sessao = requestBody.getAsJsonObject("sessao");
            else
                throw SKError.registry(TSLevel.ERROR, "PES_E00556", new PortalRHSessaoInvalidaException("Sessão inválida!"));

            String usuario = JsonUtils.getString(sessao, "usuario");

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            String token = JsonUtils.getString(sessao, "token");

            if (PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token)) {
                hnd = JapeSession.open();

                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
                JsonObject dadosUsuario = helper.getInfoUsuarioCard(usuario, codFunc, codEmp);

                String cpf = JsonUtils.getString(dadosUsuario, "cpf");

                result = FolhaReturnObject.createSuccessReturnObject("usuario", dadosUsuario);
                result.add("empresas", helper.getEmpresasInfo(cpf));
            }
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);

            if (context != null)
                context.setRollbackOnly();
        } finally {
            if (hnd != null)
                JapeSession.close(hnd);

            ctx.setJsonResponse(result);
        }
    }

    public void getInfoUsuarioCompleta(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;
            if (!(requestBody.get("sessao").isJsonNull()))
                sessao = requestBody.getAsJsonObject("sessao");
            else
                throw SKError.registry(TSLevel.ERROR, "PES_E00557", new PortalRHSessaoInvalidaException("Sessão inválida!"));

            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);
            JsonObject dadosUsuario = helper.getInfoCompletaUsuario(usuario, codFunc, codEmp);
            result = FolhaReturnObject.createSuccessReturnObject("usuario", dadosUsuario);
        } catch (PortalRHSessaoExpiradaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null)
                context.setRollbackOnly();
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);

            if (context != null)
                context.setRollbackOnly();
        } finally {
            if (hnd != null)
                JapeSession.close(hnd);

            ctx.setJsonResponse(result);
        }
    }

	public void envioHoleriteEmail(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject sessao = (JsonObject) JsonUtils.getJsonElement(requestBody, "sessao");

			if (sessao == null || sessao.isJsonNull())
				throw SKError.registry(TSLevel.ERROR, "PES_E00558", new PortalRHSessaoInvalidaException("Sessão inválida!"));

			String usuario = JsonUtils.getString(sessao, "usuario");
			String token = JsonUtils.getString(sessao, "token");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

			String referenciaCompleta = JsonUtils.getString(requestBody, "referenciaCompleta");
			String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
			String email = EmailHelper.getEmailDestinatario(codEmp, codFunc);
			BigDecimal codUsu = FolhaUtils.getCodUsu(jdbc, codEmp, codFunc);
			String nomeFunc = new RequestHelper(jdbc).getNomeLiderado(codUsu);
			String docParameter = PortalRhMaisHelper.getDocParameter(tipFolha);
			JsonObject params = PortalRhMaisHelper.buildParams(tipFolha, codEmp, codFunc, referenciaCompleta);
			JsonObject dialogOptions = PortalRhMaisHelper.buildDialogOptions(tipFolha, referenciaCompleta, nomeFunc);
			JsonObject relParams = PortalRhMaisHelper.buildRelParams(params, dialogOptions);
			boolean enviado = EmailHelper.enviarRelatorioEmail(dwfFacade, docParameter, relParams, email);

			if (enviado) {
				result = FolhaReturnObject.createSuccessReturnObject("success", "Email enviado com sucesso!");
				result.addProperty("email", email);
			}

		} catch (PortalRHSessaoExpiradaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null)
				context.setRollbackOnly();
		} catch (PortalRHSessaoInvalidaException e) {
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

			if (context != null)
				context.setRollbackOnly();
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Erro ao enviar o holerite via e-mail.", e);

			if (context != null)
				context.setRollbackOnly();
		} finally {
			if (result != null)
				ctx.setJsonResponse(result);

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}
