package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

/**
 * Local interface for the AtualizaEventosModeloJob session bean.
 */
public interface AtualizaEventosModeloJobLocal extends EJBLocalObject {

	/**
	 * Entry point called by the scheduler.
	 */
	public void onSchedule() throws Exception;

}
