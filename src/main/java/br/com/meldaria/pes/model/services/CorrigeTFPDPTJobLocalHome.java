/*
 * Local home of that job view. It is found by COMP_NAME or the short JNDI_NAME, and create
 * declares no RemoteException because the view is local.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CorrigeTFPDPTJobLocalHome extends EJBLocalHome {
	public final static String COMP_NAME = "java:comp/env/ejb/CorrigeTFPDPTJobLocal";

	public final static String JNDI_NAME = "CorrigeTFPDPTJobLocal";

	public CorrigeTFPDPTJobLocal create() throws CreateException;
}
