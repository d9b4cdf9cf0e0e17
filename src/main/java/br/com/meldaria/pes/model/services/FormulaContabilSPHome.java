/*
 * EJB home interface that creates FormulaContabilSP remote objects, with its global JNDI name and
 * component-environment lookup name.
 */
package br.com.meldaria.pes.model.services;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FormulaContabilSPHome extends EJBHome {

	public static final String JNDI_NAME = "mge/pes/ejb/session/FormulaContabilSP";
	public static final String COMP_NAME = "java:comp/env/ejb/FormulaContabilSP";

	public FormulaContabilSP create() throws CreateException, RemoteException;

}
