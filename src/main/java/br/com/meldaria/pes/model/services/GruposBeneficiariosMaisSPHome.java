/*
 * EJB home for the benefit-groups session bean: clients look it up under JNDI_NAME or COMP_NAME
 * and call create() to obtain a remote reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GruposBeneficiariosMaisSPHome
  extends EJBHome
{
  public static final String JNDI_NAME = "mge/pes/ejb/session/GruposBeneficiariosMaisSP";
  public static final String COMP_NAME = "java:comp/env/ejb/GruposBeneficiariosMaisSP";
  
  public abstract GruposBeneficiariosMaisSP create()
    throws CreateException, RemoteException;
}
