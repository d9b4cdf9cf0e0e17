/*
 * Session bean that manages which positions and which companies are linked to a selection stage,
 * using rows keyed by company, position and stage; a company-level link stores position 0.
 * getCargos and getEmpresas list candidates not yet linked, as XML. incluirCargos and
 * incluirEmpresas create link rows, and the two salvarSequencia methods update the stage sequence
 * on existing rows. Every method opens a JapeSession and closes it in finally. The four writing
 * methods mark the transaction rollback-only on failure before rethrowing, so they rely on
 * setSessionContext having run first.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class EtapasProcessoSelecaoSPBean implements SessionBean {

	/**
	 * Set only by setSessionContext; the writing methods use it to undo the whole request on
	 * failure.
	 */
	private SessionContext context;

	/**
	 * Lists positions with a nonzero code that have no TRSECG row for the requested stage and
	 * company, as cargos/cargo elements holding CODIGO and DESCRICAO. Missing codEtapa or codEmp
	 * attributes become zero and are matched literally against 0.
	 */
	@SuppressWarnings("unchecked")
	public void getCargos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEtapa = XMLUtils.getAttributeAsBigDecimalOrZero(param, "codEtapa");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(param, "codEmp");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Code 0 is excluded because incluirEmpresas stores CODCARGO 0 for company-level rows.
			// Example: if position 5 is linked to stage 2 for company 1, it is dropped for
			// codEtapa 2 and codEmp 1 but still listed for codEmp 3.
			FinderWrapper finder = new FinderWrapper("Cargo", "this.CODCARGO <> 0 AND NOT EXISTS (SELECT 1 FROM TRSECG C1 WHERE C1.CODCARGO = this.CODCARGO AND (C1.CODETAPA = ? AND C1.CODEMP = ?))", new Object[] { codEtapa, codEmp });
			finder.setOrderBy("this.CODCARGO");
			Collection<DynamicVO> cargos = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Element cargosElem = new Element("cargos");
			for(DynamicVO dynamicVO : cargos) {
				Element cargo = new Element("cargo");
				XMLUtils.addContentElement(cargo, "CODIGO", dynamicVO.getProperty("CODCARGO"));
				XMLUtils.addContentElement(cargo, "DESCRICAO", dynamicVO.getProperty("DESCRCARGO"));
				cargosElem.addContent(cargo);
			}
			// The list is appended to the response body, so an empty result still returns an empty
			// cargos element.
			ctx.getBodyElement().addContent(cargosElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists companies that have an active TFPEMP row and no company-level link (CODCARGO 0) for
	 * the stage. A company that has only position-level links for that stage is still listed.
	 */
	@SuppressWarnings("unchecked")
	public void getEmpresas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEtapa = XMLUtils.getAttributeAsBigDecimalOrZero(param, "codEtapa");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("Empresa", "EXISTS(SELECT 1 FROM TFPEMP WHERE TFPEMP.CODEMP = this.CODEMP AND TFPEMP.ATIVO = 'S') AND NOT EXISTS (SELECT 1 FROM TRSECG C1 WHERE C1.CODEMP = this.CODEMP AND (C1.CODETAPA = ? AND C1.CODCARGO = 0))", codEtapa);
			finder.setOrderBy("this.CODEMP");
			Collection<DynamicVO> empresas = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			Element empresasElem = new Element("empresas");
			for(DynamicVO dynamicVO : empresas) {
				Element empresa = new Element("empresa");
				XMLUtils.addContentElement(empresa, "CODIGO", dynamicVO.getProperty("CODEMP"));
				XMLUtils.addContentElement(empresa, "DESCRICAO", dynamicVO.getProperty("NOMEFANTASIA"));
				empresasElem.addContent(empresa);
			}
			ctx.getBodyElement().addContent(empresasElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Creates one link row per child element of params. Each child row gets the shared required
	 * codEmp and codEtapa, plus that child's required codCargo. Minimum score, weight and value
	 * start at zero, and the current user and timestamp are recorded. No children means nothing is
	 * created and no error is raised.
	 */
	@SuppressWarnings("unchecked")
	public void incluirCargos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEmp");
			BigDecimal codEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEtapa");
			Collection<Object> cargos = element.getChildren();
			for(Iterator<Object> itens = cargos.iterator(); itens.hasNext();) {
				Element item = (Element)itens.next();
				BigDecimal codCargo = XMLUtils.getRequiredAttributeAsBigDecimal(item, "codCargo");
				// Starts from the entity's default value object so any field not set below keeps
				// its default.
				DynamicVO cargoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("EtapasSelecaoCargo");
				cargoVO.setProperty("CODEMP", codEmp);
				cargoVO.setProperty("CODETAPA", codEtapa);
				cargoVO.setProperty("CODCARGO", codCargo);
				cargoVO.setProperty("PONTUACAOMINIMA", BigDecimal.ZERO);
				cargoVO.setProperty("PESO", BigDecimal.ZERO);
				cargoVO.setProperty("CODUSU", ((AuthenticationInfo)ctx.getAutentication()).getUserID());
				cargoVO.setProperty("DTALTER", new Date());
				cargoVO.setProperty("VLRETAPA", BigDecimal.ZERO);
				dwfEntityFacade.createEntity("EtapasSelecaoCargo", (EntityVO)cargoVO);
			}
		} catch (Exception e) {
			// Rollback-only makes rows already created earlier in the loop roll back together with
			// the failing one, for example when a later child lacks codCargo.
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same as incluirCargos but one row per company, each child carrying a required codEmp.
	 * CODCARGO is fixed at 0, which is what makes getEmpresas stop listing that company for the
	 * stage.
	 */
	@SuppressWarnings("unchecked")
	public void incluirEmpresas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			BigDecimal codEtapa = XMLUtils.getRequiredAttributeAsBigDecimal(element, "codEtapa");
			Collection<Object> empresas = element.getChildren();
			for(Iterator<Object> itens = empresas.iterator(); itens.hasNext();) {
				Element item = (Element)itens.next();
				BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(item, "codEmp");
				DynamicVO empVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("EtapasSelecaoCargo");
				empVO.setProperty("CODEMP", codEmp);
				empVO.setProperty("CODETAPA", codEtapa);
				empVO.setProperty("CODCARGO", BigDecimal.ZERO);
				empVO.setProperty("PONTUACAOMINIMA", BigDecimal.ZERO);
				empVO.setProperty("PESO", BigDecimal.ZERO);
				empVO.setProperty("CODUSU", ((AuthenticationInfo)ctx.getAutentication()).getUserID());
				empVO.setProperty("DTALTER", new Date());
				empVO.setProperty("VLRETAPA", BigDecimal.ZERO);
				dwfEntityFacade.createEntity("EtapasSelecaoCargo", (EntityVO)empVO);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * For each child of etapas, loads the row by its composite key and sets SEQETAPA to SEQUENCIA
	 * along with the user and timestamp. Absent attributes default to zero, so a missing SEQUENCIA
	 * writes sequence 0 and a missing key part looks up a key containing 0.
	 */
	public void salvarSequenciaCargo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element etapas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapas");
			Collection<Element> etapasElem = etapas.getChildren();
			for(Element etapa : etapasElem) {
				BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(etapa, "CODEMP");
				BigDecimal codCargo = XMLUtils.getAttributeAsBigDecimalOrZero(etapa, "CODCARGO");
				BigDecimal codEtapa = XMLUtils.getAttributeAsBigDecimalOrZero(etapa, "CODETAPA");
				BigDecimal seq = XMLUtils.getAttributeAsBigDecimalOrZero(etapa, "SEQUENCIA");
				
				// Key order is company, position, stage, matching the values incluirCargos stores.
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CargosEtapasProcesso", new Object[] { codEmp, codCargo, codEtapa });
				DynamicVO etapaVO = (DynamicVO)entity.getValueObject();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("SEQETAPA", seq);
				map.put("CODUSU", ((AuthenticationInfo)ctx.getAutentication()).getUserID());
				map.put("DTALTER", new Date());
				// The map is applied onto the value object, and setValueObject then pushes the
				// changed values back to the entity.
				ValueObjectManager.getSingleton().updateValueObject(etapaVO, map);
				entity.setValueObject((EntityVO)etapaVO);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same update as salvarSequenciaCargo but with the position part of the key fixed at 0, so
	 * only company-level rows are touched and any CODCARGO attribute is ignored.
	 */
	public void salvarSequenciaEmpresa(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Element etapas = XMLUtils.getRequiredChild(ctx.getRequestBody(), "etapas");
			Collection<Element> etapasElem = etapas.getChildren();
			for(Element etapa : etapasElem) {
				BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimalOrZero(etapa, "CODEMP");
				BigDecimal codEtapa = XMLUtils.getAttributeAsBigDecimalOrZero(etapa, "CODETAPA");
				BigDecimal seq = XMLUtils.getAttributeAsBigDecimalOrZero(etapa, "SEQUENCIA");
				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("EmpresasEtapasProcesso", new Object[] { codEmp, BigDecimal.ZERO, codEtapa });
				DynamicVO etapaVO = (DynamicVO)entity.getValueObject();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("SEQETAPA", seq);
				map.put("CODUSU", ((AuthenticationInfo)ctx.getAutentication()).getUserID());
				map.put("DTALTER", new Date());
				ValueObjectManager.getSingleton().updateValueObject(etapaVO, map);
				entity.setValueObject((EntityVO)etapaVO);
			}
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * No state beyond the context is kept, so the lifecycle callbacks have nothing to do.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Must run before any writing method fails, since those methods call setRollbackOnly on this
	 * stored context.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
