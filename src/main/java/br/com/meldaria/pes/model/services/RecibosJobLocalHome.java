/*
 * Local home interface whose create method returns a RecibosJobLocal, with constants for its
 * component and JNDI names.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface RecibosJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RecibosJobLocal";
	public static final String JNDI_NAME = "RecibosJobLocal";

	public abstract RecibosJobLocal create() throws CreateException;
}
