/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class FolhaEncrypterException  extends Exception{
	private static final long serialVersionUID = 1L;

	public FolhaEncrypterException(String msg) {
		super(msg);
	}
}
