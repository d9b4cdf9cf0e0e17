/*
 * Clients look this home up under COMP_NAME or JNDI_NAME and call create() to get a
 * GestaoPresencaSP proxy.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GestaoPresencaSPHome extends EJBHome {

	String COMP_NAME = "java:comp/env/ejb/GestaoPresencaSP";
	String JNDI_NAME = "mge/pes/ejb/session/GestaoPresencaSP";

	public GestaoPresencaSP create() throws CreateException, RemoteException;

}
