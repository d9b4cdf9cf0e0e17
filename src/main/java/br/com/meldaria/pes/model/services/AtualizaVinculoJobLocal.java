/*
 * Local view exposing the job's onSchedule entry point to callers in the same container.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface AtualizaVinculoJobLocal extends EJBLocalObject {

    public void onSchedule() throws Exception;

}
