/*
 * Remote home interface whose create method returns an EventosPkgSP bean; the constants hold its
 * component and global JNDI names.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EventosPkgSPHome extends EJBHome {

    public static final String COMP_NAME="java:comp/env/ejb/EventosPkgSP";
    public static final String JNDI_NAME="mge/pes/ejb/session/EventosPkgSP";

    public EventosPkgSP create() throws CreateException, RemoteException;
}
