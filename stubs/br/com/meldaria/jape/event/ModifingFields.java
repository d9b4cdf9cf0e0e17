/* Stand-in for the host platform's set of fields an update changes, with their old and new values. */
package br.com.meldaria.jape.event;

import java.util.Map;
import java.util.Objects;

public class ModifingFields {

    private final Map<String, Object> oldValues;
    private final Map<String, Object> newValues;
    private boolean reavaliate;

    public ModifingFields(Map<String, Object> oldValues, Map<String, Object> newValues) {
        this.oldValues = oldValues;
        this.newValues = newValues;
    }

    public boolean isModifing(String field) {
        String f = field.toUpperCase();
        return newValues.containsKey(f) && !same(oldValues.get(f), newValues.get(f));
    }

    public boolean isModifingAny(String fields) {
        for (String f : fields.split(",")) {
            if (isModifing(f.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks that the fields a listener changed on the row be taken again. The stand-in always
     * writes the row as the listeners leave it, so this only records the request.
     */
    public void setReavaliate(boolean reavaliate) {
        this.reavaliate = reavaliate;
    }

    public Object getOldValue(String field) {
        return oldValues.get(field.toUpperCase());
    }

    public Object getNewValue(String field) {
        return newValues.get(field.toUpperCase());
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof java.math.BigDecimal && b instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return ((java.util.Date) a).getTime() == ((java.util.Date) b).getTime();
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }
}
