/*
 * Remote home for the organogram service: create() hands out an OrganogramaSP, and the two
 * constants give its global JNDI name and its component-environment name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrganogramaSPHome extends EJBHome {

	final public static String JNDI_NAME = "mge/pes/ejb/session/OrganogramaSP";
	final public static String COMP_NAME = "java:comp/env/ejb/OrganogramaSP";

	public OrganogramaSP create() throws CreateException, java.rmi.RemoteException;
}
