/*
 * EJB home interface for the AWS session bean. It gives the component and JNDI lookup names, and
 * create returns the PontoAWSSP remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PontoAWSSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/PontoAWSSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/PontoAWSSP";

	PontoAWSSP create() throws CreateException, RemoteException;
}
