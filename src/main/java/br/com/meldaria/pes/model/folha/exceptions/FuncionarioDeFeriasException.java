/*
 * Checked exception whose fixed vacation-in-reference text comes only from toString; getMessage
 * stays null.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class FuncionarioDeFeriasException extends Exception {

	private static final long serialVersionUID = -7123710674586454456L;

	private String msg = "Funcionário está de *férias* na referência. Folha #não# será calculada.";

	@Override
	public String toString() {
		return this.msg;
	}
}
