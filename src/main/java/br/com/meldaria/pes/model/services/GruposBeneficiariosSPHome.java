/*
 * EJB home interface naming the component-environment and global JNDI lookup names, with a
 * no-argument create() returning the remote component.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GruposBeneficiariosSPHome extends EJBHome {
    String COMP_NAME = "java:comp/env/ejb/GruposBeneficiariosSP";
    String JNDI_NAME = "br/com/meldaria/beneficio/model/services/GruposBeneficiariosSP";

    GruposBeneficiariosSP create() throws CreateException, RemoteException;

}
