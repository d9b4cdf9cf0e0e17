/*
 * Remote home for that service: create() yields the remote interface, and the two constants hold
 * its global JNDI name and its java:comp/env lookup name.
 */
package br.com.meldaria.pes.model.services;

public interface AlteracaoCargaHorariaSPHome extends javax.ejb.EJBHome
{
    public static final String JNDI_NAME = "mge/pes/ejb/session/AlteracaoCargaHorariaSP";
    public static final String COMP_NAME = "java:comp/env/ejb/AlteracaoCargaHorariaSP";

    AlteracaoCargaHorariaSP create() throws javax.ejb.CreateException, java.rmi.RemoteException;
}
