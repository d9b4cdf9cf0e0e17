/*
 * Remote home of the certificate lookup service: create() returns its remote interface, and the
 * constants hold its global JNDI name and java:comp/env name.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AmbienteTrabalhoSPHome extends EJBHome {
	 public static final String JNDI_NAME = "mge/pes/ejb/session/AmbienteTrabalhoSP";
	 public static final String COMP_NAME = "java:comp/env/ejb/AmbienteTrabalhoSP";

	 AmbienteTrabalhoSP create() throws CreateException, RemoteException;
}
