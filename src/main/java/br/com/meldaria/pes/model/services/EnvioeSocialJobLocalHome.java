/*
 * Local home that creates the scheduled job view, with its component and JNDI lookup names.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface EnvioeSocialJobLocalHome extends EJBLocalHome {

    public static String COMP_NAME = "java:comp/env/ejb/EnvioeSocialJobLocal";
    public static String JNDI_NAME = "EnvioeSocialJobLocal";

    EnvioeSocialJobLocal create() throws CreateException;

}
