/*
 * Local home for the AtualizaVagasImportacaoJob bean; create() returns its local object, found by
 * COMP_NAME or by JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaVagasImportacaoJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtualizaVagasImportacaoJobLocal";
	public static final String JNDI_NAME = "AtualizaVagasImportacaoJobLocal";

	public AtualizaVagasImportacaoJobLocal create() throws CreateException;
}
