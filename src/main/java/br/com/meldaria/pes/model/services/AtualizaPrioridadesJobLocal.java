package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

/**
 * Local interface for the AtualizaPrioridadesJob session bean.
 */
public interface AtualizaPrioridadesJobLocal extends EJBLocalObject {

	/**
	 * Entry point called by the scheduler.
	 */
	public void onSchedule() throws Exception;

}
