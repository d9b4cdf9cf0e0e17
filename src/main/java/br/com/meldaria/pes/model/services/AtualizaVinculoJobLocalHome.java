/*
 * Local home for the vínculo job; create() returns its local object, found through the component
 * name or the plain JNDI name.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizaVinculoJobLocalHome extends EJBLocalHome {

    public static final String COMP_NAME = "java:comp/env/ejb/AtualizaVinculoJobLocal";

    public static final String JNDI_NAME = "AtualizaVinculoJobLocal";

    public AtualizaVinculoJobLocal create() throws CreateException;

}
