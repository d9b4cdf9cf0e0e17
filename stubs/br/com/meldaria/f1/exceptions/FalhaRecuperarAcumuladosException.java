/* Stand-in for the host platform's formula engine: the accumulated values of an employee could not be read. */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class FalhaRecuperarAcumuladosException extends CalculationMustDieException {

    private static final long serialVersionUID = 1L;

    public FalhaRecuperarAcumuladosException(String message) {
        super(message);
    }

    public FalhaRecuperarAcumuladosException(BigDecimal codEmp, BigDecimal codFunc, int ano, Throwable cause) {
        super("Falha ao recuperar os acumulados do ano " + ano + " (CODEMP: " + codEmp + " | CODFUNC: " + codFunc + ")"
                + (cause == null ? "" : ": " + cause.getMessage()), cause);
    }
}
