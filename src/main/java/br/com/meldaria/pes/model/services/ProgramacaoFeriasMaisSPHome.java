/*
 * Declares the two JNDI names under which the ProgramacaoFeriasMaisSP session bean is bound, and a
 * create() method that returns its remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Remote home interface for ProgramacaoFeriasMaisSP.
 */
public interface ProgramacaoFeriasMaisSPHome extends EJBHome {

  public static final String COMP_NAME = "java:comp/env/ejb/ProgramacaoFeriasMaisSP";
  public static final String JNDI_NAME = "mge/pes/ejb/session/ProgramacaoFeriasMaisSP";

  ProgramacaoFeriasMaisSP create() throws CreateException, RemoteException;
}
