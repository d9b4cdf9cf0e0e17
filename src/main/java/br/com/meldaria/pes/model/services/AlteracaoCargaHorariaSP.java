/*
 * Declares the remote EJB business interface of a session service with nine operations. Each one
 * takes a ServiceContext and returns nothing, so every request must arrive, and every result
 * leave, through that context. Any of them may throw a plain Exception as well as RemoteException,
 * so callers must handle both.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

public interface AlteracaoCargaHorariaSP extends javax.ejb.EJBObject {

	public void getAllAlteracaoCargaHoraria(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;

	public void getDetailAlteracaoCargaHoraria(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;

	public void insUpdAlteracaoCargaHorariaFuncsEscolhidos(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;
	
	public void insertORUpdateTipo2TFPHFO(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;

	public void insUpdAlteracaoCargaHorariaFuncEscolhido(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;

	public void delAlteracaoCargaHorariaFuncSelecionado(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;

	public void delCargaHoraria(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;

	public void getFuncionarios(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;
	
	public void getDatasExistentes(ServiceContext ctx) throws java.lang.Exception, java.rmi.RemoteException;
	
}
