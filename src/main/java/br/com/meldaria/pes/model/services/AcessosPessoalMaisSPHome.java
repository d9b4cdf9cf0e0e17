/*
 * EJB home for AcessosPessoalMaisSP. Clients look it up by JNDI_NAME globally or COMP_NAME in the
 * component environment, then call create().
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AcessosPessoalMaisSPHome extends EJBHome {
	
    public static final String JNDI_NAME = "mge/pes/ejb/session/AcessosPessoalMaisSP";
    public static final String COMP_NAME = "java:comp/env/ejb/AcessosPessoalMaisSP";
    
    AcessosPessoalMaisSP create() throws CreateException, RemoteException;

}
