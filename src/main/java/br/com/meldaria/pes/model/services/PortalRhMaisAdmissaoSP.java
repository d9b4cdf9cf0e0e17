package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for admission services; each method reads its request from and writes its reply
 * into the ServiceContext.
 */
public interface PortalRhMaisAdmissaoSP extends EJBObject {

	/**
	 * Este método possibilita que seja possível buscar informações de um pré-cadastro de admissão.
	 * <br/>Sintaxe: buscarPreCadastro
	 * 
	 * @param ctx
	 * @throws Exception
	 * @throws RemoteException
	 */
	public void buscarPreCadastro(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Este método possibilita que seja possível salvar uma admissão.
	 * <br/>Sintaxe: salvarAdmissao
	 * 
	 * @param ctx
	 * @throws Exception
	 * @throws RemoteException
	 */
	public void salvarAdmissao(ServiceContext ctx) throws Exception, RemoteException;

}
