/*
 * Stand-in for the host platform's licence service. The licence check stays in force: nothing
 * is licensed here, so the map of licensed products is always empty.
 */
package br.com.meldaria.sascomm;

import java.util.Collections;
import java.util.Map;

public class SASComm {

    /** Licensed product codes; always empty (not licensed). */
    public static Map<String, Object> getLicensedProducts() {
        return Collections.emptyMap();
    }
}
