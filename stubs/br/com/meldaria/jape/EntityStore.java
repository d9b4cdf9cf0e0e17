/*
 * Stand-in for the host platform's entity persistence: rows of the table that the entity
 * dictionary maps each entity to, with the persistence listeners it registers called before and
 * after each insert, update and delete.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.dao.H2Database;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.metadata.EntityDictionary;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EntityStore {

    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();
    private static final Set<String> DATE_COLUMNS = new java.util.HashSet<>();

    private EntityStore() {
    }

    public static Object[] keyValues(String entity, Object pk) {
        if (pk instanceof Object[]) {
            return (Object[]) pk;
        }
        return new Object[] { pk };
    }

    public static Object[] keyOf(String entity, DynamicVO row) {
        List<String> keys = EntityDictionary.keys(entity);
        Object[] result = new Object[keys.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = row.getProperty(keys.get(i));
        }
        return result;
    }

    public static ValueObject findByPK(String entity, Object pk) throws SQLException {
        List<String> keys = EntityDictionary.keys(entity);
        Object[] values = keyValues(entity, pk);
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            where.append(i > 0 ? " AND " : "").append("this.").append(keys.get(i)).append(" = ?");
        }
        List<ValueObject> rows = find(entity, where.toString(), values, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<ValueObject> find(String entity, String where, Object[] params, String orderBy, int max) throws SQLException {
        String table = EntityDictionary.table(entity);
        StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(table).append(" this");
        if (where != null && !where.trim().isEmpty()) {
            sql.append(" WHERE ").append(relationPaths(entity, "this", where));
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sql.append(" ORDER BY ").append(relationPaths(entity, "this", orderBy));
        }
        List<ValueObject> rows = new ArrayList<>();
        try (PreparedStatement ps = H2Database.connection().prepareStatement(br.com.meldaria.jape.sql.MacroTranslator.translate(sql.toString()))) {
            // Values beyond the criteria's placeholders are ignored, as the host does.
            int placeholders = ps.getParameterMetaData().getParameterCount();
            for (int i = 0; params != null && i < params.length && i < placeholders; i++) {
                ps.setObject(i + 1, jdbcValue(br.com.meldaria.jape.sql.NativeSql.dateText(ps, i + 1, params[i])));
            }
            if (max > 0) {
                ps.setMaxRows(max);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    ValueObject vo = new ValueObject(entity);
                    for (int c = 1; c <= md.getColumnCount(); c++) {
                        vo.setProperty(md.getColumnLabel(c), rs.getObject(c));
                    }
                    rows.add(vo);
                }
            }
        }
        return rows;
    }

    private static final java.util.regex.Pattern RELATION_PATH =
            java.util.regex.Pattern.compile("(?:\\bthis\\.)?\\b[A-Za-z_]\\w*(?:->[A-Za-z_]\\w*)+");

    /**
     * The host's relation paths of a finder, "Relation->FIELD" (or Relation->Relation->FIELD), as SQL:
     * the field of the related row, read from the related entity's table joined on the relation's
     * fields (EntityDictionary.joinFields) to the row of the given alias.
     */
    public static String relationPaths(String entity, String alias, String text) {
        if (text == null || !text.contains("->")) {
            return text;
        }
        java.util.regex.Matcher m = RELATION_PATH.matcher(text);
        StringBuffer sql = new StringBuffer();
        while (m.find()) {
            String path = m.group().startsWith("this.") ? m.group().substring(5) : m.group();
            m.appendReplacement(sql, java.util.regex.Matcher.quoteReplacement(relatedField(entity, alias, path, 1)));
        }
        m.appendTail(sql);
        return sql.toString();
    }

    private static String relatedField(String entity, String alias, String path, int depth) {
        int arrow = path.indexOf("->");
        if (arrow < 0) {
            return alias + "." + path;
        }
        String related = EntityDictionary.entityNamed(path.substring(0, arrow));
        if (related == null) {
            throw new IllegalArgumentException("Entidade não definida no dicionário: " + path.substring(0, arrow));
        }
        String r = "rel" + depth;
        StringBuilder on = new StringBuilder();
        for (Map.Entry<String, String> f : EntityDictionary.joinFields(entity, related).entrySet()) {
            on.append(on.length() > 0 ? " AND " : "").append(r).append('.').append(f.getValue()).append(" = ").append(alias).append('.').append(f.getKey());
        }
        return "(SELECT " + relatedField(related, r, path.substring(arrow + 2), depth + 1) + " FROM " + EntityDictionary.table(related) + " " + r
                + " WHERE " + on + ")";
    }

    public static ValueObject insert(String entity, DynamicVO vo) throws Exception {
        ValueObject row = new ValueObject(entity);
        for (String name : vo.getPropertyNames()) {
            row.setProperty(name, vo.getProperty(name));
        }
        fire(entity, "beforeInsert", new PersistenceEvent(entity, row, new ModifingFields(new HashMap<>(), row.values()), null));
        generateKey(entity, row);
        String table = EntityDictionary.table(entity);
        Map<String, Object> values = stored(entity, table, row);
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (String col : values.keySet()) {
            cols.append(cols.length() > 0 ? ", " : "").append(col);
            marks.append(marks.length() > 0 ? ", " : "").append('?');
        }
        execute("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", values.values().toArray());
        fire(entity, "afterInsert", new PersistenceEvent(entity, row, new ModifingFields(new HashMap<>(), row.values()), null));
        copyBack(row, vo);
        return row;
    }

    public static ValueObject update(String entity, ValueObject old, DynamicVO changes) throws Exception {
        ValueObject row = (ValueObject) old.buildClone();
        Map<String, Object> newValues = new LinkedHashMap<>();
        for (String name : changes.getPropertyNames()) {
            row.setProperty(name, changes.getProperty(name));
            newValues.put(name.toUpperCase(), row.getProperty(name));
        }
        ModifingFields modifing = new ModifingFields(old.values(), newValues);
        fire(entity, "beforeUpdate", new PersistenceEvent(entity, row, modifing, old));
        String table = EntityDictionary.table(entity);
        Map<String, Object> values = stored(entity, table, row);
        List<String> keys = EntityDictionary.keys(entity);
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            set.append(set.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
            params.add(e.getValue());
        }
        execute("UPDATE " + table + " SET " + set + keyWhere(keys, old, params), params.toArray());
        updateRelated(row, changes);
        fire(entity, "afterUpdate", new PersistenceEvent(entity, row, modifing, old));
        return row;
    }

    /** Fields set as "Relation.FIELD" are written to the related row, as the host's persistence does. */
    private static void updateRelated(ValueObject row, DynamicVO changes) throws Exception {
        Map<String, ValueObject> related = new LinkedHashMap<>();
        for (String name : changes.getPropertyNames()) {
            int dot = name.indexOf('.');
            String relation = dot > 0 ? EntityDictionary.entityNamed(name.substring(0, dot)) : null;
            if (relation != null) {
                related.computeIfAbsent(relation, r -> new ValueObject(r)).setProperty(name.substring(dot + 1), changes.getProperty(name));
            }
        }
        for (Map.Entry<String, ValueObject> e : related.entrySet()) {
            row.values().remove(e.getKey().toUpperCase());
            ValueObject stored = (ValueObject) row.asDymamicVO(e.getKey());
            if (stored != null) {
                row.values().put(e.getKey().toUpperCase(), update(e.getKey(), stored, e.getValue()));
            }
        }
    }

    public static void delete(String entity, ValueObject row) throws Exception {
        ModifingFields none = new ModifingFields(row.values(), new HashMap<>());
        fire(entity, "beforeDelete", new PersistenceEvent(entity, row, none, row));
        List<Object> params = new ArrayList<>();
        execute("DELETE FROM " + EntityDictionary.table(entity) + keyWhere(EntityDictionary.keys(entity), row, params), params.toArray());
        fire(entity, "afterDelete", new PersistenceEvent(entity, row, none, row));
    }

    private static String keyWhere(List<String> keys, DynamicVO row, List<Object> params) {
        StringBuilder where = new StringBuilder(" WHERE ");
        for (int i = 0; i < keys.size(); i++) {
            where.append(i > 0 ? " AND " : "").append(keys.get(i)).append(" = ?");
            params.add(row.getProperty(keys.get(i)));
        }
        return where.toString();
    }

    /**
     * A missing last key column is numbered as the host does: one more than the greatest value
     * stored under the same leading key values.
     */
    private static void generateKey(String entity, ValueObject row) throws SQLException {
        List<String> keys = EntityDictionary.keys(entity);
        if (keys.isEmpty()) {
            return;
        }
        String last = keys.get(keys.size() - 1);
        if (row.getProperty(last) != null || hasDefault(EntityDictionary.table(entity), last)) {
            return;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < keys.size() - 1; i++) {
            where.append(i > 0 ? " AND " : " WHERE ").append(keys.get(i)).append(" = ?");
            params.add(row.getProperty(keys.get(i)));
        }
        String sql = "SELECT MAX(" + last + ") FROM " + EntityDictionary.table(entity) + where;
        try (PreparedStatement ps = H2Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, jdbcValue(params.get(i)));
            }
            try (ResultSet rs = ps.executeQuery()) {
                BigDecimal max = rs.next() ? rs.getBigDecimal(1) : null;
                row.setProperty(last, max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE));
            }
        }
    }

    /** A key column with a default value in the schema takes that value, as the host's dictionary gives it. */
    private static boolean hasDefault(String table, String column) throws SQLException {
        try (PreparedStatement ps = H2Database.connection().prepareStatement(
                "SELECT COLUMN_DEFAULT FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? AND COLUMN_NAME = ? AND COLUMN_DEFAULT IS NOT NULL")) {
            ps.setString(1, table);
            ps.setString(2, column);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    private static void copyBack(ValueObject row, DynamicVO vo) {
        if (vo != row) {
            for (String name : row.getPropertyNames()) {
                vo.setProperty(name, row.getProperty(name));
            }
        }
    }

    /**
     * The fields of the row that are columns of the table. Relation values ("Relation.FIELD", a
     * related row under its relation's name) are not stored; any other field the table lacks does
     * not exist, and the host's persistence refuses it.
     */
    private static Map<String, Object> stored(String entity, String table, DynamicVO row) throws SQLException, PersistenceException {
        Set<String> columns = columns(table);
        Map<String, Object> values = new LinkedHashMap<>();
        for (String name : row.getPropertyNames()) {
            if (!columns.contains(name.toUpperCase()) && name.indexOf('.') < 0 && !(row.getProperty(name) instanceof DynamicVO)
                    && EntityDictionary.entityNamed(name) == null) {
                throw new PersistenceException("Campo " + name.toUpperCase() + " não existe na entidade " + entity + " (" + table + ").");
            }
            if (columns.contains(name.toUpperCase())) {
                Object value = row.getProperty(name);
                if (value instanceof String && DATE_COLUMNS.contains(table.toUpperCase() + "." + name.toUpperCase())) {
                    value = dateText((String) value);
                }
                values.put(name.toUpperCase(), value);
            }
        }
        return values;
    }

    public static synchronized Set<String> columns(String table) throws SQLException {
        Set<String> cols = COLUMNS.get(table.toUpperCase());
        if (cols == null) {
            cols = new LinkedHashSet<>();
            Connection conn = H2Database.connection();
            try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table + " WHERE 1 = 0");
                 ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    cols.add(md.getColumnName(c).toUpperCase());
                    if (md.getColumnType(c) == java.sql.Types.DATE || md.getColumnType(c) == java.sql.Types.TIMESTAMP) {
                        DATE_COLUMNS.add(table.toUpperCase() + "." + md.getColumnName(c).toUpperCase());
                    }
                }
            }
            COLUMNS.put(table.toUpperCase(), cols);
        }
        return cols;
    }

    /** A date field given as text, as the host's forms send it: "dd/MM/yyyy" with an optional time. */
    private static Object dateText(String text) {
        for (String pattern : new String[] {"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"}) {
            try {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(pattern);
                format.setLenient(false);
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                java.util.Date date = format.parse(text.trim(), pos);
                if (date != null && pos.getIndex() == text.trim().length()) {
                    return new Timestamp(date.getTime());
                }
            } catch (IllegalArgumentException e) {
                // next pattern
            }
        }
        return text;
    }

    private static int execute(String sql, Object[] params) throws SQLException {
        try (PreparedStatement ps = H2Database.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, jdbcValue(br.com.meldaria.jape.sql.NativeSql.dateText(ps, i + 1, params[i])));
            }
            return ps.executeUpdate();
        }
    }

    private static Object jdbcValue(Object value) {
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof Character) {
            return value.toString();
        }
        return value;
    }

    private static void fire(String entity, String event, PersistenceEvent e) throws Exception {
        for (String className : EntityDictionary.listeners(entity, "listeners")) {
            PersistenceEventAdapter listener = (PersistenceEventAdapter) Class.forName(className).getDeclaredConstructor().newInstance();
            try {
                PersistenceEventAdapter.class.getMethod(event, PersistenceEvent.class).invoke(listener, e);
            } catch (java.lang.reflect.InvocationTargetException ex) {
                Throwable cause = ex.getCause();
                throw cause instanceof Exception ? (Exception) cause : new Exception(cause);
            }
        }
    }
}
