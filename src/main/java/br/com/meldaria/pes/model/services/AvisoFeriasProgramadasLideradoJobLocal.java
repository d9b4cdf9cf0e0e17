/*
 * Local view exposing onSchedule of the AvisoFeriasProgramadasLideradoJob component.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface AvisoFeriasProgramadasLideradoJobLocal extends EJBLocalObject {

	public void onSchedule() throws Exception;

}
