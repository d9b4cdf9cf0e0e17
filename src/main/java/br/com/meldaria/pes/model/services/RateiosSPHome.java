/*
 * EJB home for the RateiosSP session bean: create() returns its remote interface, and the
 * constants hold its component-environment and global JNDI names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RateiosSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/RateiosSP";
    String JNDI_NAME = "mge/pes/ejb/session/RateiosSP";
    RateiosSP create() throws CreateException, RemoteException;
}
