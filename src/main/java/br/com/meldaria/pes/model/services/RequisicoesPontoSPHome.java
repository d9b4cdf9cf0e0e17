/*
 * Home interface that clients look up under JNDI_NAME (mge/pes/ejb/session/RequisicoesPontoSP),
 * then call create() on to get a RequisicoesPontoSP stub.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RequisicoesPontoSPHome extends EJBHome {
	String JNDI_NAME = "mge/" + "pes" + "/ejb/session/RequisicoesPontoSP";
	String COMP_NAME = "java:comp/env/ejb/RequisicoesPontoSP";

	RequisicoesPontoSP create() throws CreateException, RemoteException;
}
