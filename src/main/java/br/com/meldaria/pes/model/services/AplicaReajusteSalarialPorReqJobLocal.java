package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

/**
 * Local interface for the AplicaReajusteSalarialPorReqJob session bean.
 */
public interface AplicaReajusteSalarialPorReqJobLocal extends EJBLocalObject {

	/**
	 * Entry point called by the scheduler.
	 */
	public void onSchedule() throws Exception;


}
