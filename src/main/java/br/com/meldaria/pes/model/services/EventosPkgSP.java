/*
 * Remote EJB interface with seven operations, each taking a ServiceContext for request and
 * response. validarToken and publicarEventosPadrao may throw any checked Exception, while the
 * other five declare only RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EventosPkgSP extends EJBObject {
	
	void getAllEventos(ServiceContext ctx)throws RemoteException;
	
	void validarToken(ServiceContext ctx)throws Exception, RemoteException;
	
	void publicarEventosPadrao(ServiceContext ctx) throws Exception, RemoteException;
	
	void savePkg(ServiceContext ctx)throws RemoteException;
	
	void decryptEvt(ServiceContext ctx)throws RemoteException;

	void gerarPkgMeldaria(ServiceContext ctx) throws RemoteException;

	void gerarPkgEbaMeldaria(ServiceContext ctx) throws RemoteException;
}
