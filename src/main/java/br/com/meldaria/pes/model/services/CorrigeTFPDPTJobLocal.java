/*
 * Local EJB view with one call, onSchedule, which in-container callers invoke and which may throw
 * any Exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface CorrigeTFPDPTJobLocal extends EJBLocalObject {
	public void onSchedule() throws Exception;
}
