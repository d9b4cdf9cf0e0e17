/* Stand-in for the host platform's exception that stops a database update run. */
package br.com.meldaria.skw.environment.exception;

public class AbortException extends Exception {

    private static final long serialVersionUID = 1L;

    public AbortException(String message) {
        super(message);
    }
}
