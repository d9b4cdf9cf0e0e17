/*
 * Checked exception with one fixed message; FolhaReturnObject prints no stack trace for this type.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class ChaveNaoLocalizadaException extends Exception {

	private static final long serialVersionUID = 7160609555031748583L;

	public ChaveNaoLocalizadaException(){
		super("Cálculo solicitado não encontrado para chave fornecida.");
	}
}
