/*
 * Remote EJB interface for a session bean reached through GerenciadorPontoSPHome.create(). Every
 * operation takes a ServiceContext, returns void and declares Exception, so callers must catch
 * Exception broadly.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciadorPontoSP extends EJBObject {

	void getListaConfiguracoes(ServiceContext ctx) throws Exception, RemoteException;

	void getParametrosDaPesquisaConf(ServiceContext ctx) throws Exception, RemoteException;

	void saveInfoParameter(ServiceContext ctx) throws Exception, RemoteException;

	void deleteConfiguracao(ServiceContext ctx) throws Exception, RemoteException;

	void verificaURLEstaConfigurada(ServiceContext ctx) throws Exception, RemoteException;

	void gerarRelatorioFiscal(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * getEmpresas, getDepartamentos and getFuncionarios each take only the context, so any
	 * filtering of what they produce must come from data carried in it.
	 */
	void getEmpresas(ServiceContext ctx) throws Exception, RemoteException;
	
	void getDepartamentos(ServiceContext ctx) throws Exception, RemoteException;
	
	void getFuncionarios(ServiceContext ctx) throws Exception, RemoteException;
	
	void gerarEspelho(ServiceContext ctx) throws Exception, RemoteException;
	 
	void cleanTFPPES(ServiceContext ctx) throws Exception, RemoteException;
	 
	
}
