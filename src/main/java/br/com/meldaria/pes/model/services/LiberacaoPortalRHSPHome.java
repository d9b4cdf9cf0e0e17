/*
 * EJB home whose create() yields the LiberacaoPortalRHSP remote interface; COMP_NAME is its
 * component-environment lookup name and JNDI_NAME its global one.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LiberacaoPortalRHSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/LiberacaoPortalRHSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/LiberacaoPortalRHSP";
	public LiberacaoPortalRHSP create() throws CreateException, RemoteException;
}
