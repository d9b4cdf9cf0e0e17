/* Stand-in for the host platform's authentication failure: no user is signed in. */
package br.com.meldaria.modelcore.auth;

public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
