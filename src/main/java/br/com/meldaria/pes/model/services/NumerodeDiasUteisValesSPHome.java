/*
 * EJB home for NumerodeDiasUteisValesSP. create() returns a remote instance, and COMP_NAME and
 * JNDI_NAME give its lookup names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NumerodeDiasUteisValesSPHome extends EJBHome {
  public String COMP_NAME = "java:comp/env/ejb/NumerodeDiasUteisValesSP";
  public String JNDI_NAME = "mge/pes/ejb/session/NumerodeDiasUteisValesSP";
  
  public NumerodeDiasUteisValesSP create() throws CreateException, RemoteException;
}
