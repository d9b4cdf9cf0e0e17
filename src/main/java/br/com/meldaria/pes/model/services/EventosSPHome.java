/*
 * Remote home interface for EventosSP: create returns a bean reference, and the two constants hold
 * its component and global JNDI names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EventosSPHome extends EJBHome {

    String COMP_NAME = "java:comp/env/ejb/EventosSP";
    String JNDI_NAME = "mge/pes/ejb/session/EventosSP";

    EventosSP create() throws CreateException, RemoteException;
}
