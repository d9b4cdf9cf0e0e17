/*
 * Progress source for StatusObserver instances. It passes time, text, quantity and stage updates
 * to them and offers a call that resets observer counts.
 */
package br.com.meldaria.pes.model.folha.interfaces;

public interface StatusSubject {

    void attach( StatusObserver payrollAnalyserObserver );

    void detach( StatusObserver payrollAnalyserObserver );

    void notifyObserversTime( long tempo );

    void notifyObserversTextStatus( String texto );

    void notifyObserversQtd( int quantidade );

    void notifyObserversStage( int etapa );

    void resetObserversCount();
}
