/*
 * Source of progress updates. It registers PayrollAnalyserObserver instances one at a time or from
 * a collection, and passes elapsed time, status text, quantity and stage on to them through its
 * notify methods.
 */
package br.com.meldaria.pes.model.folha.interfaces;

import java.util.Collection;

public interface PayrollAnalyserSubject {

    void attach( PayrollAnalyserObserver payrollAnalyserObserver );

    void attach( Collection<PayrollAnalyserObserver> payrollObservers );

    void detach( PayrollAnalyserObserver payrollAnalyserObserver );

    void notifyObserversTime( long tempo );

    void notifyObserversTextStatus( String texto );

    void notifyObserversQtd( int quantidade );

    void notifyObserversStage( int etapa );
}
