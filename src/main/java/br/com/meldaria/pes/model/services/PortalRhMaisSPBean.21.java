package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PesquisaCepHelper;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHRequisicaoInvalidaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoExpiradaException;
import br.com.meldaria.pes.model.folha.exceptions.PortalRHSessaoInvalidaException;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.BuscaCepHelper;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;

import org.jdom.Element;

public class PortalRhMaisSPBean extends BaseSPBean implements SessionBean {

    public void getDocumentData(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();
        String docParameter = null;

        try {
            JsonObject json = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (json.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00583", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            } else {
                sessao = json.getAsJsonObject("sessao");
            }

            final String usuario = JsonUtils.getString(sessao, "usuario");
            final String token = JsonUtils.getString(sessao, "token");
            final BigDecimal codEmp = JsonUtils.getBigDecimal(json, "codEmp");
            final BigDecimal codFunc = JsonUtils.getBigDecimal(json, "codFunc");
            PortalRhMaisLoginSPBean.SessaoPortalRH.isRequestValid(usuario, token, codEmp, codFunc);

            docParameter = JsonUtils.getString(json, "docParameter");
            if (docParameter == null) {
                throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01672", new RuntimeException("Parâmetro não informado ao executar relatório."));
            }
            JsonObject params = (JsonObject) JsonUtils.getJsonElement(json, "params");

            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            try {
                params.remove("SUBREPORT_DIR");
                final String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
                if (pastaPadrao != null && !pastaPadrao.trim().isEmpty()) {
                    params.addProperty("SUBREPORT_DIR", pastaPadrao);
                } else {
                    params.addProperty("SUBREPORT_DIR", "./");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            response = FolhaReturnObject.createSuccessReturnObject("pdf", RelatoriosHelper.getPdfRelatorio(params, docParameter));
        } catch (PortalRHSessaoExpiradaException e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHSessaoInvalidaException e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (PortalRHRequisicaoInvalidaException e) {
            response = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (e instanceof ObjectNotFoundException
                    || (e.getMessage() != null && e.getMessage().contains("java.io.FileNotFoundException"))) {
                StringBuilder msg = new StringBuilder();
                msg.append("#Não foi possível# carregar o relatório. ");
                msg.append("Verifique se ele está cadastrado e se o parâmetro ");
                msg.append("*").append(docParameter).append("*");
                msg.append(" aponta para o relatório correto.");
                response = FolhaReturnObject.createExceptionReturnObject(msg.toString());
            } else {
                response = FolhaReturnObject.createExceptionReturnObject("Não foi possível gerar o relatório solicitado.", e);
            }

            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            if (hnd != null) {
                JapeSession.close(hnd);
            }
            if (jdbc != null) {
                JdbcWrapper.closeSession(jdbc);
            }
            ctx.setJsonResponse(response);
        }
    }

    public void obterDadosDoCep(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;

        try {

            Integer tipoConsultaCep = MGECoreParameter.getParameterAsInt("mge.core.tipo.consulta.automatica.cep");

            if (tipoConsultaCep == 0) {
                return;
            }

            hnd = JapeSession.open();

            JsonObject json = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (json.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00557", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            } else {
                sessao = json.getAsJsonObject("sessao");
            }

            final String usuario = JsonUtils.getString(sessao, "usuario");
            final String token = JsonUtils.getString(sessao, "token");
            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            String cep = JsonUtils.getString(json, "cep");
            cep = PesquisaCepHelper.validaCep(cep);

            Element endereco = null;
            try {
                endereco = PesquisaCepHelper.obterDadosCep(tipoConsultaCep, cep);
            } catch (Exception error) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04351", new MGEModelException(error.getMessage()));
            }

            if (endereco == null) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04352", new MGEModelException("Não foi possivel resolver o CEP " + cep));
            }

            ctx.getBodyElement().addContent(endereco);

        } catch (Exception e) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04348", new MGEModelException("Erro ao obter dados do CEP: "+e.getMessage()));
        } finally {
            JapeSession.close(hnd);
        }

    }

    public void getRegistrosLocaisPorCep(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject response = new JsonObject();

        try {

            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject json = ctx.getJsonRequestBody();
            JsonObject sessao = null;

            if (json.get("sessao").isJsonNull()) {
                throw (PortalRHSessaoInvalidaException) SKError.registry(TSLevel.ERROR, "PES_E00557", new PortalRHSessaoInvalidaException("Sessão inválida!"));
            } else {
                sessao = json.getAsJsonObject("sessao");
            }

            final String usuario = JsonUtils.getString(sessao, "usuario");
            final String token = JsonUtils.getString(sessao, "token");
            PortalRhMaisLoginSPBean.SessaoPortalRH.isSessionValid(usuario, token);

            BigDecimal cep = JsonUtils.getBigDecimal(json, "cep");

            if (cep == null) {
                throw new Exception("Informe um CEP para buscar endereços!");
            } else {
                BuscaCepHelper buscaCepHelper = new BuscaCepHelper();
                JsonArray registros = buscaCepHelper.getCepsLocais(jdbc, cep);
                response = FolhaReturnObject.createSuccessReturnObject("enderecos", registros);
            }


        } catch (Exception e) {
            response = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar endereços.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(response);
            DBUtils.closeConnections(jdbc, hnd);
        }

    }

}
