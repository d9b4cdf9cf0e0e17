/*
 * EJB home interface whose create returns a remote MensagensPortalRhSP session object, located
 * through either declared JNDI name.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MensagensPortalRhSPHome extends EJBHome {
    /**
     * Global lookup name; COMP_NAME is the component-environment alternative.
     */
    public static final String JNDI_NAME = "mge/pes/ejb/session/MensagensPortalRhSP";
    public static final String COMP_NAME= "java:comp/env/ejb/MensagensPortalRhSP";

    public MensagensPortalRhSP create() throws CreateException, RemoteException;
}
