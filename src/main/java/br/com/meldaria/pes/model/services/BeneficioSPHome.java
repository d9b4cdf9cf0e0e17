/*
 * Remote home interface for BeneficioSP. It names the bean's component-environment and global JNDI
 * entries and declares create, which returns a remote BeneficioSP reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BeneficioSPHome extends EJBHome {
	public static final	String COMP_NAME = "java:comp/env/ejb/BeneficioSP";
	public static final String JNDI_NAME    = //
		"mge/pes/ejb/session/BeneficioSP";
	
	public BeneficioSP create() throws CreateException, RemoteException;
}
