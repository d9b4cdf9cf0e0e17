/*
 * Local home that creates ImportadorPontoJobLocal instances; COMP_NAME is the
 * component-environment name and JNDI_NAME the global lookup name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ImportadorPontoJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImportadorPontoJobLocal";

	public static final String JNDI_NAME = "ImportadorPontoJobLocal";

	public ImportadorPontoJobLocal create() throws CreateException;
}
