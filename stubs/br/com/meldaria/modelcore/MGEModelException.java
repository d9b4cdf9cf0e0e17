/* Stand-in for the host platform's model exception, the error a service reports to its caller. */
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {

    private static final long serialVersionUID = 1L;

    public MGEModelException(String message) {
        super(message);
    }

    public MGEModelException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Throws the exception as a model exception, keeping its message. */
    public static void throwMe(Throwable e) throws MGEModelException {
        if (e instanceof MGEModelException) {
            throw (MGEModelException) e;
        }
        throw new MGEModelException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }
}
