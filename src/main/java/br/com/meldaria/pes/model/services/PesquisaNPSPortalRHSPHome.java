/*
 * Remote home for the portal survey service: create() returns a PesquisaNPSPortalRHSP, and the
 * constants give its global name and its component-environment name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PesquisaNPSPortalRHSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/pes/ejb/session/PesquisaNPSPortalRHSP";

	public static final String COMP_NAME = "java:comp/env/ejb/PesquisaNPSPortalRHSP";

	public PesquisaNPSPortalRHSP create() throws CreateException, java.rmi.RemoteException;

}
