/*
 * Home interface for the ConferenciaESocialSP bean: the two constants hold its component and
 * global JNDI names, and create returns the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConferenciaESocialSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ConferenciaESocialSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/ConferenciaESocialSP";

	public ConferenciaESocialSP create() throws CreateException, RemoteException;
}
