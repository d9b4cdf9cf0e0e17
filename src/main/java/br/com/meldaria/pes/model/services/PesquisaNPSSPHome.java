/*
 * EJB home interface for the NPS survey session bean. It holds the component and JNDI lookup
 * names, and create returns the PesquisaNPSSP remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PesquisaNPSSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/PesquisaNPSSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/PesquisaNPSSP";

	PesquisaNPSSP create() throws CreateException, RemoteException;
}
