/*
 * Local EJB home that creates AvisoseSocialJobLocal instances under the component-environment and
 * global lookup names below.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AvisoseSocialJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AvisoseSocialJobLocal";
	public static final String JNDI_NAME = "AvisoseSocialJobLocal";

	public AvisoseSocialJobLocal create() throws CreateException;
}
