/*
 * Remote EJB interface with five process configuration operations; each takes only a
 * ServiceContext, returns void, passes its results through that context and may throw
 * RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracaoProcessosSP extends EJBObject {
	void getProcesso(ServiceContext ctx) throws Exception, RemoteException;

	void getAllProcessos(ServiceContext ctx) throws Exception, RemoteException;

	void setProcesso(ServiceContext ctx) throws Exception, RemoteException;

	void getEmpresasFromGru(ServiceContext ctx) throws Exception, RemoteException;

	void getAllEmps(ServiceContext ctx) throws Exception, RemoteException;
}
