/*
 * EJB home interface for the CargaHorariaSP session bean, holding its component and JNDI lookup
 * names and a create method.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CargaHorariaSPHome extends EJBHome {

	 public static final String COMP_NAME = "java:comp/env/ejb/CargaHorariaSP";
	 public static final String JNDI_NAME = "mge/pes/ejb/session/CargaHorariaSP";

	 public CargaHorariaSP create() throws CreateException, RemoteException;

}
