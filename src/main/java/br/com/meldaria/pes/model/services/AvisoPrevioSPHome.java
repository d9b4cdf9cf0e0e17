/*
 * Remote EJB home for the AvisoPrevioSP session component, giving its component-environment and
 * global JNDI lookup names and its create factory.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AvisoPrevioSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AvisoPrevioSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/AvisoPrevioSP";

	public AvisoPrevioSP create() throws CreateException, RemoteException;

}
