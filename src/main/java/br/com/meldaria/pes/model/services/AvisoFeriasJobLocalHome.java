/*
 * Local home for the AvisoFeriasJob component; create() returns its local object, bound under
 * these names.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AvisoFeriasJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AvisoFeriasJobLocal";

	public static final String JNDI_NAME = "AvisoFeriasJobLocal";

	public AvisoFeriasJobLocal create() throws CreateException;

}
