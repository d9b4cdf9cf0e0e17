/*
 * Remote EJB home that clients look up by JNDI name, then call create on to get a session bean.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalRhMaisLiderancaSPHome extends EJBHome 
{	
	/**
	 * Name relative to the caller's java:comp/env environment, not a global name.
	 */
	String COMP_NAME = "java:comp/env/" + "ejb/PortalRhMaisLiderancaSP";
	String JNDI_NAME = "mge/pes/ejb/session/PortalRhMaisLiderancaSP";
	
	PortalRhMaisLiderancaSP create() throws CreateException, RemoteException;
}
