/*
 * EJB home for the time-clock session service; it holds its lookup names and creates the PontoSP
 * remote object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PontoSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/PontoSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/PontoSP";
	
	PontoSP create() throws CreateException, RemoteException;

}
