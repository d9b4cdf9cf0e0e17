/*
 * EJB home for the salary readjustment session bean, giving its component and JNDI lookup names
 * and creating remote instances.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ReajusteSalarialSPHome extends EJBHome
{
	public static final String COMP_NAME = "java:comp/env/ejb/ReajusteSalarialSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/ReajusteSalarialSP";

	public ReajusteSalarialSP create() throws CreateException, RemoteException;
}
