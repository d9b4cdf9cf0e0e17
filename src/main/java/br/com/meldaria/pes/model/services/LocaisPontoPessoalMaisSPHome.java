/*
 * Home interface of the LocaisPontoPessoalMaisSP session bean: its constants hold the component
 * and JNDI lookup names, and create returns the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LocaisPontoPessoalMaisSPHome extends EJBHome {

    public final static String COMP_NAME = "java:comp/env/ejb/LocaisPontoPessoalMaisSP";
    public final static String JNDI_NAME = "mge/pes/ejb/session/LocaisPontoPessoalMaisSP";

    LocaisPontoPessoalMaisSP create() throws CreateException, RemoteException;
}
