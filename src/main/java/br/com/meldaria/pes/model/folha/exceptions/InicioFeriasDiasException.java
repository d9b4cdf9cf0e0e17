/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class InicioFeriasDiasException extends Exception {

	public InicioFeriasDiasException(String erro){
		super(erro);
	}
}
