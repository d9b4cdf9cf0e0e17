/*
 * Maps each query row onto a new T by reflection, matching column labels to T's public non-static
 * fields ignoring case and converting each value to the field's type. init fills data with every
 * kept row and, when grouping, fills list by getKey. setItem then replaces data with a copy of one
 * group, and next and get walk it from position -1. The same field list, in the same order, gives
 * the formula engine each field's name and SQL type through getFields and the current object's
 * values through getValues. fields, data and list start empty, so the walking methods return no
 * rows before init.
 */
package br.com.meldaria.pes.model.folha.providers;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of a query loaded into objects of T: each column fills the public field of the same name.
 * The rows can be kept only for the selected employees (filter columns against buildFiltro) and
 * grouped by getKey; setItem picks one group. The provider is walked like a result set
 * (reset, next, get, isAfterLast) and formulas read the current object as Domain.FIELD.
 */
public abstract class ObjectTypeProvider<T> implements IComplexTypeProvider {

    /**
     * Not assigned in this class; getNativeSql passes it to every NativeSql it builds.
     */
    protected JdbcWrapper jdbc;
    /** Rows grouped by getKey, in query order. */
    protected Map<String, List<T>> list = new LinkedHashMap<String, List<T>>();

    /**
     * The rows the walking methods see: every kept row after init, a copy of one group after
     * setItem, and nothing after closeResultSet.
     */
    private List<T> data = new ArrayList<T>();
    /**
     * -1 before the first row; equal to data.size() once past the last.
     */
    private int position = -1;
    /**
     * Public non-static fields of T, in the order that getFields, getValues and the column lookup
     * all share.
     */
    private List<Field> fields = new ArrayList<Field>();

    /**
     * Called only when init runs with agrupar; rows with equal keys share one group.
     */
    public abstract String getKey(T objeto);

    /** SQL loaded from a resource beside BibliotecaFolha's package (e.g. "sql/guias/dirf/x.sql"). */
    protected NativeSql getNativeSql(String file) throws Exception {
        return new NativeSql(jdbc, BibliotecaFolha.class, file);
    }

    protected String sqlToString(NativeSql sql) {
        // The buffer is read before releaseResources frees the NativeSql.
        String text = sql.getSqlBuf().toString();
        NativeSql.releaseResources(sql);
        return text;
    }

    /** The SQL text with the comment NAME replaced by text. */
    protected String sqlToString(NativeSql sql, String comment, String text) {
        sql.replaceSQLComment(comment, text);
        return sqlToString(sql);
    }

    protected void init(NativeSql sql, Class<T> type, JsonArray funcionarios) throws Exception {
        // With an empty filter array selecionado keeps every row, whatever the employee list
        // holds, and nothing is grouped.
        init(sql, type, funcionarios, false, new String[0]);
    }

    protected void init(NativeSql sql, Class<T> type, JsonArray funcionarios, String[] filtro) throws Exception {
        // Not grouped, so list stays empty and a later setItem leaves no rows for any key.
        init(sql, type, funcionarios, false, filtro);
    }

