package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

/**
 * Local interface for the AtualizaRegrasJob session bean.
 */
public interface AtualizaRegrasJobLocal extends EJBLocalObject {

	/**
	 * Entry point called by the scheduler.
	 */
	public void onSchedule() throws Exception;

}
