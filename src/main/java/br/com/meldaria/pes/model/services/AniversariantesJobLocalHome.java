/*
 * Local home that creates the scheduled job's local interface; the constants hold its
 * java:comp/env name and its local JNDI name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AniversariantesJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AniversariantesJobLocal";
	public static final String JNDI_NAME = "AniversariantesJobLocal";

	AniversariantesJobLocal create() throws CreateException;
}
