/*
 * EJB home interface that creates PortalRhMaisUsuCtrlSP instances and holds the
 * component-environment and JNDI names used to find it.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PortalRhMaisUsuCtrlSPHome extends EJBHome
{
	 public  final static String COMP_NAME="java:comp/env/ejb/PortalRhMaisUsuCtrlSP";
	 public  final static java.lang.String JNDI_NAME="mge/pes/ejb/session/PortalRhMaisUsuCtrlSP";

	 public PortalRhMaisUsuCtrlSP create()
	  throws CreateException, RemoteException;
}
