/*
 * EJB home for FormulaSP, giving its global JNDI name, its java:comp/env name, and a create
 * method.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FormulaSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/pes/ejb/session/FormulaSP";
	public static final String COMP_NAME = "java:comp/env/ejb/FormulaSP";

	public FormulaSP create() throws CreateException, RemoteException;

}
