/*
 * Checked exception whose text, either the default or the constructor's argument, is returned by
 * toString only.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class TabelaDeFormulasVaziaException extends Exception{
	private static final long serialVersionUID = 1L;
	
	private String msg = "Não existem fórmulas carregadas na TFPNEWFORM";

	public TabelaDeFormulasVaziaException() {
		super();
	}

	public TabelaDeFormulasVaziaException(String msg) {
		// super() receives no text, so getMessage stays null even when msg is given.
		super();
		this.msg = msg;
	}

	@Override
	public String toString() {
		return msg;
	}	
	
}
