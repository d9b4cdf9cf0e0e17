package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHAcessoProibidoException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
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
import java.sql.Timestamp;
import javax.ejb.SessionBean;

/**
 * Portal RH service bean. Every public method reads a JSON body from the ServiceContext and always
 * writes a JSON response in its finally block. No exception leaves these methods; each failure
 * becomes an error return object and marks the transaction rollback-only.
 */
public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

    public void getExtratoDeBatidaDia(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            // A JSON null "sessao" counts as an invalid session. The exception is registered under
            // its error code and then thrown, so it is handled by the
            // PortalRHSessaoInvalidaException clause below.
            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00596",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            // Checks the session and also ties it to this codEmp/codFunc pair. This runs before
            // any database session is opened, so a rejected request leaves hnd and jdbc null and
            // the finally block skips both closes.
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            // Rejects companies without access to the time-clock (ponto) features. This sits after
            // the session check, so an invalid session is reported before an access refusal.
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            // Read before the Folha JDBC session is opened. It is returned unchanged as "jespon"
            // next to the punches.
            String jespon = PortalRhMaisHelper.getEmpresaPonto(codEmp);

            // The Folha session must be opened on this wrapper before ExtratoPontoHelper issues
            // queries through it.
            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
            // The two-argument overload takes no date. The workload on the next line is computed
            // for the current instant from TimeUtils.getNow().
            jsonResponse.add("batidas", helper.getBatidasNoDia(codEmp, codFunc));
            jsonResponse.addProperty("carga", helper.getCargaHoraria(codEmp, codFunc, TimeUtils.getNow()));
            jsonResponse.addProperty("jespon", jespon);

            // The punches, workload and jespon are wrapped under the "pontoDia" key of the success
            // envelope.
            jsonResponse = FolhaReturnObject.createSuccessReturnObject("pontoDia", jsonResponse);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            // context may be null outside a container-managed call, so rollback is only requested
            // when it exists.
            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de batida do dia.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            // The Jape session is closed before the JDBC session, and each is closed only if it
            // was opened.
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            // This runs on every path, so the caller always receives either the success envelope
            // or an error envelope.
            ctx.setJsonResponse(jsonResponse);
        }
    }

    /**
     * Checks only the user/token pair, with no employee or company binding and no ponto access
     * check.
     */
    private void validaSessao(final JsonObject request) throws Exception {
        JsonObject sessao = null;

        if (!request.get("sessao").isJsonNull()) {
            sessao = request.getAsJsonObject("sessao");
        } else {
            throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00597",
                    new PortalRHSessaoInvalidaException("Sessão inválida!"));
        }

        String usuario = JsonUtils.getString(sessao, "usuario");
        String hash = JsonUtils.getString(sessao, "token");

        PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, hash);
    }

    /**
     * Returns the data used to print a punch receipt for one punch, identified by dtMov and hora.
     */
    public void getInformacoesComprovanteBatida(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00598",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");
            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            // dtMov and hora are read only after authentication and opening the session. A parse
            // failure here falls into the generic clause and its fixed receipt message.
            Timestamp dtMov = JsonUtils.getTimestamp(request, "dtMov");
            BigDecimal hora = JsonUtils.getBigDecimal(request, "hora");

            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
            // The helper result replaces the empty response object and is then wrapped under
            // "detalhesPonto".
            jsonResponse = helper.getInformacoesComprovanteBatida(codEmp, codFunc, dtMov, hora);

            jsonResponse = FolhaReturnObject.createSuccessReturnObject("detalhesPonto", jsonResponse);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        }catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        }catch (Exception  e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os detalhes " +
                    "para imprimir o comprovante.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null ) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }
    }

    /**
     * Returns the punches for the day given in "data", which is parsed as a Timestamp.
     */
    public void getBatidasDoDia(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00599",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            Timestamp dia = JsonUtils.getTimestamp(request, "data");
            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

            // The three-argument overload takes an explicit day, unlike getExtratoDeBatidaDia,
            // which uses the overload without a date.
            JsonObject pontosBatidos = helper.getBatidasNoDia(codEmp,codFunc, dia);

            // The success envelope is created first, and the punches are added to it directly as
            // "pontosBatidos" instead of being passed as a wrapped payload.
            jsonResponse = FolhaReturnObject.createSuccessReturnObject();
            jsonResponse.add("pontosBatidos", pontosBatidos);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar o ajuste do dia.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }

    /**
     * Returns the adjustments for a day. Here "data" is passed to the helper as a raw string, not
     * parsed as a Timestamp.
     */
    public void getAjustesDoDia(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00599",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            String dia = JsonUtils.getString(request, "data");
            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

            JsonArray ajustes = helper.getAjustesDoDia(codEmp,codFunc, dia);

            // Same envelope shape as getBatidasDoDia, with the array under "ajustes".
            jsonResponse = FolhaReturnObject.createSuccessReturnObject();
            jsonResponse.add("ajustes", ajustes);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar o ajuste do dia.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }// getAjustesDoDia

    /**
     * Returns the employee's total hour balance, wrapped under "saldoTotal".
     */
    public void getSaldoTotalHoras(final ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();
        JsonObject retorno = null;

        try {
            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00600",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            BigDecimal codEmp = JsonUtils.getBigDecimal(request, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(request, "codFunc");

            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, hash, codEmp, codFunc);
            PortalRhMaisHelper.temAcessoPonto(codEmp);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
            // retorno is declared outside the try but only used here. On error, the response comes
            // solely from the catch clauses.
            retorno = helper.getSaldoTotalHoras(codEmp, codFunc);

            jsonResponse = FolhaReturnObject.createSuccessReturnObject("saldoTotal", retorno);

        } catch (PortalRHAcessoProibidoException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

            if(context != null){
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHRequisicaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Falha# ao buscar saldo total", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }

    /**
     * Lists the occurrence history descriptions. It needs a valid user/token but no codEmp or
     * codFunc, and no ponto access check.
     */
    public void getDescricoesOcorrencias(ServiceContext ctx) throws MGEModelException{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject jsonResponse = new JsonObject();

        try {

            JsonObject request = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (!request.get("sessao").isJsonNull()) {
                sessao = request.getAsJsonObject("sessao");
            } else {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00601",
                        new PortalRHSessaoInvalidaException("Sessão inválida!"));
            }

            String usuario = JsonUtils.getString(sessao, "usuario");
            String hash = JsonUtils.getString(sessao, "token");

            // Only the session is checked here. Because there are no clauses for
            // PortalRHAcessoProibidoException or PortalRHRequisicaoInvalidaException, either one
            // would fall into the generic catch and lose its own message.
            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, hash);

            hnd = JapeSession.open();
            EntityFacade facade = EntityFacadeFactory.getDWFFacade();
            jdbc = facade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);

            JsonArray ocorrencias = helper.getDescricoesHistoricoOcorrencias();

            // The array is first placed in a holder object, and then that holder is wrapped under
            // "ocorrencias". The payload is therefore an object whose "ocorrencias" member is the
            // array.
            jsonResponse.add("ocorrencias", ocorrencias);
            jsonResponse = FolhaReturnObject.createSuccessReturnObject("ocorrencias", jsonResponse);

        } catch (PortalRHSessaoExpiradaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (PortalRHSessaoInvalidaException e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } catch (Exception e) {
            jsonResponse = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar descrição das ocorrências.", e);
            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }

            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }

            ctx.setJsonResponse(jsonResponse);
        }

    }
}
