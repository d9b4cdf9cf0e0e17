package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for the leadership screens of the RH portal; every method reads its input from
 * and writes its answer to the context.
 */
public interface PortalRhMaisLiderancaSP extends EJBObject {

	public void getLideradoUnicoApp (ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Obtém a lista dos liderados de um líder.
	 */
	public void getLideradosDiretos(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Retorna as requisições de um dado funcionário.
	 */
	public void getTimelineRequisicaoFuncSelecionado (ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Retorna as análises dos liderados.
	 */
	public void getAnalisesLiderados (ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Ações possíveis a serem tomadas dentro da requisição em Liderados -> Solicitações
	 */
	public void takeAction (ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Retorna o histórico de cargos e salários de um dado empregado.
	 */
	public void getHistCargoSalario (ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Retorna todas as batidas do dia corrente para um dado colaborador
	 */
	public void getPontosFuncHoje (ServiceContext ctx) throws Exception, RemoteException;
	
}
