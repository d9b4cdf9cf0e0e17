/*
 * Home for RequisicoesTempSP, looked up at mge/pes/ejb/session/RequisicoesTempSP or through
 * COMP_NAME; create() yields the remote stub.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RequisicoesTempSPHome extends EJBHome {
    String JNDI_NAME = "mge/pes" + "/ejb/session/RequisicoesTempSP";
    String COMP_NAME = "java:comp/env/ejb/RequisicoesTempSP";

    RequisicoesTempSP create() throws CreateException, RemoteException;
}
