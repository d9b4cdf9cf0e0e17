/*
 * Local home of the formula job. create() returns its local view, and two constants hold the names
 * it is looked up under.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CompilaFormulasJobLocalHome extends EJBLocalHome {

    public String COMP_NAME = "java:comp/env/ejb/CompilaFormulasJobLocal";
    public String JNDI_NAME = "CompilaFormulasJobLocal";

    public CompilaFormulasJobLocal create() throws CreateException;

}
