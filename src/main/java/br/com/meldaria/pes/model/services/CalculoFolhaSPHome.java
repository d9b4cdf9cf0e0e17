/*
 * Remote home for CalculoFolhaSP. create() returns the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalculoFolhaSPHome extends EJBHome {
    /**
     * JNDI_NAME and COMP_NAME are two lookup strings, and COMP_NAME lies in the java:comp/env
     * component namespace.
     */
    public static final String JNDI_NAME = "mge/pes/ejb/session/CalculoFolhaSP";
    public static final String COMP_NAME = "java:comp/env/ejb/CalculoFolhaSP";
    
    public CalculoFolhaSP create() throws CreateException, RemoteException;
}
