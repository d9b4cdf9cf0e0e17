/*
 * Local EJB view whose single business method is onSchedule.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface LancamentoAutomaticoHorariosJobLocal extends EJBLocalObject {

	public void onSchedule() throws Exception;
}
