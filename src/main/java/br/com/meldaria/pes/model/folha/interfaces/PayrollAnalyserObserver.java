/*
 * Receives progress updates: elapsed time, status text, stage number and quantity.
 */
package br.com.meldaria.pes.model.folha.interfaces;

public interface PayrollAnalyserObserver {
    void updateTime( long tempo );

    void updateTextStatus( String texto );

    void updateStage( int etapa );

    void updateQtd( int quantidade );
}
