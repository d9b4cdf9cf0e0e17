/* Stand-in for the host platform's unique id generator: 32 upper-case hex characters. */
package com.meldaria.util;

import java.util.UUID;

public class UIDGenerator {

    public static String getNextID() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }
}
