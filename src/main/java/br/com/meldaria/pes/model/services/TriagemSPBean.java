/*
 * Handles candidate screening requests whose parameters arrive as XML under params: linking
 * résumés to selection processes or job roles, unlinking them from a process, and setting a
 * résumé's INAPROPRIADO flag. Each method opens a Jape session and works through the DWF entity
 * facade. On any exception it marks the container transaction rollback-only through the stored
 * SessionContext, then rethrows via MGEModelException.throwMe, so partial inserts or removals from
 * that call are not committed. The Jape session is closed in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class TriagemSPBean implements SessionBean {
	
	/**
	 * Set by the container through setSessionContext; every catch block depends on it for
	 * setRollbackOnly.
	 */
	private SessionContext context;
	
	/**
	 * Reads the NUCURRICULO children of CURRICULOS and the NUSELECAO children of PROCESSOS. For
	 * each process it creates one SelecaoCurriculo per linked requisition and résumé pair; for
	 * example, 2 requisitions and 3 résumés give 6 records for that process.
	 */
	public void incluirCurriculoProcessoSelecao(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			Element curriculos = XMLUtils.getRequiredChild(params, "CURRICULOS");
			Collection<BigDecimal> nuCurriculos = XMLUtils.getChildrenContentAsBigDecimalCollection(curriculos, "NUCURRICULO");
			
			Element processos = XMLUtils.getRequiredChild(params, "PROCESSOS");
			Collection<BigDecimal> nuSelecoes = XMLUtils.getChildrenContentAsBigDecimalCollection(processos, "NUSELECAO");
			
			for (BigDecimal nuSelecao : nuSelecoes) {
				Collection<DynamicVO> requisicaoSelecao = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RequisicaoSelecaoCurriculo", "this.NUSELECAO = ?", nuSelecao));
				
				// A process with no requisition aborts the whole request with PES_E00026, and
				// records already created for earlier processes are rolled back by the catch. The
				// message appends " - " and DESCRSELECAO only when the description is not empty.
				if(requisicaoSelecao.isEmpty()) {
					DynamicVO procSelecao = (DynamicVO) dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ProcessoSelecao", "this.NUSELECAO = ?", nuSelecao)).iterator().next();
					String descrSelecao = StringUtils.isEmpty(procSelecao.asString("DESCRSELECAO"))? "" : " - " + procSelecao.asString("DESCRSELECAO");
					throw SKError.registry(TSLevel.ERROR, "PES_E00026", new Exception(I18nServerSideBundle.getString("msgProcSelSemRequisicao", TriagemSPBean.class, new Object[] {nuSelecao,descrSelecao})));
				}
				
				for (DynamicVO reqSelCurVO : requisicaoSelecao) {
					for (BigDecimal nuCurriculo : nuCurriculos) {
						// A fresh default value object is made per record, and no check for an
						// existing link is made before createEntity.
						DynamicVO selReqVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SelecaoCurriculo");
						
						selReqVO.setProperty("NUSELECAO", nuSelecao);
						selReqVO.setProperty("NUCURRICULO", nuCurriculo);
						selReqVO.setProperty("NUREQUISICAO", reqSelCurVO.asBigDecimal("NUREQUISICAO"));
						// CODUSU records the authenticated caller and DTALTER the creation time.
						selReqVO.setProperty("CODUSU", ((AuthenticationInfo) ctx.getAutentication()).getUserID());
						selReqVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
						
						dwfEntityFacade.createEntity("SelecaoCurriculo", (EntityVO) selReqVO);
					}
				}
			}
			
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Creates one CargosSelecionados record with TRIAGEM set to S for each CODCARGO and
	 * NUCURRICULO pair, so 2 roles and 3 résumés give 6 records.
	 */
	public void incluirCurriculoCargo(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			Element curriculos = XMLUtils.getRequiredChild(params, "CURRICULOS");
			Collection<BigDecimal> nuCurriculos = XMLUtils.getChildrenContentAsBigDecimalCollection(curriculos, "NUCURRICULO");
			
			Element cargos = XMLUtils.getRequiredChild(params, "CARGOS");
			Collection<BigDecimal> codCargos = XMLUtils.getChildrenContentAsBigDecimalCollection(cargos, "CODCARGO");
			
			for (BigDecimal codCargo : codCargos) {
				for (BigDecimal nuCurriculo : nuCurriculos) {
					DynamicVO cargosVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CargosSelecionados");
					
					cargosVO.setProperty("NUCURRICULO", nuCurriculo);
					cargosVO.setProperty("CODCARGO", codCargo);
					cargosVO.setProperty("TRIAGEM", "S");
					
					dwfEntityFacade.createEntity("CargosSelecionados", (EntityVO) cargosVO);
				}
			}
			
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
			
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * The process number comes from the nuSelecao attribute of CURRICULOS rather than from a child
	 * element. Each listed résumé's SelecaoCurriculo rows for that process are removed by one
	 * criteria delete.
	 */
	public void removerProcSelCurriculo(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			Element curriculos = XMLUtils.getRequiredChild(params, "CURRICULOS");
			BigDecimal nuSelecao = XMLUtils.getAttributeAsBigDecimal(curriculos, "nuSelecao");
			Collection<BigDecimal> nuCurriculos = XMLUtils.getChildrenContentAsBigDecimalCollection(curriculos, "NUCURRICULO");
			
			for (BigDecimal nuCurriculo : nuCurriculos) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("SelecaoCurriculo", 
						"this.NUSELECAO = ? AND this.NUCURRICULO = ?", new Object[] {nuSelecao, nuCurriculo}));
			}
			
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
			
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Expects NUCURRICULO and INAPROPRIADO as required attributes of params and changes only
	 * INAPROPRIADO on the loaded Curriculo entity.
	 */
	public void alterarCurriculoInapropriado(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			//Desativa a validacao de campos para a ediçao do campo Inapropriado.
			JapeSessionContext.putProperty("pes.validacao.campos", false);
			
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			
			BigDecimal nucurriculo = XMLUtils.getRequiredAttributeAsBigDecimal(params, "NUCURRICULO");
			String inapropriado = XMLUtils.getRequiredAttributeAsString(params, "INAPROPRIADO");
			
			// The change is persisted by writing the modified value object back through
			// setValueObject on this same entity.
			PersistentLocalEntity currEntity = dwfEntityFacade.findEntityByPrimaryKey("Curriculo", nucurriculo);
			DynamicVO curriculoVO = (DynamicVO) currEntity.getValueObject();
			
			curriculoVO.setProperty("INAPROPRIADO", inapropriado);
			
			currEntity.setValueObject((EntityVO) curriculoVO);
			
		} catch (Exception e) {
			context.setRollbackOnly();
			MGEModelException.throwMe(e);
			
		} finally {
			//Reativa a validacao de campos
			JapeSessionContext.putProperty("pes.validacao.campos", true);
			
			// The validation switch is set back to true before closing, even after an error and
			// regardless of its earlier value, so later work in the session context validates
			// again.
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * The lifecycle callbacks have nothing to do, since the bean keeps no state besides the
	 * session context.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	@Override
	public void setSessionContext(SessionContext ctx)  throws EJBException, RemoteException {
		this.context = ctx;
	}

}
