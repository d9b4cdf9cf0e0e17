/*
 * Remote EJB interface whose methods each take a ServiceContext and return void, so input and
 * output both pass through that context. The bean class needs a public method with the same
 * signature for each one.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FuncionarioSP extends EJBObject {

	public void verificaExistenciaCpfRepetido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void importaDadosPreExistentes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void verificaExistenciaLotacaoRepetida(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void verificaDataAdmissao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvaRegistroOcorrencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Unlike the methods above it, this one and cancelaRequisicoes declare plain Exception, so a
	 * caller that catches only MGEModelException will not cover them.
	 */
	public void analisaMudancaAdmissao(ServiceContext ctx) throws Exception, RemoteException;

	public void cancelaRequisicoes(ServiceContext ctx) throws Exception, RemoteException;

	public void salvaTomador(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvaIncidenciaPensao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDadosCurriculoCpf(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void geraParceirosParaFuncionario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validarMatricula(ServiceContext ctx) throws MGEModelException, RemoteException;

	// Cria parceiro com informações default
	public void criaParceiroDefault(ServiceContext ctx) throws Exception, RemoteException;

	public void criaParceirosDefault(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * The last four methods also declare Exception. The different parameter name does not change
	 * the contract.
	 */
	public void getConfAbaAfastamento(ServiceContext serviceContext) throws Exception, RemoteException;

	public void atualizaCargaHoraria(ServiceContext serviceContext) throws Exception, RemoteException;

}
