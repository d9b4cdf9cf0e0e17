/* Stand-in for the host platform's licence helper: no product and no optional is ever licensed. */
package br.com.meldaria.modelcore.util;

public class SASUtil {

    public static final String MELDARIA_RH_APP_W = "30807";
    public static final String JIVA_RH_APP_W = "30808";
    public static final String CENTRAL_CERTIFICACAO_W = "20451";
    public static final String CENTRAL_CERTIFICACAO_G = "20452";

    /** Licence check: always answers not licensed. */
    public static boolean temOpcional(String codigo) {
        return false;
    }
}
