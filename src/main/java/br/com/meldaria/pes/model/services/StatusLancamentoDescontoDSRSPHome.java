/*
 * EJB home interface for the DSR status service. It holds its component-environment and global
 * JNDI names and a no-argument create factory.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface StatusLancamentoDescontoDSRSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/StatusLancamentoDescontoDSRSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/StatusLancamentoDescontoDSRSP";
	
	public StatusLancamentoDescontoDSRSP create() throws CreateException, RemoteException;

}
