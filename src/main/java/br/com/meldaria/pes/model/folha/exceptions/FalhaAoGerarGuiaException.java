/*
 * Checked exception with a fixed message; the String constructor appends the caller's detail after
 * it.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class FalhaAoGerarGuiaException extends Exception {
	private static final long serialVersionUID = 1L;

	public FalhaAoGerarGuiaException(String msg) {
		super("Não foi possível gerar a guia solicitada. Detalhe: " + msg);
	}

	public FalhaAoGerarGuiaException() {
		super("Não foi possível gerar a guia solicitada.");
	}
}
