/*
 * Local home that creates GeracaoEsocialJobLocal objects and names their component-environment and
 * global JNDI entries.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface GeracaoEsocialJobLocalHome extends EJBLocalHome {
    String COMP_NAME = "java:comp/env/ejb/GeracaoEsocialJobLocal";
    String JNDI_NAME = "GeracaoEsocialJobLocal";

    GeracaoEsocialJobLocal create() throws CreateException;
}
