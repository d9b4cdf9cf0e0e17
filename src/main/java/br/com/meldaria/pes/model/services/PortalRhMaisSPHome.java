/*
 * EJB home interface that creates PortalRhMaisSP instances, exposing the java:comp/env lookup name
 * and a JNDI name for locating it.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalRhMaisSPHome extends EJBHome
{
	 public  final static String COMP_NAME="java:comp/env/ejb/PortalRhMaisSP";
	 public  final static java.lang.String JNDI_NAME="mge/pes/ejb/session/PortalRhMaisSP";

	 public PortalRhMaisSP create()
	  throws CreateException, RemoteException;
}
