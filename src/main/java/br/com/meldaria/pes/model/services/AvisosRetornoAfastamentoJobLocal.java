/*
 * Local EJB view whose single method, onSchedule, runs the scheduled job.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface AvisosRetornoAfastamentoJobLocal extends EJBLocalObject {

	public abstract void onSchedule() throws Exception;
}
