package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

/**
 * Local interface for the AtualizaLiderancaJob session bean.
 */
public interface AtualizaLiderancaJobLocal extends EJBLocalObject {

	/**
	 * Entry point called by the scheduler.
	 */
	public void onSchedule() throws Exception;

}
