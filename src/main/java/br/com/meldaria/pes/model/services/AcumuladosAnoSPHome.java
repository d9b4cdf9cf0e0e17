/*
 * Home interface for AcumuladosAnoSP: create() returns a remote instance, and COMP_NAME and
 * JNDI_NAME are the component-environment and global lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface AcumuladosAnoSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/AcumuladosAnoSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/AcumuladosAnoSP";
	
	public abstract AcumuladosAnoSP create() throws CreateException, RemoteException;
}
