/*
 * Home interface for FuncionariosSP: create() returns the remote object, and COMP_NAME and
 * JNDI_NAME give the two names under which this home is found.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FuncionariosSPHome extends EJBHome {
    public static final String COMP_NAME = "java:comp/env/ejb/FuncionariosSP";
    public static final String JNDI_NAME = "mge/pes/ejb/session/FuncionariosSP";

    public FuncionariosSP create() throws CreateException, RemoteException;

}
