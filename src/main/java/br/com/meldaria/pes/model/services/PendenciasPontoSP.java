/*
 * Remote business interface with thirteen operations for time-clock pending items: employee
 * lookups, configuration, punch changes, absence types, medical certificates and occurrences, the
 * computed day and hour-bank data. Each operation takes only a ServiceContext and returns void, so
 * requests and replies pass through the context.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import javax.ejb.EJBObject;

public interface PendenciasPontoSP extends EJBObject {

	/**
	 * Declaring Exception lets implementations pass any checked failure to the caller;
	 * RemoteException is listed as EJB remote interfaces require.
	 */
	void getFuncionarios(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void getFuncionarioInfo(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void getConfiguration(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void saveConfiguration(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void salvaAlteracoesBatidasPonto(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void getTiposAfastamento(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void getAtestadosFuncionarioDia(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void alterarInformacoesOcorrenciaEAtestado(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void inserirNovoAtestado(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void excluiAtestadoEOcorrencia(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void getDiaApuraPonto(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void getInfoBancoHorasFuncionario(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;

	void getColaboradoresParaAnalise(final ServiceContext ctx) throws Exception, java.rmi.RemoteException;
}
