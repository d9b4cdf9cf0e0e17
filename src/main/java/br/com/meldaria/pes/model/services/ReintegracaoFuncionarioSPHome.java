/*
 * Remote home whose create method returns a ReintegracaoFuncionarioSP, with the component name and
 * global JNDI name used to look it up.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface ReintegracaoFuncionarioSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/ReintegracaoFuncionarioSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/ReintegracaoFuncionarioSP";

	public abstract ReintegracaoFuncionarioSP create() throws CreateException, RemoteException;

}
