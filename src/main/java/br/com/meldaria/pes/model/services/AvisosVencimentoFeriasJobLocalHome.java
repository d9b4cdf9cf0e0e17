/*
 * Local EJB home that creates AvisosVencimentoFeriasJobLocal instances; COMP_NAME is the
 * component-environment lookup name and JNDI_NAME the global one.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AvisosVencimentoFeriasJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AvisosVencimentoFeriasJobLocal";
	public static final String JNDI_NAME = "AvisosVencimentoFeriasJobLocal";

	public AvisosVencimentoFeriasJobLocal create() throws CreateException;

}
