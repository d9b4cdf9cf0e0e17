/*
 * Remote EJB business interface with two registration operations. Each returns nothing and
 * exchanges its data through the ServiceContext it receives.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TelegramSP extends EJBObject {

	public void registraTelegramId(ServiceContext contexto) throws Exception, RemoteException;
	
	public void registraFuncionario(ServiceContext contexto) throws Exception, RemoteException;
}
