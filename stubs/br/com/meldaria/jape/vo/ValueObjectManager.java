/* Stand-in for the host platform's value object manager: copies a map of field values into a value object. */
package br.com.meldaria.jape.vo;

import java.util.Map;

public final class ValueObjectManager {

    private static final ValueObjectManager INSTANCE = new ValueObjectManager();

    public static ValueObjectManager getSingleton() {
        return INSTANCE;
    }

    public void updateValueObject(EntityVO vo, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            ((DynamicVO) vo).setProperty(e.getKey(), e.getValue());
        }
    }
}
