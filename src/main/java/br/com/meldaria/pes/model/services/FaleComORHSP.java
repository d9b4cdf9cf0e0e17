/*
 * Remote EJB interface declaring four operations, implemented by FaleComORHSPBean, each reading a
 * JSON request from its ServiceContext and writing a JSON response.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FaleComORHSP extends EJBObject {
	public void getMensagensRH(ServiceContext ctx) throws RemoteException;		
	public void salvarRespostaRH(ServiceContext ctx) throws RemoteException;	
	public void deletaMensagem(ServiceContext ctx) throws RemoteException;	
	public void lerMensagem(ServiceContext ctx) throws RemoteException;
}
