/* Stand-in for the host platform's description of how a record is seen by formulas: field aliases, integer
 * fields, fields of referenced entities and calculated fields. */
package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ProcessorUtils {

    public static class RegistryInfo {
        private boolean useStringNullAsEmpty;
        private final Map<String, String> aliases = new LinkedHashMap<>();
        private final Set<String> integerFields = new LinkedHashSet<>();
        private final Set<String> referenceFields = new LinkedHashSet<>();
        private final Map<String, CalculatedField> calculated = new LinkedHashMap<>();

        public void setUseStringNullAsEmpty(boolean useStringNullAsEmpty) {
            this.useStringNullAsEmpty = useStringNullAsEmpty;
        }

        public void addFieldAlias(String field, String alias) {
            aliases.put(field, alias);
        }

        /** The column is where the field is read from in SQL; the values here come from the record. */
        public void addFieldAlias(String field, String alias, String column) {
            aliases.put(field, alias);
        }

        public void addReferenceField(String fieldPath, String column) {
            referenceFields.add(fieldPath);
        }

        public void addIntegerFields(String field) {
            integerFields.add(field);
        }

        public void addCalculatedField(CalculatedField field, String column) {
            calculated.put(field.name, field);
        }

        /** The record's values by upper-case name: fields, their aliases, and calculated fields. */
        public Map<String, Object> values(DynamicVO vo) {
            Map<String, Object> result = new LinkedHashMap<>();
            Set<String> names = new LinkedHashSet<>(aliases.keySet());
            names.addAll(integerFields);
            names.addAll(referenceFields);
            for (String field : names) {
                Object value = vo == null ? null : vo.getProperty(field);
                if (integerFields.contains(field) && value != null) {
                    value = new BigDecimal(value.toString().trim()).intValue();
                } else if (value instanceof char[]) {
                    value = new String((char[]) value);
                }
                if (value == null && useStringNullAsEmpty && !integerFields.contains(field)) {
                    value = "";
                }
                result.put(field.toUpperCase(), value);
                if (aliases.containsKey(field)) {
                    result.put(aliases.get(field).toUpperCase(), value);
                }
            }
            for (CalculatedField cf : calculated.values()) {
                Object value = vo == null ? null : cf.resolver.resolve(vo);
                if (value == null && useStringNullAsEmpty && "String".equals(cf.type)) {
                    value = "";
                }
                result.put(cf.name.toUpperCase(), value);
            }
            return result;
        }
    }

    public static class CalculatedField {
        private final String name;
        private final String type;
        private final Resolver resolver;

        public CalculatedField(String name, String type, Resolver resolver) {
            this.name = name;
            this.type = type;
            this.resolver = resolver;
        }

        public interface Resolver {
            Object resolve(DynamicVO vo);
        }
    }
}
