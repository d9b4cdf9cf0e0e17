/* Stand-in for the host platform's formula engine: a value was added to a base that was already read. */
package br.com.meldaria.f1.exceptions;

public class LockedBaseException extends CalculationMustDieException {

    private static final long serialVersionUID = 1L;
}
