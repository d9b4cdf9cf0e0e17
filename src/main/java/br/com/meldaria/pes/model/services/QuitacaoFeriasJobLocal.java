/*
 * Local EJB view with one entry point, onSchedule, which may throw any exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface QuitacaoFeriasJobLocal extends EJBLocalObject {
        public void onSchedule() throws Exception;
}
