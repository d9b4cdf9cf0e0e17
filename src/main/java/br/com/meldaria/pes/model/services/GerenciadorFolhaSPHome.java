/*
 * Clients look this home up under COMP_NAME or JNDI_NAME and call create() to get a
 * GerenciadorFolhaSP proxy.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenciadorFolhaSPHome extends EJBHome {

	String COMP_NAME = "java:comp/env/ejb/GerenciadorFolhaSP";
	String JNDI_NAME = "mge/pes/ejb/session/GerenciadorFolhaSP";

	public GerenciadorFolhaSP create() throws CreateException, RemoteException;

}
