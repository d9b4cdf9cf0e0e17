/*
 * Subject that registers PayrollCalculatorObserver instances and notifies them; the implementation
 * chooses the value each one receives.
 */
package br.com.meldaria.pes.model.folha.interfaces;

public interface PayrollCalculatorSubject {
    void attach( PayrollCalculatorObserver calcularFolhaPar );

    void detach( PayrollCalculatorObserver calcularFolhaPar );

    void notifyObservers();
}
