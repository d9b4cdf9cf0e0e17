/*
 * Declares the EJB home interface for the VinculoPJSP session bean, with its component and JNDI
 * lookup names and a create method that returns the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface VinculoPJSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/VinculoPJSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/VinculoPJSP";

	public VinculoPJSP create() throws CreateException, RemoteException;

}
