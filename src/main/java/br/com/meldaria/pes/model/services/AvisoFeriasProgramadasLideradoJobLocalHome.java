/*
 * Local home for the AvisoFeriasProgramadasLideradoJob component; create() returns its local
 * object, found through the component name or the plain JNDI name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AvisoFeriasProgramadasLideradoJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AvisoFeriasProgramadasLideradoJobLocal";

	public static final String JNDI_NAME = "AvisoFeriasProgramadasLideradoJobLocal";

	public AvisoFeriasProgramadasLideradoJobLocal create() throws CreateException;

}
