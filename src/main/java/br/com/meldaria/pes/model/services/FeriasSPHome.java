/*
 * EJB home for FeriasSP: COMP_NAME and JNDI_NAME are its two lookup names, and create() returns
 * the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FeriasSPHome extends EJBHome {
  final static String COMP_NAME = "java:comp/env/ejb/FeriasSP";
  final static String JNDI_NAME = "mge/pes/ejb/session/FeriasSP";

  FeriasSP create() throws CreateException, RemoteException;
}
