/*
 * EJB home interface that clients look up by COMP_NAME or JNDI_NAME to create the remote
 * LiberacaoParaESocialSP object.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface for LiberacaoParaESocialSP.
 */
public interface LiberacaoParaESocialSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/LiberacaoParaESocialSP";

	public static final String JNDI_NAME = "mge/pes/ejb/session/LiberacaoParaESocialSP";

	public LiberacaoParaESocialSP create() throws CreateException, RemoteException;
}
