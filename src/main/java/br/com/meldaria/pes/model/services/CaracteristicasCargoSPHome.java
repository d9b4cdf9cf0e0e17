/*
 * Home interface for the database-type session bean, declaring its component and JNDI lookup names
 * and a create method that returns the remote view.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface CaracteristicasCargoSPHome extends
		EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/CaracteristicasCargoSP";
	static final String JNDI_NAME = "mge/pes/ejb/session/CaracteristicasCargoSP";

	public abstract CaracteristicasCargoSP create() throws CreateException,
			RemoteException;

}
