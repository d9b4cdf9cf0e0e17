/*
 * Local home whose create() yields the AtualizaEventosModeloJob local object, found by COMP_NAME
 * in the component environment or by JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaEventosModeloJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtualizaEventosModeloJobLocal";
	public static final String JNDI_NAME = "AtualizaEventosModeloJobLocal";

	public AtualizaEventosModeloJobLocal create()
			throws CreateException;
}
