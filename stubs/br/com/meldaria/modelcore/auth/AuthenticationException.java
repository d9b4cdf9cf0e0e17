/* Stand-in for the host platform's authentication failure. */
package br.com.meldaria.modelcore.auth;

public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
