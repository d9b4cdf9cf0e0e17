/*
 * EJB home that creates HorasSobreAvisoSP instances; the two constants hold its
 * component-environment and global JNDI lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface HorasSobreAvisoSPHome extends EJBHome
{
	String COMP_NAME = "java:comp/env/ejb/HorasSobreAvisoSP";
	String JNDI_NAME = "mge/pes/ejb/session/HorasSobreAvisoSP";

	public HorasSobreAvisoSP create() throws CreateException, RemoteException;
}
