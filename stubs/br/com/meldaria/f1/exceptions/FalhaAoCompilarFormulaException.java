/* Stand-in for the host platform's formula engine: a formula text that does not compile. */
package br.com.meldaria.f1.exceptions;

public class FalhaAoCompilarFormulaException extends Exception {

    private static final long serialVersionUID = 1L;

    public FalhaAoCompilarFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
