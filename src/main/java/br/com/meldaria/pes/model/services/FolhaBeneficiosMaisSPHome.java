/*
 * EJB home for FolhaBeneficiosMaisSP: COMP_NAME and JNDI_NAME give its lookup names, and create()
 * returns the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FolhaBeneficiosMaisSPHome extends EJBHome {
  final static String COMP_NAME = "java:comp/env/ejb/FolhaBeneficiosMaisSP";
  final static String JNDI_NAME = "mge/pes/ejb/session/FolhaBeneficiosMaisSP";

  FolhaBeneficiosMaisSP create() throws CreateException, RemoteException;
}
