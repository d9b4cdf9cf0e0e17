/*
 * Local EJB view exposing one entry point, onSchedule, to in-container callers.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface EnvioeSocialJobLocal extends EJBLocalObject {
	void onSchedule() throws Exception;
}
