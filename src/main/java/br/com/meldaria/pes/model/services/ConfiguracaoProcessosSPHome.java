/*
 * EJB home for the process configuration service: clients look it up by JNDI_NAME or COMP_NAME and
 * call create to obtain a ConfiguracaoProcessosSP remote reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoProcessosSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/pes/ejb/session/ConfiguracaoProcessosSP";

	public static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoProcessosSP";

	public ConfiguracaoProcessosSP create() throws CreateException, RemoteException;
	

}
