/*
 * Home interface of CentralAjudaSP: it names the component and JNDI lookup paths, and create
 * returns the remote CentralAjudaSP interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CentralAjudaSPHome extends EJBHome{

	public static final String COMP_NAME  = "java:comp/env/ejb/CentralAjudaSP";
	public static final String JNDI_NAME  = "mge/pes/ejb/session/CentralAjudaSP";
	public CentralAjudaSP create() throws CreateException, RemoteException;
}