    /**
     * Runs the query and keeps the rows whose filter columns match the selected employees; with
     * agrupar the rows are also grouped by getKey. Every kept row is current until setItem.
     */
    protected void init(NativeSql sql, Class<T> type, JsonArray funcionarios, boolean agrupar, String[] filtro) throws Exception {
        // Rebuilt on each call, so a second init with another type keeps none of the old fields.
        fields = new ArrayList<Field>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                fields.add(field);
            }
        }
        // Normalized once here: 10, 10.0 and "10" all become "10", the same form selecionado
        // computes from row values.
        Map<Object, List<Object>> selecionados = normaliza(buildFiltro(funcionarios));
        // Both are replaced, so init drops every earlier group and row.
        list = new LinkedHashMap<String, List<T>>();
        data = new ArrayList<T>();
        ResultSet rs = sql.executeQuery();
        try {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                if (!selecionado(rs, filtro, selecionados)) {
                    continue;
                }
                // T needs an accessible no-argument constructor; otherwise reflection throws, and
                // finally still closes the result set.
                T objeto = type.getDeclaredConstructor().newInstance();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Columns without a matching field are ignored, and fields without a column
                    // keep their initial value.
                    Field field = field(md.getColumnLabel(i));
                    if (field != null) {
                        // Text that is not a number, read into a numeric field, throws
                        // NumberFormatException and aborts init.
                        field.set(objeto, convert(rs.getObject(i), field.getType()));
                    }
                }
                data.add(objeto);
                // list is a LinkedHashMap, so groups keep the order in which their keys first
                // appear, and each row sits both in data and in its group.
                if (agrupar) {
                    String key = getKey(objeto);
                    List<T> grupo = list.get(key);
                    if (grupo == null) {
                        grupo = new ArrayList<T>();
                        list.put(key, grupo);
                    }
                    grupo.add(objeto);
                }
            }
        } finally {
            rs.close();
        }
        // Reset after loading so that the first next() lands on row 0.
        position = -1;
    }

    /**
     * The selected employees, from objects with CODEMP and CODFUNC: company code to its employee
     * codes. Null (no list) selects every row.
     */
    protected Map<Object, List<Object>> buildFiltro(JsonArray funcionarios) throws Exception {
        if (funcionarios == null) {
            return null;
        }
        Map<Object, List<Object>> map = new HashMap<Object, List<Object>>();
        for (JsonElement element : funcionarios) {
            JsonObject func = element.getAsJsonObject();
            // A missing or JSON-null CODEMP goes under a null key, which matches only rows whose
            // first filter column is null.
            Object codEmp = normaliza(func.has("CODEMP") && !func.get("CODEMP").isJsonNull() ? func.get("CODEMP").getAsString() : null);
            List<Object> codFuncs = map.get(codEmp);
            if (codFuncs == null) {
                codFuncs = new ArrayList<Object>();
                map.put(codEmp, codFuncs);
            }
            // An entry without CODFUNC adds no code to its company's list.
            if (func.has("CODFUNC") && !func.get("CODFUNC").isJsonNull()) {
                codFuncs.add(normaliza(func.get("CODFUNC").getAsString()));
            }
        }
        return map;
    }

    /** The first filter column must be a key of the map; the second, when given, one of its values. */
    private boolean selecionado(ResultSet rs, String[] filtro, Map<Object, List<Object>> selecionados) throws Exception {
        // With filter columns given, an empty employee array yields an empty map that rejects
        // every row, while a null array keeps them all.
        if (selecionados == null || filtro == null || filtro.length == 0) {
            return true;
        }
        // The row value is normalized like the filter, so a database 5.00 matches a JSON "5".
        Object primeiro = normaliza(rs.getObject(filtro[0]));
        if (!selecionados.containsKey(primeiro)) {
            return false;
        }
        List<Object> valores = selecionados.get(primeiro);
        // With only the company column, or with no codes listed for that company, every employee
        // of a listed company passes.
        if (filtro.length < 2 || valores == null || valores.isEmpty()) {
            return true;
        }
        return valores.contains(normaliza(rs.getObject(filtro[1])));
    }

    /** The filter with keys and values in the form rows are compared in (a subclass may give raw ones). */
    private static Map<Object, List<Object>> normaliza(Map<Object, List<Object>> filtro) {
        if (filtro == null) {
            return null;
        }
        Map<Object, List<Object>> map = new HashMap<Object, List<Object>>();
        for (Map.Entry<Object, List<Object>> entry : filtro.entrySet()) {
            // A null list stays null, and selecionado then lets every employee of that company
            // pass.
            List<Object> valores = null;
            if (entry.getValue() != null) {
                valores = new ArrayList<Object>();
                for (Object valor : entry.getValue()) {
                    valores.add(normaliza(valor));
                }
            }
            map.put(normaliza(entry.getKey()), valores);
        }
        return map;
    }

    private static Object normaliza(Object value) {
        if (value == null) {
            return null;
        }
        // Numbers become plain canonical text (" 007 " gives "7", "1E+2" gives "100"); anything
        // else stays as trimmed text, so "A1" matches only "A1".
        String text = value.toString().trim();
        try {
            return new BigDecimal(text).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return text;
        }
    }

    private Field field(String name) {
        for (Field field : fields) {
            // Linear search for each column of each row; the first field whose name matches
            // ignoring case wins, so the label CODEMP fills a field named codEmp.
            if (field.getName().equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    private static Object convert(Object value, Class<?> type) {
        // Null stays null and values already of the field type pass unchanged; null into a
        // primitive field makes field.set throw.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Timestamp.class) {
            if (value instanceof java.util.Date) {
                return new Timestamp(((java.util.Date) value).getTime());
            }
            if (value instanceof java.time.LocalDateTime) {
                return Timestamp.valueOf((java.time.LocalDateTime) value);
            }
            if (value instanceof java.time.LocalDate) {
                return Timestamp.valueOf(((java.time.LocalDate) value).atStartOfDay());
            }
            // Any other value goes through Timestamp.valueOf, which accepts only yyyy-mm-dd
            // hh:mm:ss[.f] text and throws otherwise.
            return Timestamp.valueOf(value.toString());
        }
        // Every remaining type is treated as numeric: a Long 42 for an int field becomes
        // BigDecimal 42, then intValue gives 42; intValue drops any fraction (2.9 gives 2) and
        // keeps only the low 32 bits on overflow.
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
        if (type == BigDecimal.class) {
            return number;
        }
        if (type == Integer.class || type == int.class) {
            return number.intValue();
        }
        if (type == Short.class || type == short.class) {
            return number.shortValue();
        }
        if (type == Long.class || type == long.class) {
            return number.longValue();
        }
        if (type == Float.class || type == float.class) {
            return number.floatValue();
        }
        if (type == Double.class || type == double.class) {
            return number.doubleValue();
        }
        // Unlisted field types get the original value back, leaving field.set to accept or reject
        // it.
        return value;
    }

    /** Makes the group of that key current, before its first row; an unknown key gives no rows. */
    public void setItem(String key) {
        List<T> grupo = list.get(key);
        // The group is copied, so addData and closeResultSet act on the current rows and leave the
        // stored group unchanged.
        data = grupo == null ? new ArrayList<T>() : new ArrayList<T>(grupo);
        position = -1;
    }

    public void addData(T objeto) {
        // Appends only to the current rows, never to a group; a later setItem or init discards it.
        data.add(objeto);
    }

    public boolean next() {
        // position stops at data.size(), so calling next() again after the end keeps returning
        // false.
        if (position < data.size()) {
            position++;
        }
        return position < data.size();
    }

    public T get() {
        // Null before the first next() and after the last row.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    public void reset() {
        position = -1;
    }

    public boolean isAfterLast() {
        // With no rows this is false until next() has been called once.
        return position >= data.size();
    }

    /** Drops the current rows (the groups stay). */
    @Override
    public void closeResultSet() {
        data = new ArrayList<T>();
        position = -1;
    }

    @Override
    public List<IField> getFields() {
        List<IField> result = new ArrayList<IField>();
        for (final Field field : fields) {
            // Rebuilt on every call from the current fields, in the same order getValues fills its
            // array.
            result.add(new IField() {
                @Override
                public String getName() {
                    return field.getName();
                }

                @Override
                public int getType() {
                    return sqlType(field.getType());
                }
            });
        }
        return result;
    }

    @Override
    public Object[] getValues(Map<String, Object> params) {
        Object[] values = new Object[fields.size()];
        // With no current row the array holds only nulls but still has one slot per field.
        T objeto = get();
        if (objeto == null) {
            return values;
        }
        try {
            for (int i = 0; i < fields.size(); i++) {
                values[i] = fields.get(i).get(objeto);
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked because getValues declares no checked exception.
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * int and short report INTEGER, float and double report DOUBLE, and Long, BigDecimal and every
     * other type report DECIMAL.
     */
    private static int sqlType(Class<?> type) {
        if (type == String.class) {
            return Types.VARCHAR;
        }
        if (type == Timestamp.class) {
            return Types.TIMESTAMP;
        }
        if (type == Integer.class || type == int.class || type == Short.class || type == short.class) {
            return Types.INTEGER;
        }
        if (type == Float.class || type == float.class || type == Double.class || type == double.class) {
            return Types.DOUBLE;
        }
        return Types.DECIMAL;
    }
}
