/*
 * Backs personnel requisition evaluation with two remote calls whose input and output travel as
 * XML in the ServiceContext. buscarPerfis reads nuRequisicao and codCargo and returns one entities
 * element: the cargo's PerfilCargo rows, then the requisition's PerfilRequisicao rows, each built
 * by criarPerfil with a TIPO label telling them apart. confirmarAvaliacao records an
 * AvaliacaoRequisicao for the current user, then moves the RequisicaoPessoal to situation 2 or 3.
 * Both calls open a JapeSession and close it in finally. setSessionContext must have run first,
 * because confirmarAvaliacao uses the stored context on failure.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Serviços de aprovação e reprovação das requisições de pessoal
 *
 * @ejbean.bean name="pes-AvaliacaoRequisicaoSP" display-name="Stateless Session Bean that implements AvaliacaoRequisicaoSP" type="Stateless"
 *             view-type="remote" jndi-name= "mge/pes/ejb/session/AvaliacaoRequisicaoSP"
 * 
 * @ejb.util generate="physical"
 */
public class AvaliacaoRequisicaoSPBean implements SessionBean {

    /**
     * Set by the container in setSessionContext; used only to mark the transaction for rollback
     * when confirmarAvaliacao fails.
     */
    private SessionContext context;

    /**
     * Método de negócio para buscar todos os perfis do cargo e da requisição
     * @param ctx
     * @throws MGEModelException
     * @ejb.interface-method
     * @ejb.transaction
     * @ejb.permission role-name="*"
     */
    public void buscarPerfis(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            final Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // Unlike in confirmarAvaliacao, neither key is read with a required getter here.
            final BigDecimal nuRequisicao = XMLUtils.getAttributeAsBigDecimal(element, "nuRequisicao");
            final BigDecimal codCargo = XMLUtils.getAttributeAsBigDecimal(element, "codCargo");

            final Collection<DynamicVO> perCargos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PerfilCargo",
                    "this.CODCARGO = ?", codCargo));
            final Element itensEl = new Element("entities");
            // Cargo profiles are appended first, so in the response they always come before the
            // requisition profiles.
            for (DynamicVO perfilCargoVO : perCargos) {
                itensEl.addContent(criarPerfil(perfilCargoVO, true));
            }

            final Collection<DynamicVO> perRequisicoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PerfilRequisicao",
                    "this.NUREQUISICAO = ?", nuRequisicao));
            for (DynamicVO perfilReqVO : perRequisicoes) {
                itensEl.addContent(criarPerfil(perfilReqVO, false));
            }
            ctx.getBodyElement().addContent(itensEl);

        } catch (final Exception e) {
            // Any failure is rethrown as MGEModelException. No rollback is requested here, since
            // this method only reads.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Método de negócio para confirmar a avaliação da requisição
     * @param ctx
     * @throws MGEModelException
     * @ejb.interface-method
     * @ejb.transaction
     * @ejb.permission role-name="*"
     */
    public void confirmarAvaliacao(final ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            final Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            // nuRequisicao and status are required. obsAvaliacao is optional and is copied as read
            // into both the evaluation and the requisition.
            final BigDecimal nuRequisicao = XMLUtils.getRequiredAttributeAsBigDecimal(element, "nuRequisicao");
            final String status = XMLUtils.getRequiredAttributeAsString(element, "status");
            final String obsAvaliacao = XMLUtils.getAttributeAsString(element, "obsAvaliacao");

            // Inclui uma Avaliação
            final DynamicVO avaliacaoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvaliacaoRequisicao");
            avaliacaoVO.setProperty("NUREQUISICAO", nuRequisicao);
            // The cast expects the context's authentication object to be an AuthenticationInfo;
            // its user id is stored as the evaluator.
            avaliacaoVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
            avaliacaoVO.setProperty("DHAVALIACAO", new Timestamp(System.currentTimeMillis()));
            avaliacaoVO.setProperty("STATUS", status);
            avaliacaoVO.setProperty("OBSAVALIACAO", obsAvaliacao);
            // The evaluation is created before the requisition is loaded. If the later lookup or
            // update throws, the catch block marks the transaction for rollback, so the two steps
            // fail together.
            dwfEntityFacade.createEntity("AvaliacaoRequisicao", (EntityVO) avaliacaoVO);

            // Atualiza a Requisição de Pessoal
            final PersistentLocalEntity requisicaoEntity = dwfEntityFacade.findEntityByPrimaryKey("RequisicaoPessoal",
                    nuRequisicao);
            final DynamicVO requisicaoVO = (DynamicVO) requisicaoEntity.getValueObject();
            // Status is compared ignoring case: "A" or "a" gives situation 2, and any other value,
            // such as "R", gives 3.
            final BigDecimal sitRequisicao = status.equalsIgnoreCase("A") ? new BigDecimal(2) : new BigDecimal(3);
            requisicaoVO.setProperty("SITREQUISICAO", sitRequisicao);
            requisicaoVO.setProperty("OBSAVALIACAO", obsAvaliacao);
            requisicaoEntity.setValueObject((EntityVO) requisicaoVO);

        } catch (final Exception e) {
            context.setRollbackOnly();
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Builds one entity element with CODPERFIL, DESCRPERFIL, PESO, IMPRESCINDIVEL and TIPO
     * children; ehCargo only chooses the TIPO label.
     */
    private Element criarPerfil(final DynamicVO perfilVO, final boolean ehCargo) throws Exception {
        final Element entity = new Element("entity");

        XMLUtils.addContentElement(entity, "CODPERFIL", perfilVO.asBigDecimal("CODPERFIL"));
        // The description comes from the related PerfilFolhaPagamento record, reached through the
        // profile's value object.
        XMLUtils.addContentElement(entity, "DESCRPERFIL",
                perfilVO.asDymamicVO("PerfilFolhaPagamento").asString("DESCRPERFIL"));
        XMLUtils.addContentElement(entity, "PESO", perfilVO.asBigDecimal("PESO"));
        // An IMPRESCINDIVEL of "S" or "s" is shown as the localized "sim" text; any other value
        // gets the "nao" text.
        XMLUtils.addContentElement(entity, "IMPRESCINDIVEL",
                perfilVO.asString("IMPRESCINDIVEL").equalsIgnoreCase("S") ? I18nServerSideBundle.getString("sim",
                        AvaliacaoRequisicaoSPBean.class) : I18nServerSideBundle.getString("nao",
                        AvaliacaoRequisicaoSPBean.class));
        XMLUtils.addContentElement(entity, "TIPO", ehCargo ? I18nServerSideBundle.getString("labelCargo",
                AvaliacaoRequisicaoSPBean.class) : I18nServerSideBundle.getString("labelRequisicao",
                AvaliacaoRequisicaoSPBean.class));

        return entity;
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(final SessionContext ctx) throws EJBException, RemoteException {
        // Kept so that confirmarAvaliacao can call setRollbackOnly on the current transaction.
        this.context = ctx;
    }

}
