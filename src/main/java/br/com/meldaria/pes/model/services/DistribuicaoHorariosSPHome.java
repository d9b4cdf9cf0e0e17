/*
 * Remote home of the hour-distribution service: lookup goes by JNDI_NAME or COMP_NAME, and create
 * returns a DistribuicaoHorariosSP reference.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DistribuicaoHorariosSPHome extends EJBHome {
	public static final String JNDI_NAME = "mge/pes/ejb/session/DistribuicaoHorariosSP";

	public static final String COMP_NAME = "java:comp/env/ejb/DistribuicaoHorariosSP";

	public DistribuicaoHorariosSP create()
			throws CreateException, RemoteException;
}
