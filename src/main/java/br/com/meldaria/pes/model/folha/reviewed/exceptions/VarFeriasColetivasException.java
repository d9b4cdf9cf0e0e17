/*
 * Checked exception that carries no data; callers tell it apart only by its type.
 */
package br.com.meldaria.pes.model.folha.reviewed.exceptions;

public class VarFeriasColetivasException extends Exception {

	private static final long serialVersionUID = 1L;

}
