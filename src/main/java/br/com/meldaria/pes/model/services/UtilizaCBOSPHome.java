/*
 * EJB home interface: clients find it by the COMP_NAME or JNDI_NAME lookup string and call create
 * to get the remote bean.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface UtilizaCBOSPHome extends EJBHome {
	
    String COMP_NAME = "java:comp/env/ejb/UtilizaCBOSP";
    String JNDI_NAME = "mge/pes/ejb/session/UtilizaCBOSP";
    UtilizaCBOSP create()  throws CreateException,  RemoteException;

}
