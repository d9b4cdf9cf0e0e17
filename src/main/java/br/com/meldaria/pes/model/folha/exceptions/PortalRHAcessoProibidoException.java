/*
 * Checked exception that passes the caller's message unchanged to Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class PortalRHAcessoProibidoException extends Exception {

	public PortalRHAcessoProibidoException(String erro){
		super(erro);
	}
}
