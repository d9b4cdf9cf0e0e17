/*
 * Checked exception naming both codes as ints; intValue drops any fraction, and a null code throws
 * NullPointerException.
 */
package br.com.meldaria.pes.model.folha.exceptions;

import java.math.BigDecimal;

public class DemitidoException extends Exception {

	private static final long serialVersionUID = 7160609559033748287L;

	public DemitidoException(BigDecimal codEmp, BigDecimal codFunc) {
		super("Funcionário deimitido CODEMP: " + codEmp.intValue() + " CODFUNC: " + codFunc.intValue() + "!");
	}
}
