/*
 * EJB home interface that clients look up by COMP_NAME or JNDI_NAME to create the remote
 * ImportadorFolhaSP session object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportadorFolhaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImportadorFolhaSP";

	public static final String JNDI_NAME = "mge/pes/ejb/session/ImportadorFolhaSP";

	public ImportadorFolhaSP create() throws CreateException, RemoteException;

}
