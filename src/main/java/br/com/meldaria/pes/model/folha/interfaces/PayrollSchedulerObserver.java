/*
 * Receives a notification with no arguments from a scheduler subject.
 */
package br.com.meldaria.pes.model.folha.interfaces;

public interface PayrollSchedulerObserver {
    void update();
}
