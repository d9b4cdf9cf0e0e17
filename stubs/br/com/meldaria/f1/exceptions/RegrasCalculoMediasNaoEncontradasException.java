/* Stand-in for the host platform's formula engine: no averaging rules exist for the employee. */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class RegrasCalculoMediasNaoEncontradasException extends CalculationMustDieException {

    private static final long serialVersionUID = 1L;

    public RegrasCalculoMediasNaoEncontradasException(BigDecimal codEmp, BigDecimal codFunc) {
        super("Regras de cálculo de médias não encontradas (CODEMP: " + codEmp + " | CODFUNC: " + codFunc + ")");
    }
}
