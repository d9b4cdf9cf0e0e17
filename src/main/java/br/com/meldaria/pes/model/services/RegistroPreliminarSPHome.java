/*
 * Remote home whose create method returns a RegistroPreliminarSP, with the component name and
 * global JNDI name used to look it up.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface RegistroPreliminarSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RegistroPreliminarSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/RegistroPreliminarSP";

	public abstract RegistroPreliminarSP create() throws CreateException, RemoteException;
}
