/* Stand-in for the host platform's EJB session manager: the container's transaction timeout setting. */
package br.com.meldaria.jape.ejbcontainer;

public final class SessionManager {

    private SessionManager() {
    }

    public static final class Timeout {

        private static final Timeout INSTANCE = new Timeout();

        public static Timeout getInstance() {
            return INSTANCE;
        }

        /** Seconds, from the setting "pes.tx.timeout" (default one hour). */
        public int getTransactionTimeout() {
            return Integer.getInteger("pes.tx.timeout", 3600);
        }
    }
}
