/*
 * EJB home for the admission session bean: create() returns its remote interface, and COMP_NAME
 * and JNDI_NAME are the names used to look it up.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalRhMaisAdmissaoSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/PortalRhMaisAdmissaoSP";
	public final static String JNDI_NAME = "mge/pes/ejb/session/PortalRhMaisAdmissaoSP";
	
	public PortalRhMaisAdmissaoSP create()throws CreateException, RemoteException;
}
