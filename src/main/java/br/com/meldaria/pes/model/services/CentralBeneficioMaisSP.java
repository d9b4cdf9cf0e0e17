/*
 * Declares the remote client view of the CentralBeneficioMaisSP session bean. A client gets an
 * instance from CentralBeneficioMaisSPHome.create() and calls these operations through the EJB
 * container. Every operation has the same shape: one ServiceContext as its only argument and no
 * return value. Whatever a call needs beyond the bean's own state therefore comes in through that
 * context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

/**
 * This is a remote interface for the CentralBeneficioMaisSP session bean
 */
public abstract interface CentralBeneficioMaisSP extends
		javax.ejb.EJBObject
{
	/**
	 * EJB requires the bean class behind a remote interface to declare a public method with the
	 * same name and parameter list for each business method. Adding or renaming an operation here
	 * therefore needs the matching change in the bean.
	 */
	public abstract void processar(ServiceContext ctx) throws Exception, RemoteException;
	/**
	 * RemoteException is a subclass of Exception, so a caller that catches Exception also receives
	 * remote-call failures and must check the type to tell them from errors raised by the bean.
	 */
	public abstract void removerMovimentosMOV(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void lancaMovimentosMOV(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void integrarFinanceiro(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void desfazerStatusFinanceiro(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void vincular(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void incluirBeneficiariosLote(ServiceContext ctx) throws Exception, RemoteException;
	public abstract void incluirManual   (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getDependentes 	(ServiceContext ctx)	throws Exception, RemoteException;
	/**
	 * The interface expresses no order among simulacaoLancamento, lancamentoSelecionados and
	 * cleanSimulacao. Any required sequence is left to the bean behind it.
	 */
	public abstract void simulacaoLancamento (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void lancamentoSelecionados (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void cleanSimulacao (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getBeneficiarios (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getColunasAdicionais (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getRegistrosCentral (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getCalculo (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void duplicar (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void updateCalculo (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void updateBeneficiario (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getBeneficiarioCMV (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getBeneficiarioInfo (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void excluirRegistrosPendentes (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void excluirBeneficiarios (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void lancaEventosCMV (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getTheme (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getInfoLiderOuDp (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void getBeneficiosDisponiveis (ServiceContext ctx) throws Exception, RemoteException;
	public abstract void exportaResultadosXls (ServiceContext ctx) throws Exception, RemoteException;
	/**
	 * The order of declarations here means nothing to the container, which matches operations by
	 * name and parameter types.
	 */
	public abstract void exportaBeneficiariosXls (ServiceContext ctx) throws Exception, RemoteException;

}
