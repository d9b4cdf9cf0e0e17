/*
 * Remote home for the eSocial pending service: create() returns a PendenciaseSocialSP, and the
 * constants give its global name and its component-environment name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PendenciaseSocialSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/pes/ejb/session/PendenciaseSocialSP";

	public static final String COMP_NAME = "java:comp/env/ejb/PendenciaseSocialSP";

	public PendenciaseSocialSP create() throws CreateException, java.rmi.RemoteException;
}
