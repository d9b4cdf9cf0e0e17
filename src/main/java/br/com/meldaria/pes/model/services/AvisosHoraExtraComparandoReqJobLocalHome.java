/*
 * Local EJB home that creates AvisosHoraExtraComparandoReqJobLocal instances; COMP_NAME is the
 * component-environment lookup name and JNDI_NAME the global one.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AvisosHoraExtraComparandoReqJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AvisosHoraExtraComparandoReqJobLocal";
	public static final String JNDI_NAME = "AvisosHoraExtraComparandoReqJobLocal";

	public AvisosHoraExtraComparandoReqJobLocal create() throws CreateException;
}
