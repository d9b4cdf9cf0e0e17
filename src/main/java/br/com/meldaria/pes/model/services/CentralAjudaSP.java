/*
 * Remote interface of the CentralAjudaSP session bean, covering research parameters, menu
 * parameters, parameter info, a token update and events. Each method takes only a ServiceContext
 * and returns void, so any result has to travel through that context. Any method may throw
 * Exception or RemoteException to the caller.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CentralAjudaSP extends EJBObject{

	public void getParametrosDaPesquisa(ServiceContext ctx) throws Exception,
	RemoteException;
	
	public void getMenusParametros(ServiceContext ctx) throws Exception,
	RemoteException;
	
	public void getParametrosPorMenu(ServiceContext ctx) throws Exception,
	RemoteException;
	
	public void getInfoFromParameter(ServiceContext ctx) throws Exception,
	RemoteException;
	
	public void saveInfoParameter(ServiceContext ctx) throws Exception,
	RemoteException;
	
	public void updateGupyToken(ServiceContext ctx) throws Exception,
	RemoteException;
	
	public void loadEventos(ServiceContext ctx) throws Exception,
	RemoteException;

	public void getEvento(ServiceContext ctx) throws Exception,
	RemoteException;
}
