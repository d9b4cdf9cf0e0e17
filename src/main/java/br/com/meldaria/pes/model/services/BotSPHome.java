/*
 * Remote home interface for BotSP, holding its component-environment and global JNDI names and
 * declaring create for a remote reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface BotSPHome extends EJBHome {
	public static final	String COMP_NAME = "java:comp/env/ejb/BotSP";
	public static final String JNDI_NAME    = //
		"mge/pes/ejb/session/BotSP";
	
	public BotSP create() throws CreateException, RemoteException;
}
