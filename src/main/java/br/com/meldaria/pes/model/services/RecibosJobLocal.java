/*
 * Local EJB view with one entry point, onSchedule, that may throw any exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface RecibosJobLocal extends EJBLocalObject
{	
	public void onSchedule() throws Exception;	
}
