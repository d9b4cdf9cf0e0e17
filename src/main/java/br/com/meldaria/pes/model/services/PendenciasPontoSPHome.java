/*
 * Remote home for the time-clock pending service: create() returns a PendenciasPontoSP, and the
 * constants give its global name and its component-environment name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PendenciasPontoSPHome extends EJBHome {

	final public static String JNDI_NAME = "mge/pes/ejb/session/PendenciasPontoSP";
	final public static String COMP_NAME = "java:comp/env/ejb/PendenciasPontoSP";

	public PendenciasPontoSP create() throws CreateException, java.rmi.RemoteException;
}
