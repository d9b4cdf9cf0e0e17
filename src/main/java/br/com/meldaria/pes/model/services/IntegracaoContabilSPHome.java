/*
 * EJB home interface that clients look up by COMP_NAME or JNDI_NAME to create the remote
 * IntegracaoContabilSP object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for IntegracaoContabilSP.
 */
public interface IntegracaoContabilSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/IntegracaoContabilSP";

	public static final String JNDI_NAME = "mge/pes/ejb/session/IntegracaoContabilSP";

	public IntegracaoContabilSP create() throws CreateException, RemoteException;
}
