/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class SemEventosParaRelatorioException extends Exception {

	public SemEventosParaRelatorioException(String erro){
		super(erro);
	}
}
