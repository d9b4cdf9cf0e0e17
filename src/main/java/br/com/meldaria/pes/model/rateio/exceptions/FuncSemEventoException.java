/*
 * Signals that an employee has none of the selected events, with a fixed Portuguese message.
 */
package br.com.meldaria.pes.model.rateio.exceptions;

public class FuncSemEventoException extends Exception {

	private static final long serialVersionUID = -1570669338045750268L;

	public FuncSemEventoException() {
		super("Esse funcionário não possui nenhum dos eventos selecionados");
	}
}
