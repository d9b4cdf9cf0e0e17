/*
 * Remote EJB interface reached via GestaoPresencaSPHome.create(). Apart from
 * getFuncionariosPopupAnalise, each operation returns void and hands results back through the
 * ServiceContext or side effects.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GestaoPresencaSP extends EJBObject {

	public void getFuncionarios(ServiceContext ctx)throws Exception, RemoteException ;
	public void getAvisosPonto(ServiceContext ctx)throws Exception, RemoteException ;
	public void getFuncPontos(ServiceContext ctx)throws Exception, RemoteException ;
	public void getMesesComPontosPorFuncionario(ServiceContext ctx) throws Exception, RemoteException ;
	public void getExtratoPontoPorFuncionario(ServiceContext ctx) throws Exception, RemoteException ;
	public void getGeolocalizacao(ServiceContext ctx) throws Exception, RemoteException ;
	public void getTodosLiderados(ServiceContext ctx) throws Exception, RemoteException ;
	public void getAnalises(ServiceContext ctx) throws Exception, RemoteException ;
	/**
	 * This is the only method here with a return value. The Gson JsonArray comes back to the
	 * caller directly, so it crosses the remote boundary as the call's result.
	 */
	public JsonArray getFuncionariosPopupAnalise(ServiceContext ctx) throws Exception, RemoteException ;


}
