/*
 * Local EJB interface with one scheduled entry point that may throw any Exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface AniversariantesJobLocal extends EJBLocalObject {
	void onSchedule() throws Exception;
}
