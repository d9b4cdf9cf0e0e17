/*
 * Checked exception whose fixed text is returned only by toString; getMessage stays null because
 * no message reaches Exception.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class FolhaNotFoundException extends Exception {

	private static final long serialVersionUID = -7123710674586454456L;

	private String msg = "A folha #não foi encontrada# no banco de dados.";

	@Override
	public String toString() {
		return this.msg;
	}
}
