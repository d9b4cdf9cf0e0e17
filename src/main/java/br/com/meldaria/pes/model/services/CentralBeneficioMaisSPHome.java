package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

/**
 * This is a home interface for the CentralBeneficioMaisSP session bean
 */
public abstract interface CentralBeneficioMaisSPHome extends
		javax.ejb.EJBHome
{

	/**
	 * Name looked up in the component's own environment; it must match the ejb reference declared
	 * for the caller.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CentralBeneficioMaisSP";
	/**
	 * Global JNDI name the home is bound under; changing it breaks every lookup using this
	 * constant.
	 */
	public static final String JNDI_NAME = "mge/pes/ejb/session/CentralBeneficioMaisSP";
	
	public abstract CentralBeneficioMaisSP create()
		throws javax.ejb.CreateException, RemoteException;
}
