package br.com.meldaria.pes.model.services;

/**
 * This is a home interface for the CentraleSocialSP session bean
 */
public abstract interface CentraleSocialSPHome extends
		javax.ejb.EJBHome
{

	/**
	 * Name looked up in the caller's environment; it must match the declared ejb reference.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/CentraleSocialSP";
	/**
	 * Global JNDI name of this home; lookups through this constant depend on it.
	 */
	public static final String JNDI_NAME = "mge/pes/ejb/session/CentraleSocialSP";
	
	public abstract CentraleSocialSP create()
		throws javax.ejb.CreateException, java.rmi.RemoteException;
}
