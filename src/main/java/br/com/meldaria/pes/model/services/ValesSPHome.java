/*
 * Home interface for the ValesSP session bean: create() returns its remote interface, and the
 * constants hold its component and global JNDI names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ValesSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ValesSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/ValesSP";

	public ValesSP create() throws CreateException, RemoteException;
}
