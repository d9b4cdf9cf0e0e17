/* Stand-in for the host platform's formula engine: the employee's vacation table is empty. */
package br.com.meldaria.f1.exceptions;

import java.math.BigDecimal;

public class TabelaDeFeriasVaziaException extends CalculationMustDieException {

    private static final long serialVersionUID = 1L;

    public TabelaDeFeriasVaziaException(BigDecimal codEmp, BigDecimal codFunc) {
        super("Tabela de férias vazia (CODEMP: " + codEmp + " | CODFUNC: " + codFunc + ")");
    }
}
