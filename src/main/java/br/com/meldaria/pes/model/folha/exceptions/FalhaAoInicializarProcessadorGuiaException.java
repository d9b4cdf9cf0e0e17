/*
 * Checked exception with a fixed message, optionally extended with an error detail.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class FalhaAoInicializarProcessadorGuiaException extends Exception {

	private static final long serialVersionUID = 1L;

	public FalhaAoInicializarProcessadorGuiaException() {
		super("Não foi possível inicializar o Processador de Guias");
	}

	/**
	 * The detail follows a fixed prefix; a null msg appears as "null" through string
	 * concatenation.
	 */
	public FalhaAoInicializarProcessadorGuiaException(String msg) {
		super("Não foi possível inicializar o Processador de Guias. Detalhe do erro: " + msg);
	}
}
