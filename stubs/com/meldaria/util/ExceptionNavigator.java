/* Stand-in for the host platform's exception helper: walks the cause chain. */
package com.meldaria.util;

public class ExceptionNavigator {

    /** The first non-blank message along the cause chain, or the class name of the first exception. */
    public static String getFirstNotEmptyMessage(Throwable t) {
        for (Throwable cur = t; cur != null; cur = (cur.getCause() == cur ? null : cur.getCause())) {
            String msg = cur.getMessage();
            if (msg != null && !msg.trim().isEmpty()) {
                return msg;
            }
        }
        return t == null ? null : t.getClass().getName();
    }
}
