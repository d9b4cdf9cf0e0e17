/*
 * Local view exposing the AvisoFeriasJob component's onSchedule entry point.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface AvisoFeriasJobLocal extends EJBLocalObject {

    public void onSchedule() throws Exception;

}
