/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class PortalRHSessaoExpiradaException extends Exception {
	
	public PortalRHSessaoExpiradaException(String erro){
		super(erro);
	}
}
