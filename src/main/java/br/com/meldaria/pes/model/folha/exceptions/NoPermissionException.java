/*
 * Checked exception with one fixed message, built by its only, no-argument constructor.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class NoPermissionException extends Exception {

	private static final long serialVersionUID = 7160609555031748583L;
	
	public NoPermissionException(){
		super("Sem permissão para realizar a ação.");
	}
	

}
