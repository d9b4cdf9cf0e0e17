/* Stand-in for the host platform's collection helpers. */
package com.meldaria.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }
}
