/*
 * EJB home for FuncFotoSP: a client looks it up by COMP_NAME or JNDI_NAME and calls create() to
 * get the remote object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FuncFotoSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/FuncFotoSP";
    String JNDI_NAME = "mge/pes/ejb/session/FuncFotoSP";

    FuncFotoSP create() throws CreateException, RemoteException;
}
