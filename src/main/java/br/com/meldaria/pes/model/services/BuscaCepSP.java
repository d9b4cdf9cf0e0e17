/*
 * Remote EJB interface for CEP services: looking up local address records by CEP, registering a
 * CEP and deleting one. Each call takes the request context and may throw any exception.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface BuscaCepSP extends EJBObject {
	void getRegistrosLocaisPorCep(ServiceContext ctx) throws Exception, RemoteException;
	void cadastraCep(ServiceContext ctx) throws Exception, RemoteException;
	void excluiCep(ServiceContext ctx) throws Exception, RemoteException;
}
