/*
 * EJB home for FinanceiroFolhaSP: look it up by COMP_NAME or JNDI_NAME, then call create() to
 * obtain the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FinanceiroFolhaSPHome extends EJBHome {
  final static String COMP_NAME = "java:comp/env/ejb/FinanceiroFolhaSP";
  final static String JNDI_NAME = "mge/pes/ejb/session/FinanceiroFolhaSP";

  FinanceiroFolhaSP create() throws CreateException, RemoteException;
}
