/* Stand-in for the host platform's business rule failure, shown to the user as it is. */
package br.com.meldaria.ws;

public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
