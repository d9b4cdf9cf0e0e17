/*
 * Home interface for ConfiguracaoPermissoesSP; its constants are implicitly public static final
 * lookup names, and create returns the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoPermissoesSPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/ConfiguracaoPermissoesSP";
	String JNDI_NAME = "mge/pes/ejb/session/ConfiguracaoPermissoesSP";

	ConfiguracaoPermissoesSP create() throws CreateException, RemoteException;
}
