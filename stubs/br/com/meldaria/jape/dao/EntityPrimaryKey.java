/* Stand-in for the host platform's primary key value of an entity row. */
package br.com.meldaria.jape.dao;

import java.util.Arrays;

public class EntityPrimaryKey implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public EntityPrimaryKey(Object[] values) {
        this.values = values;
    }

    public static EntityPrimaryKey getInstance(Object[] values) {
        return new EntityPrimaryKey(values);
    }

    public Object[] getValues() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntityPrimaryKey && Arrays.equals(values, ((EntityPrimaryKey) o).values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
