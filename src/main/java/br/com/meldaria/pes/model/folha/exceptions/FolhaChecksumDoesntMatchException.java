/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class FolhaChecksumDoesntMatchException extends Exception {
	
	public FolhaChecksumDoesntMatchException(String msg) {
		super(msg);
	}
}
