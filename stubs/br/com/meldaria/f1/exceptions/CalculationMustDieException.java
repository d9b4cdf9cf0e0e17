/* Stand-in for the host platform's formula engine: a failure that must stop the calculation of the current employee. */
package br.com.meldaria.f1.exceptions;

public class CalculationMustDieException extends Exception {

    private static final long serialVersionUID = 1L;

    public CalculationMustDieException() {
        super();
    }

    public CalculationMustDieException(String message) {
        super(message);
    }

    public CalculationMustDieException(String message, Throwable cause) {
        super(message, cause);
    }
}
