/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class PortalRHSessaoInvalidaException extends Exception {
	
	public PortalRHSessaoInvalidaException(String erro){
		super(erro);
	}
}
