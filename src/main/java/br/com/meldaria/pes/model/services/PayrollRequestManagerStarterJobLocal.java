/*
 * Local EJB view with two operations: getScheduleConfig returns a String and onSchedule returns
 * nothing, and both may throw any Exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface PayrollRequestManagerStarterJobLocal extends EJBLocalObject {

	public String getScheduleConfig() throws Exception;

	public void onSchedule() throws Exception;
}
