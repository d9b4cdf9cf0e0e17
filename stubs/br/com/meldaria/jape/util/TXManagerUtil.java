/* Stand-in for the host platform's transaction manager lookup: the stand-in's transactions have no timeout. */
package br.com.meldaria.jape.util;

public final class TXManagerUtil {

    private static final TXManagerUtil INSTANCE = new TXManagerUtil();

    private int transactionTimeout;

    public static TXManagerUtil lookup() {
        return INSTANCE;
    }

    public void setTransactionTimeout(int seconds) {
        this.transactionTimeout = seconds;
    }
}
