/*
 * Remote home whose create method returns a RegrasCalculoSP, with its component name and global
 * JNDI name.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface RegrasCalculoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RegrasCalculoSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/RegrasCalculoSP";

	public abstract RegrasCalculoSP create() throws CreateException, RemoteException;
}
