/*
 * Local EJB view with a single call, getScheduleConfig, which returns a String to callers in the
 * same container.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface ConfiguradorWebhookGupyJobLocal extends EJBLocalObject {
	public String getScheduleConfig() throws Exception;
}
