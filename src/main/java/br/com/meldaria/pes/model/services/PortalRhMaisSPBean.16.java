package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.BeneficiosHelper;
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
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import javax.ejb.SessionBean;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

    /**
     * Lists the leave requests of one employee as JSON, one object per request, with formatted
     * dates, status text and attachments. An employee with no matches yields an empty array, never
     * null.
     */
    private JsonArray getDetalhesAfastamento(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {

        JsonArray data = new JsonArray();
        JsonObject afast = null;
        ResultSet res = null;
        NativeSql sql = null;
        // The formatter is local to this call, so it is not shared between threads. Dates come out
        // like 05/03/2024 14:30.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            RequestHelper helper = new RequestHelper(jdbc);
            // obter parametros da consulta
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            String ehAfastamento = JsonUtils.getString(requestBody, "ehAfastamento");

            // montar query para consulta das requisições de afastamento
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql("   REQ.ID AS REQID ");
            sql.appendSql("   ,REQ.STATUS ");
            sql.appendSql("   ,AFAS.ID AS AFAS_ID ");
            sql.appendSql("   ,(SELECT DESCRHISTOCOR FROM TFPHIS WHERE CODHISTOCOR =AFAS.CODHISTOCOR) AS DESCRHISTOCOR");
            sql.appendSql("   ,AFAS.DESCRICAO ");
            sql.appendSql("   ,AFAS.DTINICOCOR ");
            sql.appendSql("   ,AFAS.DTFINALCOR ");
            sql.appendSql("   ,AFAS.DTPREVRET ");
            sql.appendSql("   ,AFAS.RECORRENTE ");
            sql.appendSql("   ,AFAS.EHAFASTAMENTO ");
            sql.appendSql(" FROM ");
            // Each leave record may be linked to several TFPREQ rows through ORIGEMID. The
            // ORIGEMTIPO filter keeps only those of type 'F', and each linked request becomes its
            // own entry in the result.
            sql.appendSql("     TFPREQAFAS AFAS INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = AFAS.ID ");
            sql.appendSql(" WHERE ");
            sql.appendSql("     AFAS.CODEMP=:CODEMP AND AFAS.CODFUNC=:CODFUNC AND AFAS.EHAFASTAMENTO=:EHAFASTAMENTO ");
            sql.appendSql("     AND REQ.ORIGEMTIPO ='F'");

            // definir valores dos parâmetros da consulta
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("EHAFASTAMENTO", ehAfastamento);


            // executar consulta
            res = sql.executeQuery();

            // enquanto houverem itens
            while (res.next()) {
                // inicializar json object p preenchamento
                afast = new JsonObject();
                BigDecimal reqID = res.getBigDecimal("REQID");
                afast.addProperty("reqId", reqID);
                afast.addProperty("status", res.getString("STATUS"));
                afast.addProperty("AFAS_ID", res.getBigDecimal("AFAS_ID"));
                afast.addProperty("descrHistOcor", res.getString("DESCRHISTOCOR"));
                afast.addProperty("descricao", res.getString("DESCRICAO"));
                Timestamp init = res.getTimestamp("DTINICOCOR");
                // DTINICOCOR is formatted without a null check, unlike the two end dates below, so
                // every matching row is expected to carry a start date.
                String inicio = sdf.format(init);
                afast.addProperty("dtIniOcor", inicio);
                // Missing end and expected-return dates go out as empty strings rather than being
                // left off, so the client always receives both keys.
                if (res.getTimestamp("DTFINALCOR") != null) {
                    Timestamp fim = res.getTimestamp("DTFINALCOR");
                    String f = sdf.format(fim);
                    afast.addProperty("dtFinalOcor", f);
                } else {
                    afast.addProperty("dtFinalOcor", "");
                }
                if (res.getTimestamp("DTPREVRET") != null) {
                    Timestamp prev = res.getTimestamp("DTPREVRET");
                    String p = sdf.format(prev);
                    afast.addProperty("dtPrevRet", p);
                } else {
                    afast.addProperty("dtPrevRet", "");
                }
                afast.addProperty("recorrente", res.getString("RECORRENTE"));
                afast.addProperty("ehAfastamento", res.getString("EHAFASTAMENTO"));
                // The user code is looked up again for every row, but it depends only on codEmp
                // and codFunc, so every row gets the same value.
                afast.addProperty("statusText", helper.getRequestStatusText(reqID, FolhaUtils.getCodUsu(jdbc, codEmp, codFunc)));
                // The id is rebuilt through Long.parseLong, so REQID must hold a whole number that
                // fits in a long; a fractional or larger value throws NumberFormatException and
                // aborts the whole list.
                afast.add("anexos", getAttachments(jdbc, BigDecimal.valueOf(Long.parseLong(reqID.toString()))));
                data.add(afast);
            }

        } catch (Exception e) {
            // The exception is rethrown unchanged. The catch only exists so the finally block runs
            // cleanup.
            throw e;
        } finally {
            // The statement resources are released before the result set is closed, and both are
            // nulled. An exception from either step replaces any exception already being thrown.
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
        return data;

    }

    /**
     * Busca todos os benefícios disponíveis para o funcionário
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaFuncionario(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = (JsonObject) requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            result = BeneficiosHelper.getListaBeneficiosDisponiveisParaFuncionario(codEmp, codFunc, jdbc);
            // "temDep" is added to the helper's object, so that object must be a JSON object that
            // can still take new properties.
            result.addProperty("temDep", BeneficiosHelper.temDependente(codEmp, codFunc, jdbc));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            // The response is set even when an exception propagates. In that case it is still the
            // empty object built at the start, because result is only replaced on success.
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Busca todos os benefícios disponíveis para o funcionário e podem ser excluidos
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaExclusao(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = (JsonObject) requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);


            result = BeneficiosHelper.getListaBeneficiosDisponiveisParaExclusaoTitular(codEmp, codFunc, jdbc);


        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Busca todos os benefícios disponíveis para os dependentes
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaDependentes(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = (JsonObject) requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // Dados dos dependentes
            JsonArray dependentes = JsonUtils.getJsonArray(requestBody, "dependentes");

            // An empty dependent list returns the standard success object without opening any
            // database session. If the "dependentes" key is missing, size() is called on whatever
            // getJsonArray returns, with no check first.
            if (dependentes.size() > 0) {
                hnd = JapeSession.open();

                // Instancia JdbcWrapper.
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                result = BeneficiosHelper.getListaBeneficiosDisponiveisParaDependentes(codEmp, codFunc, dependentes, jdbc);
            } else {
                result = FolhaReturnObject.createSuccessReturnObject();
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Busca todos os benefícios disponíveis para os dependentes que podem ser excluidos
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getBeneficiosDisponiveisParaExclusaoDep(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = (JsonObject) requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
            JsonArray dependentes = JsonUtils.getJsonArray(requestBody, "dependentes");

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // The dependent list is read before validation here, but the database is still only
            // opened after validation passes and only when there is at least one dependent.
            if (dependentes.size() > 0) {
                hnd = JapeSession.open();

                // Instancia JdbcWrapper.
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);

                result = BeneficiosHelper.getListaBeneficiosDisponiveisParaExclusaoDependentes(codEmp, codFunc, dependentes, jdbc);
            } else {
                result = FolhaReturnObject.createSuccessReturnObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Busca todos os dependentes
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void getDependentesBenef(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            // Unlike the other benefit services, this one opens the database session before
            // validating the request, so even an invalid token costs a session.
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            // Dados da sessão
            JsonObject sessao = (JsonObject) requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();
            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            result = BeneficiosHelper.getDependentes(codEmp, codFunc, jdbc);

        } catch (Exception e) {
            // Both an error object is set as the response and the exception is rethrown, so the
            // caller gets the message and the container also sees the failure.
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao carregar dependentes", e);
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Método para solicitar inclusação e exclusão de benefícios.
     *
     * @param ctx Contexto do serviço com a requisição e a resposta.
     * @throws Exception
     */
    public void solicitarInclusaoExclusaoBeneficio(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Dados da sessão
            JsonObject sessao = (JsonObject) requestBody.getAsJsonObject("sessao");
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário
            BigDecimal codFunc = requestBody.get("codFunc").getAsBigDecimal();
            BigDecimal codEmp = requestBody.get("codEmp").getAsBigDecimal();

            // Validar request
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // Request outros dados
            String tipo = JsonUtils.getString(requestBody, "tipo");
            String requerinte = JsonUtils.getString(requestBody, "requerinte");
            // Dados do beneficio
            JsonObject beneficio = JsonUtils.getJsonObject(requestBody, "beneficio");
            // Dados dos dependentes
            JsonArray dependentes = JsonUtils.getJsonArray(requestBody, "dependentes");


            // abrir sessão
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, dwfFacade);

            // The user code is resolved once and reused for every request created below.
            BigDecimal codUsu = helper.getCodUsu(usuario, codFunc, codEmp);

            JsonObject info = JsonUtils.getJsonObject(requestBody, "INFO");
            if (info != null) {
                //Se for uma edição , a requisição anterior será cancelada. Se não for editar , deve-se inserir uma nova.
                boolean ehEdicaoReq = JsonUtils.getBoolean(info, "ehEdicaoReq");
                // On an edit, the previous request is cancelled before the new ones are created.
                // If creating a new one fails later, the cancellation has still been issued inside
                // the same session.
                if (ehEdicaoReq) helper.cancelarRequisicao(requestBody,usuario);
            }

            // One benefit request is started per dependent, using the detailed data loaded for
            // each. With no dependents, a single request is started for the employee alone, with a
            // null dependent.
            if (dependentes.size() > 0) {
                JsonArray dependentesDetalhes = BeneficiosHelper.getDetalhesDependentes(codEmp, codFunc, dependentes, jdbc);
                for (Iterator<JsonElement> iterator = dependentesDetalhes.iterator(); iterator.hasNext(); ) {
                    JsonObject dep = (JsonObject) iterator.next().getAsJsonObject();
                    BeneficiosHelper.iniciarRequisicaoBeneficio(codEmp, codFunc, beneficio, tipo, requerinte, dep, codUsu, jdbc);
                }
            } else {
                BeneficiosHelper.iniciarRequisicaoBeneficio(codEmp, codFunc, beneficio, tipo, requerinte, null, codUsu, jdbc);
            }

            result = FolhaReturnObject.createSuccessReturnObject();

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Erro ao enviar requisição de benefício.", e);
            e.printStackTrace();
            throw e;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Returns the portal theme configuration for the user tied to the session. Every failure is
     * turned into an error response instead of being thrown.
     */
    public void getTheme(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = new JsonObject();
        try {
            // obter parâmetros da requisição
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;
            // Gson returns null for a missing key, so a body without "sessao" fails here with
            // NullPointerException. It then falls into the generic catch and reports the theme
            // failure message, not the invalid-session one. Only an explicit JSON null takes the
            // invalid-session path.
            if (!requestBody.get("sessao").isJsonNull()) {
                sessao = requestBody.getAsJsonObject("sessao");
            } else {
                // The cast is needed because registry returns a general type. The error code
                // differs from the one used in setTheme, so the two failures can be told apart in
                // logs.
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00607", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }
            // Dados da sessão
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário

            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            // Verificar se  sessão é válida
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // abrir sessão
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            //verificar se o usuário existe
            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, entityFacade);
            BigDecimal codUsu = helper.getCodUsu(usuario, codFunc, codEmp);

            // obter parâmetros de configuração
            result = FolhaConfigUtils.getConfigurations(codUsu, 1);

        } catch (PortalRHSessaoExpiradaException e) {
            // Each handler returns normally instead of rethrowing, so the client always gets an
            // error object and the container never sees an exception. Rollback is requested only
            // when an EJB context is present.
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar o tema.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {

            // This method closes the Jape session before the JDBC session, the reverse of the
            // benefit services. Both calls are guarded against null, since either may never have
            // been opened.
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            // retornar resultado
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Saves the portal theme configuration for the user tied to the session. Validation and error
     * handling are the same as in getTheme.
     */
    public void setTheme(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = new JsonObject();
        try {
            // obter parâmetros da requisição
            JsonObject requestBody = ctx.getJsonRequestBody();

            JsonObject sessao = null;
            if (!requestBody.get("sessao").isJsonNull()) {
                sessao = requestBody.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00608", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }
            // Dados da sessão
            String usuario = JsonUtils.getString(sessao, "usuario");
            String token = JsonUtils.getString(sessao, "token");

            // Dados do funcionário


            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

            // Verificar se  sessão é válida
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            // abrir sessão
            hnd = JapeSession.open();

            // Instancia JdbcWrapper.
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            //verificar se o usuário existe
            PortalRhMaisHelper helper = new PortalRhMaisHelper(jdbc, entityFacade);
            BigDecimal codUsu = helper.getCodUsu(usuario, codFunc, codEmp);

            // The entire request body, session data included, is passed on to be saved. Only the
            // boolean success flag from saveConfiguration is returned to the client.
            resultJson.addProperty("success", PortalRhMaisHelper.saveConfiguration(ctx.getJsonRequestBody(), 1, codUsu));

        } catch (PortalRHSessaoExpiradaException e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (PortalRHSessaoInvalidaException e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } catch (Exception e) {
            // This reuses the same "load theme" failure text as getTheme, even though this path is
            // saving the theme.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar o tema.", e);
            if (context != null)
                context.setRollbackOnly();
            return;
        } finally {

            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            // retornar resultado
            ctx.setJsonResponse(resultJson);
        }
    }
}
