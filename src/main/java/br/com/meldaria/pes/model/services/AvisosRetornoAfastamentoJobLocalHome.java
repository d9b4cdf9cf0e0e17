/*
 * Local EJB home that creates AvisosRetornoAfastamentoJobLocal instances; COMP_NAME is the
 * component-environment lookup name and JNDI_NAME the global one.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AvisosRetornoAfastamentoJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AvisosRetornoAfastamentoJobLocal";
	public static final String JNDI_NAME = "AvisosRetornoAfastamentoJobLocal";

	public AvisosRetornoAfastamentoJobLocal create() throws CreateException;

}
