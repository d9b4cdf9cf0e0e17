/*
 * Home interface for FuncionarioSP: create() returns the remote object, and COMP_NAME and
 * JNDI_NAME give the two names under which this home is looked up.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FuncionarioSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/FuncionarioSP";
    public static final String JNDI_NAME = "mge/pes/ejb/session/FuncionarioSP";

    public FuncionarioSP create() throws CreateException, RemoteException;

}
