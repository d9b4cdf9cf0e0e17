/*
 * Local home for CalcPontoDiaJobLocal. It holds the component-environment and local JNDI names and
 * creates local references without remote exceptions.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CalcPontoDiaJobLocalHome extends EJBLocalHome {
	public static final	String COMP_NAME = "java:comp/env/ejb/CalcPontoDiaJobLocal";
	public static final String JNDI_NAME    = //
		"CalcPontoDiaJobLocal";
	
	public CalcPontoDiaJobLocal create() throws CreateException;
}
