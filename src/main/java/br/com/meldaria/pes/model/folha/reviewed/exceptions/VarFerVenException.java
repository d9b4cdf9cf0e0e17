/*
 * Checked exception with no message or fields, told apart only by its type.
 */
package br.com.meldaria.pes.model.folha.reviewed.exceptions;

public class VarFerVenException extends Exception {

	private static final long serialVersionUID = 1L;

}
