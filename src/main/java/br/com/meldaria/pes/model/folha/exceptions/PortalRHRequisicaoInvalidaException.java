/*
 * Checked exception that passes the caller's message unchanged to Exception, and declares a fixed
 * serialVersionUID.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class PortalRHRequisicaoInvalidaException extends Exception {

	private static final long serialVersionUID = -947131950666645367L;

	public PortalRHRequisicaoInvalidaException(String erro){
		super(erro);
	}
}
