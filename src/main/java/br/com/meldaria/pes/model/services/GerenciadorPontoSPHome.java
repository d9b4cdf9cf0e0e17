/*
 * Clients look this home up under COMP_NAME or JNDI_NAME and call create() to get a
 * GerenciadorPontoSP proxy.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenciadorPontoSPHome extends EJBHome {

	String COMP_NAME = "java:comp/env/ejb/GerenciadorPontoSP";
	String JNDI_NAME = "mge/pes/ejb/session/GerenciadorPontoSP";

	public GerenciadorPontoSP create() throws CreateException, RemoteException;

}
