/* Stand-in for the host platform's value object: the fields of one entity row. */
package br.com.meldaria.jape.vo;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class ValueObject implements DynamicVO {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public ValueObject(String entityName) {
        this.entityName = entityName;
    }

    public ValueObject(String entityName, Map<String, Object> values) {
        this(entityName);
        values.forEach(this::setProperty);
    }

    public String getValueObjectID() {
        return entityName;
    }

    public Map<String, Object> values() {
        return values;
    }

    /** A field of this row; "Entity.FIELD" reads the field of the related row (see asDymamicVO). */
    public Object getProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name.toUpperCase())) {
            DynamicVO related = asDymamicVO(name.substring(0, dot));
            return related == null ? null : related.getProperty(name.substring(dot + 1));
        }
        if (!values.containsKey(name.toUpperCase()) && !name.isEmpty() && Character.isUpperCase(name.charAt(0))
                && name.chars().anyMatch(Character::isLowerCase)) {
            // A relation by its entity name ("Empresa"): the related row.
            return asDymamicVO(name);
        }
        Object value = values.get(name.toUpperCase());
        // long text fields the dictionary marks as textColumns come as characters, as the host hands them
        if (value instanceof String && br.com.meldaria.jape.metadata.EntityDictionary.textColumns(entityName).contains(name.toUpperCase())) {
            return ((String) value).toCharArray();
        }
        return value;
    }

    public void setProperty(String name, Object value) {
        values.put(name.toUpperCase(), normalize(value));
    }

    private static Object normalize(Object value) {
        try {
            if (value instanceof Clob) {
                Clob c = (Clob) value;
                return c.getSubString(1, (int) c.length());
            }
            if (value instanceof Blob) {
                Blob b = (Blob) value;
                return b.getBytes(1, (int) b.length());
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return value;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name.toUpperCase());
    }

    public String[] getPropertyNames() {
        return values.keySet().toArray(new String[0]);
    }

    public BigDecimal asBigDecimal(String name) {
        Object v = getProperty(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public BigDecimal asBigDecimalOrZero(String name) {
        BigDecimal v = asBigDecimal(name);
        return v == null ? BigDecimal.ZERO : v;
    }

    public String asString(String name) {
        Object v = getProperty(name);
        if (v instanceof byte[]) {
            return new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8);
        }
        if (v instanceof char[]) {
            return new String((char[]) v);
        }
        return v == null ? null : v.toString();
    }

    public Timestamp asTimestamp(String name) {
        Object v = getProperty(name);
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return Timestamp.valueOf(((java.time.LocalDate) v).atStartOfDay());
        }
        return Timestamp.valueOf(v.toString());
    }

    public int asInt(String name) {
        BigDecimal v = asBigDecimal(name);
        return v == null ? 0 : v.intValue();
    }

    public long asLong(String name) {
        BigDecimal v = asBigDecimal(name);
        return v == null ? 0 : v.longValue();
    }

    public double asDouble(String name) {
        BigDecimal v = asBigDecimal(name);
        return v == null ? 0 : v.doubleValue();
    }

    public boolean asBoolean(String name) {
        Object v = getProperty(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("S".equalsIgnoreCase(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public byte[] asBlob(String name) {
        Object v = getProperty(name);
        if (v instanceof String) {
            return ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        }
        return (byte[]) v;
    }

    /**
     * The related row named by an entity of the dictionary: the row of that entity whose columns
     * the dictionary's "relations" of this entity join to this row's fields, else whose key
     * columns hold the values of this row's fields of the same names (read once, then kept).
     */
    public DynamicVO asDymamicVO(String name) {
        Object v = values.get(name.toUpperCase());
        Map<String, String> relation = br.com.meldaria.jape.metadata.EntityDictionary.relation(entityName, name);
        if (v == null && relation != null) {
            // a relation the dictionary declares: the related row whose columns hold this row's fields
            StringBuilder where = new StringBuilder();
            java.util.List<Object> params = new java.util.ArrayList<>();
            for (Map.Entry<String, String> f : relation.entrySet()) {
                where.append(where.length() > 0 ? " AND " : "").append("this.").append(f.getValue()).append(" = ?");
                params.add(getProperty(f.getKey()));
            }
            try {
                java.util.List<ValueObject> rows = br.com.meldaria.jape.EntityStore.find(name, where.toString(), params.toArray(), null, 1);
                v = rows.isEmpty() ? null : rows.get(0);
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
            if (v != null) {
                values.put(name.toUpperCase(), v);
            }
        }
        if (v == null && relation == null) {
            java.util.List<String> keys;
            try {
                keys = br.com.meldaria.jape.metadata.EntityDictionary.keys(name);
            } catch (IllegalArgumentException notAnEntity) {
                return null;
            }
            Object[] pk = new Object[keys.size()];
            for (int i = 0; i < pk.length; i++) {
                pk[i] = getProperty(keys.get(i));
                if (pk[i] == null) {
                    return null;
                }
            }
            try {
                v = br.com.meldaria.jape.EntityStore.findByPK(name, pk);
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
            if (v != null) {
                values.put(name.toUpperCase(), v);
            }
        }
        return (DynamicVO) v;
    }

    public void setAceptTransientProperties(boolean accept) {
    }

    public DynamicVO buildClone() {
        return new ValueObject(entityName, values);
    }

    public void clearReferences() {
        values.values().removeIf(v -> v instanceof DynamicVO);
    }

    /** A typed view of this row: getXYZ() reads field XYZ, setXYZ(v) writes it. */
    @SuppressWarnings("unchecked")
    public <T> T wrapInterface(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            String m = method.getName();
            if (method.getDeclaringClass().isAssignableFrom(ValueObject.class)) {
                return method.invoke(this, args);
            }
            if (m.startsWith("get") && (args == null || args.length == 0)) {
                Object v = getProperty(m.substring(3));
                if (method.getReturnType() == Timestamp.class) {
                    return asTimestamp(m.substring(3));
                }
                return method.getReturnType() == String.class && v != null ? v.toString() : v;
            }
            if (m.startsWith("set") && args != null && args.length == 1) {
                setProperty(m.substring(3), args[0]);
                return null;
            }
            return method.invoke(this, args);
        });
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
