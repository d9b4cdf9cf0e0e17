/*
 * Home interface through which EJB clients obtain the calculation session bean, located by the
 * component and JNDI names declared here.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface CalculoPontoSPHome extends EJBHome {
	static final String COMP_NAME = "java:comp/env/ejb/CalculoPontoSP";
	static final String JNDI_NAME = "mge/pes/ejb/session/CalculoPontoSP";

	public abstract CalculoPontoSP create() throws CreateException, RemoteException;
}
