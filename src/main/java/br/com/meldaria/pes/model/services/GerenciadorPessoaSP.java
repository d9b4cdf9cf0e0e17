/*
 * Remote EJB interface obtained from GerenciadorPessoaSPHome.create(). Each operation receives a
 * ServiceContext and returns void, so results go back through the context or side effects.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciadorPessoaSP extends EJBObject {

	void getHistCargoSalario(ServiceContext ctx) throws Exception, RemoteException;

	void temPonto(ServiceContext ctx) throws Exception, RemoteException;

	void getNotificacoesFuncSelecionado(ServiceContext ctx) throws Exception, RemoteException;

	void getTimelineRequisicaoFuncSelecionado(ServiceContext ctx) throws Exception, RemoteException;

	void carregaLideradosImediatosPorUsuario(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * The only operation here that declares MGEModelException rather than Exception, so callers
	 * can handle its checked failures by that specific type.
	 */
	void getFuncionario(ServiceContext ctx) throws MGEModelException, RemoteException;

	void carregaFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
	void todosLiderados(ServiceContext ctx) throws Exception, RemoteException;
	void getGesPrecFuncs(ServiceContext ctx) throws Exception, RemoteException;
	void getExtratoPontoPorFuncionario(ServiceContext ctx) throws Exception, RemoteException;
	void getMesesComPontosPorFuncionario(ServiceContext ctx) throws Exception, RemoteException;
	void getAvisosPonto(ServiceContext ctx) throws Exception, RemoteException;
	void getFuncPontos(ServiceContext ctx) throws Exception, RemoteException;
	void getGeolocalizacao(ServiceContext ctx) throws Exception, RemoteException;
	
	
}
