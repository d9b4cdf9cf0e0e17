/*
 * Remote EJB interface of the intermittent-work call-up service. Each operation takes a
 * ServiceContext and returns void, exchanging its input and output through the context. The
 * operations cover listing, creating, updating and deleting call-ups, handling the employees
 * called up, notifying them, and recording acceptance and attendance.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConvocacaoTrabalhoIntermitenteSP extends EJBObject {

	/**
	 * This is the only operation that declares MGEModelException instead of the broader Exception,
	 * so callers need to handle only that checked type and RemoteException.
	 */
	public void getConvocacoes(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public void getInformacoesConvocacao(ServiceContext ctx)
			throws Exception, RemoteException;

	public void atualizarConvocacao(ServiceContext ctx)
			throws Exception, RemoteException;

	public void salvarNovaConvocacao(ServiceContext ctx)
			throws Exception, RemoteException;

	public void excluirConvocacao(ServiceContext ctx)
			throws Exception, RemoteException;

	public void gerarCodigoConvocacao(ServiceContext ctx)
			throws Exception, RemoteException;

	public void getFuncionariosConvocacao(ServiceContext ctx)
			throws Exception, RemoteException;

	public void getFuncionarios(ServiceContext ctx)
			throws Exception, RemoteException;

	public void getInformacoesFuncConvocado(ServiceContext ctx)
			throws Exception, RemoteException;

	public void salvarFuncionariosConvocados(ServiceContext ctx)
			throws Exception, RemoteException;

	public void UpdateInformacoesFuncConvocado(ServiceContext ctx)
			throws Exception, RemoteException;

	public void deleteFuncConvocadoTrabalhoIntermitente(ServiceContext ctx)
			throws Exception, RemoteException;

	public void notificarFuncionariosConvocados(ServiceContext ctx)
			throws Exception, RemoteException;

	public void aceitarConvocacao(ServiceContext ctx)
			throws Exception, RemoteException;
	
	public void confirmarComparecimento(ServiceContext ctx)
			throws Exception, RemoteException;
	
	public void getFuncionariosSemCargaHoraria(ServiceContext ctx)
			throws Exception, RemoteException;
	
	public void getFuncionariosAprovados(ServiceContext ctx)
			throws Exception, RemoteException;
}
