/*
 * EJB home interface whose create method yields a PortalRhMaisLoginSP, with the
 * component-environment name and the JNDI name used to look it up.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalRhMaisLoginSPHome extends EJBHome
{
	 public  final static String COMP_NAME="java:comp/env/ejb/PortalRhMaisLoginSP";
	 public  final static java.lang.String JNDI_NAME="mge/pes/ejb/session/PortalRhMaisLoginSP";

	 public PortalRhMaisLoginSP create()
	  throws CreateException, RemoteException;
}
