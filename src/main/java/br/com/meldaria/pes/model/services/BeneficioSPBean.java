/*
 * Session bean behind the remote benefit service. vincularFuncionarios reads codben, plus optional
 * coddep and codemp, from the XML params element. It finds active employees of that company,
 * optionally limited to one department, that are not yet linked to the benefit, and saves one
 * FuncionarioBeneficio row for each. compilaFormulas refreshes the PayrollFormulaManager singleton
 * on a worker thread and waits for it to finish. Both methods send any failure through
 * throwExceptionRollingBack, which uses the SessionContext stored by setSessionContext, so the
 * container must set the context before either call.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class BeneficioSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	protected SessionContext context;
	
	/**
	 * Links each eligible employee to the benefit. codben is required. When codemp is absent, the
	 * benefit's own CODEMP is used; when coddep is absent, the search covers the whole company
	 * instead of one department.
	 */
	public void vincularFuncionarios(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		 try {
			Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
			 
			BigDecimal codben = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codben");
			BigDecimal coddep = XMLUtils.getAttributeAsBigDecimal(params, "coddep");
			BigDecimal codemp = XMLUtils.getAttributeAsBigDecimal(params, "codemp");
			
			hnd = JapeSession.open();
			
			JapeWrapper benDAO = JapeFactory.dao("Beneficio");
			DynamicVO benVO = benDAO.findByPK(new Object[] {codben});
			// With no codemp in the request, the benefit row's company is used. For example,
			// codben 5 whose CODEMP is 2 links only employees of company 2.
			if (codemp == null) {
			   codemp = benVO.asBigDecimal("CODEMP");
			}
			
			JapeWrapper funDAO = JapeFactory.dao("Funcionario");
			Collection<DynamicVO> funColl = null;	
			// The NOT EXISTS subquery on TFPFBE skips employees already linked to codben, so
			// repeating the call adds no duplicate links. Only employees with SITUACAO = 1 are
			// considered.
			if (coddep==null) {
				funColl = funDAO.find(" this.SITUACAO = 1 AND this.CODEMP = ? AND NOT EXISTS(SELECT 1 FROM TFPFBE WHERE CODEMP=this.CODEMP AND CODFUNC=this.CODFUNC AND CODBEN = ?)", 
			                                    new Object[]{codemp,codben});
			}else {			                                    
			    funColl = funDAO.find(" this.SITUACAO = 1 AND this.CODEMP = ? AND this.CODDEP = ? AND NOT EXISTS(SELECT 1 FROM TFPFBE WHERE CODEMP=this.CODEMP AND CODFUNC=this.CODFUNC AND CODBEN = ?)", 
			                                    new Object[]{codemp,coddep,codben});
			}
			
			JapeWrapper funcionarioBenDAO = JapeFactory.dao("FuncionarioBeneficio");
			FluidCreateVO funcionarioBenVO = null;
			
			// Each employee found gets a new link row built from codben and that employee's own
			// CODEMP and CODFUNC. An empty collection saves nothing.
			for (Iterator<DynamicVO> iterator = funColl.iterator(); iterator.hasNext();) {
				DynamicVO funcionarioVO = iterator.next();
				funcionarioBenVO = funcionarioBenDAO.create();
				funcionarioBenVO.set("CODBEN", codben);
				funcionarioBenVO.set("CODEMP", funcionarioVO.getProperty("CODEMP"));
				funcionarioBenVO.set("CODFUNC", funcionarioVO.getProperty("CODFUNC"));
				funcionarioBenVO.save();
			}
			
		} catch (Exception e) {
			// Any exception from reading params, looking up rows or saving is printed and then
			// handed to throwExceptionRollingBack.
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Runs the formula refresh on a separate thread and joins it, so the call returns only after
	 * that thread ends.
	 */
	public void compilaFormulas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			Thread formulaCompilation = new Thread(
					new Runnable() {
						
						@Override
						public void run() {
							PayrollFormulaManager pfm = PayrollFormulaManager.getInstance();
							
							// The singleton is refreshed only when it has already initialised;
							// otherwise nothing follows the getInstance call.
							if (pfm.hasInitialize) {
								PayrollFormulaManager.refreshInstance();
							}
							
							pfm = null;
						}
					});
			
			formulaCompilation.start();
			// join blocks this request until the refresh ends. An exception thrown inside run
			// stays on the worker thread and does not reach the catch below.
			formulaCompilation.join();
			 
		} catch (Exception e) {
			e.printStackTrace();
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	protected void setupContext(ServiceContext ctx) throws Exception {
		SPBeanUtils.setupContext(ctx);
	}

	/**
	 * Hands the error to SPBeanUtils together with the context stored by setSessionContext.
	 */
	protected void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, this.context);
	}
	
	/**
	 * Keeps the container's context so throwExceptionRollingBack can pass it on later.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	/**
	 * The bean keeps no state to save, restore or release, so activation, passivation and removal
	 * are empty.
	 */
	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}	
}
