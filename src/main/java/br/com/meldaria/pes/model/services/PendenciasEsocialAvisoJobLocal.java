/*
 * Local view whose single operation, onSchedule, may throw any Exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface PendenciasEsocialAvisoJobLocal extends EJBLocalObject {

	public void onSchedule() throws Exception;
}
