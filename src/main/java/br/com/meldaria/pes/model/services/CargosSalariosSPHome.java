/*
 * Home interface of the CargosSalariosSP session bean: clients look it up under COMP_NAME or
 * JNDI_NAME and call create to obtain the remote interface.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CargosSalariosSPHome extends EJBHome
{
	public static final String COMP_NAME  = "java:comp/env/ejb/CargosSalariosSP";
	public static final String JNDI_NAME  = "mge/pes/ejb/session/CargosSalariosSP";
	public CargosSalariosSP create() throws CreateException, RemoteException;
}
