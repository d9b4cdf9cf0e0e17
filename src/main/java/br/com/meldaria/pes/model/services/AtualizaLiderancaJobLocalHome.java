/*
 * Local home for the AtualizaLiderancaJob bean; create() returns its local object, found by
 * COMP_NAME or JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaLiderancaJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtualizaLiderancaJobLocal";
	public static final String JNDI_NAME = "AtualizaLiderancaJobLocal";

	public AtualizaLiderancaJobLocal create() throws CreateException;
}
