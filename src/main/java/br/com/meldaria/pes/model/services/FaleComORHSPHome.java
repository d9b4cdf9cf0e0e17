/*
 * EJB home for the HR messages bean: create() returns the remote FaleComORHSP, and the constants
 * hold its component and JNDI lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FaleComORHSPHome extends EJBHome {
	static final String COMP_NAME="java:comp/env/ejb/FaleComORHSP";
	static final String JNDI_NAME="mge/pes/ejb/session/FaleComORHSP";
	public FaleComORHSP create() throws CreateException, RemoteException;
}
