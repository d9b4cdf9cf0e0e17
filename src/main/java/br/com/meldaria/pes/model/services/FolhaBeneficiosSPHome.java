/*
 * EJB home for FolhaBeneficiosSP. Unlike the other homes in this package, its JNDI_NAME sits under
 * a beneficio path rather than mge/pes/ejb/session.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FolhaBeneficiosSPHome extends EJBHome {
  final static String COMP_NAME = "java:comp/env/ejb/FolhaBeneficiosSP";
  final static String JNDI_NAME = "br/com/meldaria/beneficio/model/services/FolhaBeneficiosSP";

  FolhaBeneficiosSP create() throws CreateException, RemoteException;
}
