/*
 * EJB home for the reopening session bean, naming its component and JNDI lookup names and creating
 * remote ReaberturaFolhaSP instances.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ReaberturaFolhaSPHome extends EJBHome
{
	String COMP_NAME = "java:comp/env/ejb/ReaberturaFolhaSP";
	String JNDI_NAME = "mge/pes/ejb/session/ReaberturaFolhaSP";

	public ReaberturaFolhaSP create() throws CreateException, RemoteException;
}
