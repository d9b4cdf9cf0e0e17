/* Stand-in for the host platform's persistence failure. */
package br.com.meldaria.jape;

public class PersistenceException extends Exception {

    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }

    /** Throws the exception as a persistence exception, keeping its message. */
    public static void throwMe(Exception e) throws PersistenceException {
        if (e instanceof PersistenceException) {
            throw (PersistenceException) e;
        }
        throw new PersistenceException(e.getMessage(), e);
    }
}
