/*
 * Local home for the advance-calculation job. create() returns its local view.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CalculoFolhaAdiantamentoJobLocalHome extends EJBLocalHome {
	public static final String JNDI_NAME = "CalculoFolhaAdiantamentoJobLocal";
	/**
	 * Resolves to java:comp/env/ejb/CalculoFolhaAdiantamentoJobLocal.
	 */
	public static final String COMP_NAME = "java:comp/env/ejb/" + JNDI_NAME;

	CalculoFolhaAdiantamentoJobLocal create() throws CreateException;
}
