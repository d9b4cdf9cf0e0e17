/*
 * Remote home of the AtestadoSaudeOcupacional bean. Unlike the local homes, its create() may throw
 * RemoteException, and the stub is found by COMP_NAME or by the JNDI_NAME path.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AtestadoSaudeOcupacionalSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AtestadoSaudeOcupacionalSP";
	public static final String JNDI_NAME = "mge/pes/ejb/session/AtestadoSaudeOcupacionalSP";

	public AtestadoSaudeOcupacionalSP create() throws CreateException, RemoteException;
}
