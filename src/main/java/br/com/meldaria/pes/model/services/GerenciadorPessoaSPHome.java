/*
 * Clients look this home up under COMP_NAME or JNDI_NAME, then call create() to get a
 * GerenciadorPessoaSP proxy.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenciadorPessoaSPHome extends EJBHome {

    String COMP_NAME = "java:comp/env/ejb/GerenciadorPessoaSP";
    String JNDI_NAME = "mge/pes/ejb/session/GerenciadorPessoaSP";

    public GerenciadorPessoaSP create() throws CreateException, RemoteException;

}
