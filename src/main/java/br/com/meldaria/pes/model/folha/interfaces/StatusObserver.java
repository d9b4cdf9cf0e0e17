/*
 * Progress receiver with the same four updates as PayrollAnalyserObserver, plus a hook to reset
 * its counter.
 */
package br.com.meldaria.pes.model.folha.interfaces;

public interface StatusObserver {
    void updateTime( long tempo );

    void updateTextStatus( String texto );

    void updateStage( int etapa );

    void updateQtd( int quantidade );

    void resetCounter();
}
