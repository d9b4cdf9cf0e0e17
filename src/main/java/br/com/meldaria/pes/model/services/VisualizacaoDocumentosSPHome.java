/*
 * Remote EJB home interface for the VisualizacaoDocumentosSP session bean: clients look it up
 * under one of these names, then call create.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface VisualizacaoDocumentosSPHome extends EJBHome{
  /**
   * Looked up through the caller's own java:comp/env environment.
   */
  public static final String COMP_NAME = "java:comp/env/ejb/VisualizacaoDocumentosSP";
  public static final String JNDI_NAME = "mge/pes/ejb/session/VisualizacaoDocumentosSP";

  /**
   * The container throws CreateException when it cannot create the bean, and RemoteException when
   * the remote call fails.
   */
  public VisualizacaoDocumentosSP create()
    throws CreateException, RemoteException;
}
