/*
 * Remote EJB interface declaring twenty-one operations that all have the same shape. Each takes a
 * single ServiceContext, returns void and declares Exception and RemoteException. Because nothing
 * is returned and there is no other parameter, both the request payload and any response must
 * travel inside the context. A client obtains an instance through RegrasCalculoSPHome.create and
 * then calls these operations on it.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RegrasCalculoSP extends EJBObject {
	/**
	 * The declared Exception lets an implementation pass any checked failure straight to the
	 * remote caller. A caller must handle it alongside RemoteException, which reports transport
	 * failures of the remote call.
	 */
	void getRegrasCalculo(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void mediasEspeciais(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void grupoMedias(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getCadastroRegra(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void duplicarRegraCalculo(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void saveCadastroRegra(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void fixTRCT(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void atualizaCamposTRCT(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getListaTrct(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void deletaTrct(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getListaEvento(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void atualizaEventoFaltaDsr(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void carregaEventosFaltaEDsr(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void adicionarItemTrct(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void salvaTrctEditado(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getListaEventosPorItem(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void copiarEventos(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void getCadastroRegraHist(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void addFeriadoNaoComputadoFerias(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void removeFeriadoNaoComputadoFerias(ServiceContext paramServiceContext) throws Exception, RemoteException;

	void addDataInativacaoFeriado(ServiceContext paramServiceContext) throws Exception, RemoteException;
}
