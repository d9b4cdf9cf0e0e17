/*
 * Local home for the normal-calculation job. create() returns its local view.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CalculoFolhaNormalJobLocalHome extends EJBLocalHome {
	public static final String JNDI_NAME = "CalculoFolhaNormalJobLocal";
	/**
	 * Resolves to java:comp/env/ejb/CalculoFolhaNormalJobLocal.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/" + JNDI_NAME;

	CalculoFolhaNormalJobLocal create() throws CreateException;
}
