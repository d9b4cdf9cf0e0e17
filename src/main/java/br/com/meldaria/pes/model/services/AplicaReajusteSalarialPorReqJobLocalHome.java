/*
 * Local home of the AplicaReajusteSalarialPorReqJob bean. create() returns its local object, found
 * through COMP_NAME in the component environment or through JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AplicaReajusteSalarialPorReqJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AplicaReajusteSalarialPorReqJobLocal";
	public static final String JNDI_NAME = "AplicaReajusteSalarialPorReqJobLocal";

	public AplicaReajusteSalarialPorReqJobLocal create() throws CreateException;
}
