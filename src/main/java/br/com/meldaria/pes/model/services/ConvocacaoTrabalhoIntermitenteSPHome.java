/*
 * Remote home of the call-up service: lookup goes by JNDI_NAME or COMP_NAME, and create returns a
 * ConvocacaoTrabalhoIntermitenteSP reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConvocacaoTrabalhoIntermitenteSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/pes/ejb/session/ConvocacaoTrabalhoIntermitenteSP";

	public static final String COMP_NAME = "java:comp/env/ejb/ConvocacaoTrabalhoIntermitenteSP";

	public ConvocacaoTrabalhoIntermitenteSP create()
			throws CreateException, RemoteException;
}
