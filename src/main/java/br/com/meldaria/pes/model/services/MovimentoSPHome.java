/*
 * EJB home for the MovimentoSP session bean. create() hands back a remote instance, and COMP_NAME
 * and JNDI_NAME are the two names it can be looked up by.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MovimentoSPHome extends EJBHome {
  public String COMP_NAME = "java:comp/env/ejb/MovimentoSP";
  public String JNDI_NAME = "mge/pes/ejb/session/MovimentoSP";

  public MovimentoSP create() throws CreateException, RemoteException;
}
