/* Stand-in for the host platform's lazy singleton holder: one instance of the class, made on first use. */
package br.com.meldaria.util.concurrent;

import java.lang.reflect.Constructor;

public class LazyReference<T> {

    private final Class<T> type;
    private volatile T instance;

    public LazyReference(Class<T> type) {
        this.type = type;
    }

    /** The instance, made with the class's no-argument constructor (private ones too) on first call. */
    public T get() {
        T result = instance;
        if (result == null) {
            synchronized (this) {
                result = instance;
                if (result == null) {
                    try {
                        Constructor<T> ctor = type.getDeclaredConstructor();
                        ctor.setAccessible(true);
                        result = ctor.newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Não foi possível criar " + type.getName(), e);
                    }
                    instance = result;
                }
            }
        }
        return result;
    }
}
