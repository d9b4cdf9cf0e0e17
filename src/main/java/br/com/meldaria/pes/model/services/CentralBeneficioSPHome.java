package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

/**
 * This is a home interface for the CentralBeneficioSP session bean
 */
public abstract interface CentralBeneficioSPHome extends
		javax.ejb.EJBHome
{

	/**
	 * Environment-relative name; it must agree with the ejb reference declared for the calling
	 * component.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CentralBeneficioSP";
	/**
	 * Global binding name for the home; lookups using this constant fail if it changes.
	 */
	public static final String JNDI_NAME = "mge/pes/ejb/session/CentralBeneficioSP";
	
	public abstract CentralBeneficioSP create()
		throws javax.ejb.CreateException, RemoteException;
}
