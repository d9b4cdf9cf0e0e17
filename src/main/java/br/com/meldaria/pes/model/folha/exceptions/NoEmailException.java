/*
 * Checked exception naming both codes as ints; intValue truncates fractions, and a null code
 * throws NullPointerException.
 */
package br.com.meldaria.pes.model.folha.exceptions;

import java.math.BigDecimal;

public class NoEmailException extends Exception {

	private static final long serialVersionUID = 7160609559031748587L;

	public NoEmailException(BigDecimal codEmp, BigDecimal codFunc) {
	        super("E-mail não cadastrado para o funcionário CODEMP: " + codEmp.intValue() + " CODFUNC: " + codFunc.intValue() + "!");
    }
	
}
