/*
 * EJB home for ResumoFolhaSP: clients find it under JNDI_NAME or under the component-environment
 * path COMP_NAME, then call create to get a remote bean.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

@SuppressWarnings("serial")
public interface ResumoFolhaSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/pes/ejb/session/ResumoFolhaSP";
	public static final String COMP_NAME = "java:comp/env"+"/"+"ejb"+"/"+"ResumoFolhaSP";
	public ResumoFolhaSP create() throws CreateException, RemoteException;  

}
