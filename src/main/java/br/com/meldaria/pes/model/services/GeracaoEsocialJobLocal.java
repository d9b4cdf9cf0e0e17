/*
 * Local EJB view exposing one call, onSchedule, which may throw any Exception.
 */
package br.com.meldaria.pes.model.services;

import javax.ejb.EJBLocalObject;

public interface GeracaoEsocialJobLocal extends EJBLocalObject {
    void onSchedule() throws Exception;
}
