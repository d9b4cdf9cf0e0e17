/*
 * Implements the vagas service. Most public methods open a JapeSession, build an
 * IntegracaoServiceHelper over a JDBC wrapper prepared by initSession, pass it the request JSON
 * and write a JSON result or error to the context. Partner configuration calls return either the
 * helper's result or a {"success": true} flag. The two import methods start an importation in a
 * given domain and set a response only on error. An exception marks the container transaction
 * rollback-only when the EJB context is present and becomes a FolhaReturnObject error, and the
 * session is closed in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.IntegracaoServiceHelper;
import br.com.meldaria.pes.model.integracao.ImportationDomainImpl;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import javax.ejb.SessionBean;

public class VagasSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Passes the request body to the helper and returns its JSON unchanged; on failure the error
	 * object is set instead, because the finally block runs after the catch's return.
	 */
	public void obterVagas(ServiceContext ctx) {

		JapeSession.SessionHandle handler = null;
		JsonObject vagas = new JsonObject();

		try {
			handler = JapeSession.open();

			// The JDBC wrapper is obtained after JapeSession.open, so the helper works within the
			// session opened just above.
			IntegracaoServiceHelper integracaoHelper = new IntegracaoServiceHelper(initSession());

			vagas = integracaoHelper.obterVagas(ctx.getJsonRequestBody());

		} catch (Exception e) {
			vagas = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as configurações.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(vagas);
			JapeSession.close(handler);
		}


	}
    
    /**
     * No JSON response is set on success; on failure the error object is set as the response after
     * the rollback mark, so a caller can tell success from failure through the response.
     */
    public void criarNovasVagas(ServiceContext ctx) {
        
        JapeSession.SessionHandle handler = null;

        try {
            handler = JapeSession.open();

            IntegracaoServiceHelper integracaoHelper = 
                new IntegracaoServiceHelper(initSession());

            // Only the start of the import happens here: the request body goes to the helper
            // unchanged, with JOBS as the domain and null as the last argument.
            integracaoHelper.iniciaImportacao(ctx.getJsonRequestBody(), 
                                              ImportationDomainImpl.JOBS,null);

        } catch (Exception e) {           
            if (context != null) {
                context.setRollbackOnly();
            }
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject(
                "#Não foi possível# iniciar a importação.", e));
            return;
        } finally {
            JapeSession.close(handler);
        }
    }
    
    
    /**
     * Reads partner configurations through obterConfiguracoes and returns the helper's JSON
     * unchanged as the response.
     */
    public void obterParceiros(ServiceContext ctx) {
        JapeSession.SessionHandle handler = null;
        JsonObject configuracoes = new JsonObject();

        try {
            handler = JapeSession.open();

            IntegracaoServiceHelper integracaoHelper = 
                new IntegracaoServiceHelper(initSession());

            configuracoes = integracaoHelper.obterConfiguracoes(ctx.getJsonRequestBody());

        } catch (Exception e) {
            configuracoes = FolhaReturnObject.createExceptionReturnObject(
                "#Não foi possível# carregar as configurações.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(configuracoes);
            JapeSession.close(handler);
        }
    }
    
    /**
     * Creates a configuration from the request body. The helper returns nothing, so success is
     * reported as {"success": true}.
     */
    public void criarNovoParceiros(ServiceContext ctx) {
        JapeSession.SessionHandle handler = null;
        JsonObject configuracoes = new JsonObject();

        try {
            handler = JapeSession.open();

            IntegracaoServiceHelper integracaoHelper = 
                new IntegracaoServiceHelper(initSession());

            integracaoHelper.criarConfiguracao(ctx.getJsonRequestBody());
            // Set only if criarConfiguracao returned without throwing; an exception replaces the
            // whole object with the error.
            configuracoes.addProperty("success", true);
        } catch (Exception e) {
            configuracoes = FolhaReturnObject.createExceptionReturnObject(
                "#Não foi possível# criar a configuração.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(configuracoes);
            JapeSession.close(handler);
        }
    }
    
    /**
     * Same flow as criarNovoParceiros, but delegates to alterarConfiguracao.
     */
    public void alterarParceiros(ServiceContext ctx) {
        JapeSession.SessionHandle handler = null;
        JsonObject configuracoes = new JsonObject();

        try {
            handler = JapeSession.open();

            IntegracaoServiceHelper integracaoHelper = 
                new IntegracaoServiceHelper(initSession());

            integracaoHelper.alterarConfiguracao(ctx.getJsonRequestBody());
            configuracoes.addProperty("success", true);
        } catch (Exception e) {
            configuracoes = FolhaReturnObject.createExceptionReturnObject(
                "#Não foi possível# alterar a configuração.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(configuracoes);
            JapeSession.close(handler);
        }
    }
    
    /**
     * Same flow, delegating to excluirConfiguracao.
     */
    public void excluirParceiros(ServiceContext ctx) {
        JapeSession.SessionHandle handler = null;
        JsonObject configuracoes = new JsonObject();

        try {
            handler = JapeSession.open();

            IntegracaoServiceHelper integracaoHelper = 
                new IntegracaoServiceHelper(initSession());

            integracaoHelper.excluirConfiguracao(ctx.getJsonRequestBody());
            configuracoes.addProperty("success", true);
        } catch (Exception e) {
            configuracoes = FolhaReturnObject.createExceptionReturnObject(
                "#Não foi possível# excluir a configuração.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(configuracoes);
            JapeSession.close(handler);
        }
    }
    
    /**
     * Adds the current user's ID to the request as userRequestId before starting a
     * JOB_APPLICATIONS import, so the helper receives the requesting user along with the body.
     */
    public void criarNovaApplicacaoDeVaga(ServiceContext ctx) {

        JapeSession.SessionHandle handler = null;

        try {
            handler = JapeSession.open();

            IntegracaoServiceHelper integracaoHelper = new IntegracaoServiceHelper(initSession());

            JsonObject jsonRequestBody = ctx.getJsonRequestBody();
            jsonRequestBody.addProperty("userRequestId", AuthenticationInfo.getCurrent().getUserID());
            
            integracaoHelper.iniciaImportacao(jsonRequestBody,
                                              ImportationDomainImpl.JOB_APPLICATIONS,null);

        } catch (Exception e) {           
            if (context != null) {
                context.setRollbackOnly();
            }
            ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject(
                "#Não foi possível# iniciar a importação.", e));
            return;
        } finally {
            JapeSession.close(handler);
        }
    }

    /**
     * Runs AtualizaVagasImportacaoJobBean.onSchedule directly within this request. On success the
     * response stays an empty JSON object; on failure it holds the error object.
     */
    public void atualizarVagas(ServiceContext ctx) {

        JapeSession.SessionHandle handler = null;
        JsonObject result = new JsonObject();

        try {
        	AtualizaVagasImportacaoJobBean bean = new AtualizaVagasImportacaoJobBean();
			bean.onSchedule();
        } catch (Exception e) {           
            if (context != null) {
                context.setRollbackOnly();
            }
            result = FolhaReturnObject.createExceptionReturnObject(
                    "#Falha ao atualizar vagas#",e); 
            return;
        } finally {
            JapeSession.close(handler);
            // Setting the response in finally covers both paths; after the catch, result already
            // holds the error object.
            ctx.setJsonResponse(result);
        }
    }

	/**
	 * Adds the caller's HTTP session ID to the request as sessionid before asking the helper to
	 * sync with the integration server; success returns {"success": true}.
	 */
	public void syncIntegrationService(ServiceContext ctx) {
		JapeSession.SessionHandle handler = null;
		JsonObject configuracoes = new JsonObject();

		try {
			handler = JapeSession.open();

			IntegracaoServiceHelper integracaoHelper = new IntegracaoServiceHelper(initSession());

			JsonObject requestBody = ctx.getJsonRequestBody();
			requestBody.addProperty("sessionid", ctx.getHttpSessionId());
			integracaoHelper.syncWithIntegrationServer(requestBody);

			configuracoes.addProperty("success", true);
		} catch (Exception e) {
			configuracoes = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir a configuração.",
					e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(configuracoes);
			JapeSession.close(handler);
		}
	}
    
    /**
     * Shared setup for the helper-based methods: it gets the JDBC wrapper from the DWF facade and
     * opens the payroll session on it before returning it. Any failure propagates to the caller's
     * catch block.
     */
    private JdbcWrapper initSession() throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        JdbcWrapperFolha.openSession(jdbc);
        return jdbc;
    }

	}
