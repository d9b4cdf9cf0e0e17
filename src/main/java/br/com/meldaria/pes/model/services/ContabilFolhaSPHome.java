/*
 * Remote home of the accounting service: lookup goes by JNDI_NAME or COMP_NAME, and create returns
 * a ContabilFolhaSP reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ContabilFolhaSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/pes/ejb/session/ContabilFolhaSP";

	public static final String COMP_NAME = "java:comp/env/ejb/ContabilFolhaSP";

	public ContabilFolhaSP create() throws CreateException, RemoteException;
}
