/*
 * Local home of that job view. In-container code finds it by COMP_NAME or the short JNDI_NAME, and
 * create declares no RemoteException because the view is local.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ConfiguradorWebhookGupyJobLocalHome extends EJBLocalHome {
	public final static String COMP_NAME = "java:comp/env/ejb/ConfiguradorWebhookGupyJobLocal";

	public final static String JNDI_NAME = "ConfiguradorWebhookGupyJobLocal";

	public ConfiguradorWebhookGupyJobLocal create() throws CreateException;
}
