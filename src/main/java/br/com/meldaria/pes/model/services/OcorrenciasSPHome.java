/*
 * EJB home for OcorrenciasSP. create() returns a remote instance, and COMP_NAME and JNDI_NAME give
 * its lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OcorrenciasSPHome extends EJBHome {
  public String COMP_NAME = "java:comp/env/ejb/OcorrenciasSP";
  public String JNDI_NAME = "mge/pes/ejb/session/OcorrenciasSP";

  public OcorrenciasSP create() throws CreateException, RemoteException;
}
