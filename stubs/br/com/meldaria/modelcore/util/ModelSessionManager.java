/* Stand-in for the host platform's model sessions: one attribute map per authentication id. */
package br.com.meldaria.modelcore.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModelSessionManager {

    private static final ModelSessionManager SINGLETON = new ModelSessionManager();

    private final Map<Object, Map<String, Object>> sessions = new ConcurrentHashMap<>();

    public static ModelSessionManager getSingleton() {
        return SINGLETON;
    }

    public Map<String, Object> getSession(Object authenticationID) {
        if (authenticationID == null) {
            return new ConcurrentHashMap<>();
        }
        return sessions.computeIfAbsent(authenticationID, k -> new ConcurrentHashMap<>());
    }
}
