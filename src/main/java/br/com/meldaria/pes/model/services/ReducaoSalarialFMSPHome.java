/*
 * Remote home whose create method returns a ReducaoSalarialFMSP, with its component name and its
 * global JNDI name.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ReducaoSalarialFMSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ReducaoSalarialFMSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/ReducaoSalarialFMSP";

	ReducaoSalarialFMSP create() throws CreateException, RemoteException;
}
