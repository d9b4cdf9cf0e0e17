/*
 * Checked exception that carries only a message string. Callers must catch or declare it, and
 * because no constructor accepts a cause, any underlying exception is not chained.
 */
package br.com.meldaria.pes.model.folha.medias.exception;

public class MediasEspeciaisException extends Exception {
	private static final long serialVersionUID = 1L;

	public MediasEspeciaisException(String msg) {
		super(msg);
	}
}
