/* Stand-in for the host platform's system properties: JVM system properties, then the build's own version. */
package br.com.meldaria.modelcore.util;

public class SystemProperties {

    public static String asString(String name) {
        String value = System.getProperty(name);
        if (value == null && "versao".equals(name)) {
            Package p = SystemProperties.class.getPackage();
            value = p == null ? null : p.getImplementationVersion();
        }
        return value;
    }
}
