/*
 * Local home for the eSocial pending-notice job: create() returns its local view, and the
 * constants give its global name and its component-environment name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface PendenciasEsocialAvisoJobLocalHome extends EJBLocalHome {

	public static final String JNDI_NAME = "PendenciasEsocialAvisoJobLocal";

	public static final String COMP_NAME = "java:comp/env/ejb/PendenciasEsocialAvisoJobLocal";

	public PendenciasEsocialAvisoJobLocal create() throws CreateException;
}
