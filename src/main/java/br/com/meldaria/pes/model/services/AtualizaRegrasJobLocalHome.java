/*
 * Local home for the AtualizaRegrasJob bean; create() returns its local object, found by COMP_NAME
 * or JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaRegrasJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtualizaRegrasJobLocal";
	public static final String JNDI_NAME = "AtualizaRegrasJobLocal";

	public AtualizaRegrasJobLocal create() throws CreateException;
}
