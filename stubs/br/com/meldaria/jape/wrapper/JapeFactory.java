/* Stand-in for the host platform's factory of entity wrappers. */
package br.com.meldaria.jape.wrapper;

public final class JapeFactory {

    private JapeFactory() {
    }

    public static JapeWrapper dao(String entityName) {
        return new JapeWrapper(entityName);
    }
}
