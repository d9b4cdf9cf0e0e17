/* Stand-in for the host platform's quiet close of JDBC objects and streams. */
package br.com.meldaria.skw.environment.utils;

public class EnvironmentUtil {

    /** Closes the resource, ignoring null and any failure. */
    public static void close(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                // closed quietly
            }
        }
    }
}
