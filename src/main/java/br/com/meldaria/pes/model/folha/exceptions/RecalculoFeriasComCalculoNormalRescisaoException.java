/*
 * Checked exception whose fixed text about an existing monthly or termination payroll comes only
 * from toString; getMessage stays null.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class RecalculoFeriasComCalculoNormalRescisaoException extends Exception {

	private static final long serialVersionUID = -7123710674586454456L;

	private String msg = "Funcionário já possui folha mensal/rescisão calculada. Folha não será recalculada.";

	@Override
	public String toString() {
		return this.msg;
	}
}
