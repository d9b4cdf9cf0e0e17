/*
 * Stand-in for the host platform's error registry: records the error code and level of an
 * exception in the log and hands the same exception back, so the caller can throw it.
 */
package br.com.meldaria.util.troubleshooting;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SKError {

    private static final Logger LOG = Logger.getLogger(SKError.class.getName());

    public static <T extends Throwable> T registry(TSLevel level, String code, T error) {
        LOG.log(Level.FINE, "[" + level + "] " + code + ": " + (error == null ? "" : error.getMessage()), error);
        return error;
    }
}
