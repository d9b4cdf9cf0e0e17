/*
 * EJB home interface for TabelaDeFaixaSP. It gives the component-environment and global JNDI names
 * used for lookup, plus a no-argument factory.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TabelaDeFaixaSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/TabelaDeFaixaSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/TabelaDeFaixaSP";

	public TabelaDeFaixaSP create() throws CreateException, RemoteException;

}
