/*
 * Local home for the AtualizaRequisicoesJob bean: create() returns its local object, found by
 * COMP_NAME or by JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaRequisicoesJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtualizaRequisicoesJobLocal";
	public static final String JNDI_NAME = "AtualizaRequisicoesJobLocal";

	public AtualizaRequisicoesJobLocal create() throws CreateException;
}
