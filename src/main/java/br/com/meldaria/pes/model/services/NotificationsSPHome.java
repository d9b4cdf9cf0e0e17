/*
 * EJB home for NotificationsSP. create() returns a remote instance, and COMP_NAME and JNDI_NAME
 * give its two lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NotificationsSPHome extends EJBHome {
  public String COMP_NAME = "java:comp/env/ejb/NotificationsSP";
  public String JNDI_NAME = "mge/pes/ejb/session/NotificationsSP";

  public NotificationsSP create() throws CreateException, RemoteException;
}
