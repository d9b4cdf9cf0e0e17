/* Stand-in for the host platform's data access object of one entity: its metadata and its fields' columns. */
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityDictionary;
import br.com.meldaria.jape.metadata.EntityMetaData;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

public class EntityDAO {

    private final String entityName;

    public EntityDAO(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public EntityMetaData getEntity() {
        return new EntityMetaData(entityName);
    }

    public SQLProvider getSQLProvider() {
        return new SQLProvider(EntityDictionary.table(entityName));
    }

    /** The text value converted to the type of the field's column. */
    public Object getFieldTypedValue(String value, String fieldName) throws Exception {
        if (value == null) {
            return null;
        }
        EntityPropertyDescriptor epd = getSQLProvider().getAllFieldsByName().get(fieldName.toUpperCase());
        int type = epd == null ? Types.VARCHAR : epd.getColumnMetadata().getSqlType();
        switch (type) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
                return new BigDecimal(value);
            case Types.DATE:
            case Types.TIMESTAMP:
                return Timestamp.valueOf(value.length() == 10 ? value + " 00:00:00" : value);
            default:
                return value;
        }
    }

    /**
     * The criteria text with its parameter values, ready for SQL over the entity's table aliased by
     * the entity's name: fields as Entity.FIELD, the finder's "this.FIELD" and relation paths
     * "Relation->FIELD" translated to it.
     */
    public CompiledCriteria buildCompiledCriteria(String criteria, Object[] values) {
        String sql = br.com.meldaria.jape.EntityStore.relationPaths(entityName, entityName, criteria);
        return new CompiledCriteria(sql == null ? null : sql.replaceAll("\\bthis\\.", entityName + "."), values);
    }

    /**
     * Fills the detached value object's derived and presentation fields. The stand-in's entities
     * declare none, so the row's stored fields are all there is.
     */
    public void populateDeattachedValueObject(br.com.meldaria.jape.vo.DynamicVO vo, Object context, boolean derived,
            boolean presentation, boolean transients, boolean references) {
    }

    public static class CompiledCriteria {

        private final String sql;
        private final Object[] values;

        CompiledCriteria(String sql, Object[] values) {
            this.sql = sql;
            this.values = values == null ? new Object[0] : values;
        }

        public String getSQL() {
            return sql;
        }

        public Object[] getParameters() {
            return values;
        }
    }

    public static class SQLProvider {

        private final String table;

        SQLProvider(String table) {
            this.table = table;
        }

        /** The stand-in's entities have no computed fields: their persistent fields are all their fields. */
        public Map<String, EntityPropertyDescriptor> getPersistentFieldsByName() throws Exception {
            return getAllFieldsByName();
        }

        public Map<String, EntityPropertyDescriptor> getAllFieldsByName() throws Exception {
            Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<>();
            try (Statement st = H2Database.connection().createStatement();
                 ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    String name = md.getColumnName(c).toUpperCase();
                    fields.put(name, new EntityPropertyDescriptor(name, md.getColumnType(c), md.getPrecision(c)));
                }
            }
            return fields;
        }
    }
}
