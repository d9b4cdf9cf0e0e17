/*
 * Local home for the AtualizaTerminoContratoJob bean: create() returns its local object, found by
 * COMP_NAME or JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaTerminoContratoJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtualizaTerminoContratoJobLocal";
	public static final String JNDI_NAME = "AtualizaTerminoContratoJobLocal";

	public AtualizaTerminoContratoJobLocal create() throws CreateException;
}
