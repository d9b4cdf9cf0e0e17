/*
 * Remote EJB view with one service, which reports whether the underlying database is Oracle.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface CaracteristicasCargoSP extends EJBObject {
	public abstract void getSQLOrOracle(ServiceContext paramServiceContext)
			throws Exception, RemoteException;
}
