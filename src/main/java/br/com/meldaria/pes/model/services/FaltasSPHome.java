/*
 * EJB home for the FaltasSP session bean: COMP_NAME is the component-environment lookup name,
 * JNDI_NAME the global one, and create() yields the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FaltasSPHome extends EJBHome {
  final static String COMP_NAME = "java:comp/env/ejb/FaltasSP";
  final static String JNDI_NAME = "mge/pes/ejb/session/FaltasSP";

  FaltasSP create() throws CreateException, RemoteException;
}
