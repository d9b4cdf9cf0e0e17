/*
 * Local home for the AtualizaPrioridadesJob bean: create() returns its local object, found by
 * COMP_NAME or by JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaPrioridadesJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtualizaPrioridadesJobLocal";
	public static final String JNDI_NAME = "AtualizaPrioridadesJobLocal";

	public AtualizaPrioridadesJobLocal create() throws CreateException;
}
