/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class DataFinalExcedePeriodoException extends Exception {

	
	public DataFinalExcedePeriodoException(String erro){
		super(erro);
	}
}
