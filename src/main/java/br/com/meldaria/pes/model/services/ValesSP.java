/*
 * Remote EJB interface with three ServiceContext operations, getTarifa, atualizaProximaReferencia
 * and atualizaDados, each declared to throw any Exception as well as RemoteException.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ValesSP extends EJBObject {

	/**
	 * @ejb:interface-method
	 */
	public void getTarifa(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * @ejb:interface-method
	 */
	public void atualizaProximaReferencia(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * @ejb:interface-method
	 */
	public void atualizaDados(ServiceContext ctx) throws Exception, RemoteException;

}
