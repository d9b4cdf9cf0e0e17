/*
 * Receives a single double value from a calculator subject.
 */
package br.com.meldaria.pes.model.folha.interfaces;

public interface PayrollCalculatorObserver {
    void update( double valor );
}
