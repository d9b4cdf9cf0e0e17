/*
 * Remote EJB interface whose methods all return void and take a ServiceContext, so each call reads
 * its input from the context and writes its result back into it. Some methods declare
 * MGEModelException and others any Exception, besides the RemoteException that every remote EJB
 * call may throw. FormulaSPHome creates objects of this type.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface remota da SessionEJB de Fórmulas
 *
 * @see br.com.meldaria.modelcore.MGEModelException
 * @see javax.ejb.EJBObject
 *
 */
public interface FormulaSP extends EJBObject {

	public void getAllFormulas(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Unlike getAllFormulas, this declares plain Exception, so callers must catch more than
	 * MGEModelException.
	 */
	public void getFormula(ServiceContext ctx) throws Exception, RemoteException;

	public void deleteFormula(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarFormula(ServiceContext ctx) throws Exception, RemoteException;

	public void tryCompile(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInfoGuiasFromBase(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getRegistrosGuia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarInfoGuiaToS3(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validarToken(ServiceContext ctx) throws Exception, RemoteException;
	
	public void publicarFormulasPadrao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void atualizarFormulasPadrao(ServiceContext ctx) throws Exception, RemoteException;
	
	public void atualizacaoDisponivel(ServiceContext ctx) throws Exception, RemoteException;

}
