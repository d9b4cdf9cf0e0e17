/*
 * Local EJB view of the formula job, exposing its schedule configuration and scheduled callback.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface CompilaFormulasJobLocal extends EJBLocalObject {

	public String getScheduleConfig() throws Exception;
	public void onSchedule() throws Exception;
}
