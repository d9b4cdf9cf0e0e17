/*
 * Unchecked exception, so callers need not declare it; its message lists only the company and
 * employee codes.
 */
package br.com.meldaria.pes.model.folha.exceptions;

import java.math.BigDecimal;

public class PeriodoAquisitivoAbertoException extends RuntimeException {
    
    public PeriodoAquisitivoAbertoException(BigDecimal codEmp, BigDecimal codFunc) {
		super("Empresa " + codEmp + " Funcionário " + codFunc);
	}

}
