/*
 * Declares the remote client view of the CentraleSocialSP session bean, obtained through
 * CentraleSocialSPHome.create(). Every operation takes one ServiceContext as its only argument and
 * returns nothing. Each declares the checked Exception plus java.rmi.RemoteException, written
 * fully qualified because RemoteException is not imported here. Since RemoteException extends
 * Exception, a caller catching Exception receives both kinds of failure.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

/**
 * This is a remote interface for the CentraleSocialSP session bean
 */
public abstract interface CentraleSocialSP extends javax.ejb.EJBObject
{

	/**
	 * EJB requires the bean class behind this interface to declare a public method with this exact
	 * name and parameter list. Every operation added here needs that counterpart.
	 */
	public abstract void getTodasEmpresas(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getXmlFormatado(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getXmlFormatadoEvtFila(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getStatusFila(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getEmpresaInicial(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getLotesInfo(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getInfoEsocial(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getDetalhesLotesInfo(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getAuditoriaEsocialInfo(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getDetalhesAuditoriaEsocialInfo(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	/**
	 * executarAuditoria, getStatusExecucaoAuditoria and cancelarExecucaoAuditoria are separate
	 * remote calls. The interface does not tie one to another, so any link between them has to
	 * come from the context passed in or from the bean's state.
	 */
	public abstract void executarAuditoria(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getStatusExecucaoAuditoria(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void cancelarExecucaoAuditoria(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getEventosGeracao(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	/**
	 * The same holds for gerarEventos and cancelarGeracaoEventos: nothing declared here requires
	 * one to precede the other.
	 */
	public abstract void gerarEventos(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void cancelarGeracaoEventos(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getPendentes(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getGeracao(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getEventosGerados(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getEventosFinalizados(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getMetadadosEventosSelecionado(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getDadosEvento(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void liberaDadosEsocial(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getFinalGera(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getFinalizados(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	/**
	 * liberaFechamento and liberaReabertura are likewise independent at this level, and any rule
	 * about which may follow which lives in the bean.
	 */
	public abstract void liberaFechamento(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void liberaReabertura(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getEstadoEmp(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void alterarEvento(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getFuncRecibos(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void excluirEvento(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void getDadosFuncionario(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void finalizarAfastamento(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void cancelarEnviosFila(final ServiceContext ctx) throws Exception, java.rmi.RemoteException; 	
	public abstract void getListasRelatorioConferencia(final ServiceContext ctx) throws Exception, java.rmi.RemoteException; 	
	public abstract void getFuncionariosRelatorioConferencia(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void gerarRelatorioConferencia(final ServiceContext ctx) throws Exception, java.rmi.RemoteException; 
	public abstract void getModeloRelatorioConferencia(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
	public abstract void geraArquivoQualificacaoTxt(final ServiceContext ctx) throws Exception, java.rmi.RemoteException; 
	/**
	 * Unlike the other operations, its parameter is not final. That changes nothing for callers or
	 * for the bean, because final is not part of a method signature.
	 */
	public abstract void getNews(ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
