/*
 * Local EJB interface exposing one scheduled entry point, onSchedule, which may throw any
 * exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface CalcPontoDiaJobLocal extends EJBLocalObject {
	void onSchedule() throws Exception;
}
