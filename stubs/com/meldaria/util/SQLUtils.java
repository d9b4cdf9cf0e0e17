/*
 * Stand-in for the host platform's SQL text helpers: IN / NOT IN clauses built from values, in
 * groups of at most 1000 values (Oracle's limit) joined by OR (IN) or AND (NOT IN).
 */
package com.meldaria.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SQLUtils {

    private static final int MAX_VALUES = 1000;

    /** field IN (...); numbers are written as such, other values quoted. */
    public static String buildINClauseByValues(String field, Collection<?> values) {
        return build(field, values, MAX_VALUES, null, false);
    }

    /** field IN (list), the list given as ready SQL text (e.g. "'a', 'b'"). */
    public static String buildINClauseByValues(String field, String list) {
        return field + " IN (" + list + ")";
    }

    /** field IN (...) in groups of maxValues; withQuotes quotes every value. */
    public static String buildINClauseByValues(String field, Collection<?> values, int maxValues, boolean withQuotes) {
        return build(field, values, maxValues, withQuotes, false);
    }

    /** As above; notIn builds field NOT IN (...) instead. */
    public static String buildINClauseByValues(String field, Collection<?> values, int maxValues, boolean withQuotes, boolean notIn) {
        return build(field, values, maxValues, withQuotes, notIn);
    }

    /** field IN ('a', 'b'...), every value quoted. */
    public static String buildINClauseByValuesWithQuotes(String field, Collection<?> values) {
        return build(field, values, MAX_VALUES, true, false);
    }

    /** field NOT IN (...); numbers are written as such, other values quoted. */
    public static String buildNOTINClauseByValues(String field, Collection<?> values) {
        return build(field, values, MAX_VALUES, null, true);
    }

    /**
     * An empty collection gives "1 = 0" for IN (nothing matches) and "1 = 1" for NOT IN. quote
     * null means: quote what is not a number.
     */
    private static String build(String field, Collection<?> values, int maxValues, Boolean quote, boolean notIn) {
        if (values == null || values.isEmpty()) {
            return notIn ? "1 = 1" : "1 = 0";
        }
        int max = maxValues > 0 ? maxValues : MAX_VALUES;
        List<String> groups = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int count = 0;
        for (Object value : values) {
            if (count == max) {
                groups.add(cur.toString());
                cur.setLength(0);
                count = 0;
            }
            if (count > 0) {
                cur.append(", ");
            }
            cur.append(literal(value, quote));
            count++;
        }
        groups.add(cur.toString());
        String op = notIn ? " NOT IN (" : " IN (";
        if (groups.size() == 1) {
            return field + op + groups.get(0) + ")";
        }
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
                sb.append(notIn ? " AND " : " OR ");
            }
            sb.append(field).append(op).append(groups.get(i)).append(")");
        }
        return sb.append(")").toString();
    }

    private static String literal(Object value, Boolean quote) {
        if (value == null) {
            return "NULL";
        }
        boolean q = quote != null ? quote : !(value instanceof Number);
        String text = value instanceof java.math.BigDecimal ? ((java.math.BigDecimal) value).toPlainString() : value.toString();
        return q ? "'" + text.replace("'", "''") + "'" : text;
    }
}
