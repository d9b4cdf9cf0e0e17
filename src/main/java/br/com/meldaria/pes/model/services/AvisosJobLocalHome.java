/*
 * Local EJB home that creates AvisosJobLocal instances under the component and global lookup names
 * below.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AvisosJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AvisosJobLocal";
	public static final String JNDI_NAME = "AvisosJobLocal";

	public AvisosJobLocal create() throws CreateException;
}
