/* Stand-in for the host platform's class loading helper. */
package com.meldaria.util;

public class ClasspathUtils {

    /** The class of that name from the thread's context class loader, or null when there is none. */
    public static Class<?> getClassFromContextClassLoader(String className) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClasspathUtils.class.getClassLoader();
        }
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
