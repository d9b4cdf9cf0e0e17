/*
 * EJB home for FechamentoFolhaSP: look it up by COMP_NAME or JNDI_NAME, then call create() to get
 * the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FechamentoFolhaSPHome extends EJBHome {
  final static String COMP_NAME = "java:comp/env/ejb/FechamentoFolhaSP";
  final static String JNDI_NAME = "mge/pes/ejb/session/FechamentoFolhaSP";

  FechamentoFolhaSP create() throws CreateException, RemoteException;
}
