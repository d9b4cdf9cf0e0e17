/*
 * EJB home for VagasSP: create returns the remote interface, which clients locate by COMP_NAME or
 * JNDI_NAME.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface VagasSPHome extends EJBHome {
	
    String COMP_NAME = "java:comp/env/ejb/VagasSP";
    String JNDI_NAME = "mge/pes/ejb/session/VagasSP";
    VagasSP create()  throws CreateException,  RemoteException;

}
