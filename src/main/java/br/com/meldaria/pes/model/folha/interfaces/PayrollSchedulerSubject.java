/*
 * Subject that registers PayrollSchedulerObserver instances and signals them through
 * notifyObservers.
 */
package br.com.meldaria.pes.model.folha.interfaces;

public interface PayrollSchedulerSubject {
    void attach( PayrollSchedulerObserver payrollObserver );

    void detach( PayrollSchedulerObserver payrollObserver );

    void notifyObservers();
}
