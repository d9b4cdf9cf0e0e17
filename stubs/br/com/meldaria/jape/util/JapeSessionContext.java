/*
 * Stand-in for the host platform's request context: properties of the running request (the
 * logged-in user and the like), seen by the threads the request starts.
 */
package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

public final class JapeSessionContext {

    private static final InheritableThreadLocal<Map<String, Object>> PROPERTIES = new InheritableThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<>();
        }

        @Override
        protected Map<String, Object> childValue(Map<String, Object> parent) {
            return new HashMap<>(parent);
        }
    };

    private JapeSessionContext() {
    }

    public static void putProperty(String name, Object value) {
        PROPERTIES.get().put(name, value);
    }

    public static Object getProperty(String name) {
        return PROPERTIES.get().get(name);
    }

    public static Object getRequiredProperty(String name) {
        Object value = getProperty(name);
        if (value == null) {
            throw new IllegalStateException("Propriedade de contexto obrigatória ausente: " + name);
        }
        return value;
    }
}
