/*
 * Local EJB view that exposes only the job's onSchedule method.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface CalculoFolhaNormalJobLocal extends EJBLocalObject {
	public void onSchedule() throws Exception;
}
