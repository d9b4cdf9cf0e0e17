/*
 * Remote home of the settings service: lookup goes by JNDI_NAME or COMP_NAME, and create returns a
 * ConfiguracoesFolhaSP reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracoesFolhaSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/pes/ejb/session/ConfiguracoesFolhaSP";

	public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracoesFolhaSP";

	public ConfiguracoesFolhaSP create() throws CreateException, RemoteException;
}
