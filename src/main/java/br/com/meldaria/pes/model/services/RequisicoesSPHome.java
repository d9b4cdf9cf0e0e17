/*
 * Home interface bound under JNDI_NAME (mge/pes/ejb/session/RequisicoesSP); create() returns a
 * RequisicoesSP remote stub.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RequisicoesSPHome extends EJBHome {
	String JNDI_NAME = "mge/" + "pes" + "/ejb/session/RequisicoesSP";
	String COMP_NAME = "java:comp/env/ejb/RequisicoesSP";

	RequisicoesSP create() throws CreateException, RemoteException;
}
