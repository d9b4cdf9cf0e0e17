/*
 * Stand-in for the host platform's JSON helpers over Gson: null-safe readers of JsonObject
 * members (a missing key or a JSON null reads as null, or as 0/false for the primitive readers),
 * converters and a result-set row reader.
 */
package com.meldaria.util;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JsonUtils {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }

    /** The member, or null when the object is null, the key is missing or holds JSON null. */
    public static JsonElement getJsonElement(JsonObject obj, String key) {
        if (obj == null || key == null) {
            return null;
        }
        JsonElement e = obj.get(key);
        return (e == null || e.isJsonNull()) ? null : e;
    }

    public static String getString(JsonObject obj, String key) {
        JsonElement e = getJsonElement(obj, key);
        if (e == null) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** A number, or a text holding one; empty text reads as null. */
    public static BigDecimal getBigDecimal(JsonObject obj, String key) {
        JsonElement e = getJsonElement(obj, key);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean() ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String text = p.getAsString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public static BigDecimal getBigDecimalOrZero(JsonObject obj, String key) {
        BigDecimal value = getBigDecimal(obj, key);
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Like getBigDecimal, but also reads formatted text: "1.234,56" and "12,5" (decimal comma),
     * with currency or percent signs and spaces dropped.
     */
    public static BigDecimal formatToBigDecimal(JsonObject obj, String key) {
        JsonElement e = getJsonElement(obj, key);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            return p.getAsBigDecimal();
        }
        String text = p.getAsString().replaceAll("[^0-9,.\\-]", "");
        if (text.isEmpty()) {
            return null;
        }
        if (text.indexOf(',') >= 0) {
            text = text.replace(".", "").replace(',', '.');
        }
        return new BigDecimal(text);
    }

    /** Integer part of the value; a missing or null value reads as 0. */
    public static int getInt(JsonObject obj, String key) {
        BigDecimal value = getBigDecimal(obj, key);
        return value == null ? 0 : value.intValue();
    }

    public static double getDouble(JsonObject obj, String key) {
        BigDecimal value = getBigDecimal(obj, key);
        return value == null ? 0d : value.doubleValue();
    }

    /**
     * True for JSON true, a nonzero number or the texts "true", "S", "SIM", "Y", "YES" (any case);
     * anything else, a missing key included, is false.
     */
    public static Boolean getBoolean(JsonObject obj, String key) {
        JsonElement e = getJsonElement(obj, key);
        if (e == null || !e.isJsonPrimitive()) {
            return Boolean.FALSE;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            return p.getAsBigDecimal().signum() != 0;
        }
        String text = p.getAsString().trim().toUpperCase();
        return text.equals("TRUE") || text.equals("S") || text.equals("SIM") || text.equals("Y") || text.equals("YES");
    }

    /**
     * A date given as milliseconds or as text ("dd/MM/yyyy[ HH:mm[:ss]]", "yyyy-MM-dd[ HH:mm:ss[.f]]",
     * ISO "yyyy-MM-ddTHH:mm:ss"...), see TimeUtils.toTimestamp; empty text reads as null.
     */
    public static Timestamp getTimestamp(JsonObject obj, String key) {
        JsonElement e = getJsonElement(obj, key);
        if (e == null || !e.isJsonPrimitive()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isNumber()) {
            return new Timestamp(p.getAsLong());
        }
        String text = p.getAsString().trim();
        return text.isEmpty() ? null : TimeUtils.toTimestamp(text);
    }

    /** The array at key; a text holding a JSON array is parsed. Null when missing. */
    public static JsonArray getJsonArray(JsonObject obj, String key) {
        JsonElement e = getJsonElement(obj, key);
        if (e != null && e.isJsonPrimitive()) {
            e = parse(e.getAsString());
        }
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }

    /** The object at key; a text holding a JSON object is parsed. Null when missing. */
    public static JsonObject getJsonObject(JsonObject obj, String key) {
        JsonElement e = getJsonElement(obj, key);
        if (e != null && e.isJsonPrimitive()) {
            e = parse(e.getAsString());
        }
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    /** The object at key as a map; nested objects become maps, arrays lists, numbers BigDecimal. */
    public static Map<String, Object> getMap(JsonObject obj, String key) {
        return convertJsonObjectToMap(getJsonObject(obj, key));
    }

    public static Map<String, Object> convertJsonObjectToMap(JsonObject obj) {
        if (obj == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }

    private static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            return convertJsonObjectToMap(e.getAsJsonObject());
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : e.getAsJsonArray()) {
                list.add(toJava(item));
            }
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            return p.getAsBigDecimal();
        }
        return p.getAsString();
    }

    /**
     * Values named key: from each object of an array, or the items of the array held at key of
     * an object. Null values are skipped.
     */
    public static Collection<String> getChildrenAsStringCollection(JsonElement source, String key) {
        List<String> result = new ArrayList<>();
        for (JsonElement e : children(source, key)) {
            result.add(e.getAsString());
        }
        return result;
    }

    public static Collection<BigDecimal> getChildrenAsBigDecimalCollection(JsonElement source, String key) {
        List<BigDecimal> result = new ArrayList<>();
        for (JsonElement e : children(source, key)) {
            String text = e.getAsString().trim();
            if (!text.isEmpty()) {
                result.add(new BigDecimal(text));
            }
        }
        return result;
    }

    private static List<JsonElement> children(JsonElement source, String key) {
        List<JsonElement> values = new ArrayList<>();
        if (source == null || source.isJsonNull()) {
            return values;
        }
        if (source.isJsonArray()) {
            for (JsonElement item : source.getAsJsonArray()) {
                JsonElement value = item.isJsonObject() ? getJsonElement(item.getAsJsonObject(), key) : item;
                if (value != null && value.isJsonPrimitive()) {
                    values.add(value);
                }
            }
        } else if (source.isJsonObject()) {
            JsonElement value = getJsonElement(source.getAsJsonObject(), key);
            if (value != null && value.isJsonArray()) {
                for (JsonElement item : value.getAsJsonArray()) {
                    if (item.isJsonPrimitive()) {
                        values.add(item);
                    }
                }
            } else if (value != null && value.isJsonPrimitive()) {
                values.add(value);
            }
        }
        return values;
    }

    public static List<JsonObject> getJsonObjectList(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                if (e != null && e.isJsonObject()) {
                    list.add(e.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** Each element of the array turned into an instance of type by Gson. */
    public static <T> List<T> wrap(JsonArray array, Class<T> type) {
        List<T> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                list.add(GSON.fromJson(e, type));
            }
        }
        return list;
    }

    public static JsonObject convertStringToJsonObject(String text) {
        JsonElement e = parse(text);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    public static JsonArray convertStringToJsonArray(String text) {
        JsonElement e = parse(text);
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }

    public static JsonElement parserString(String text) {
        return parse(text);
    }

    private static JsonElement parse(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return JsonParser.parseString(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Each item turned into JSON by Gson. */
    public static JsonArray convertArrayToJsonArray(Collection<?> items) {
        JsonArray array = new JsonArray();
        if (items != null) {
            for (Object item : items) {
                array.add(toJson(item));
            }
        }
        return array;
    }

    public static JsonArray convertArrayStringToJsonArray(String[] items) {
        JsonArray array = new JsonArray();
        if (items != null) {
            for (String item : items) {
                array.add(item);
            }
        }
        return array;
    }

    /** True for null, JSON null, an empty object or array, or empty text. */
    public static boolean isEmpty(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return true;
        }
        if (e.isJsonObject()) {
            return e.getAsJsonObject().size() == 0;
        }
        if (e.isJsonArray()) {
            return e.getAsJsonArray().size() == 0;
        }
        return e.getAsString().isEmpty();
    }

    /** Adds value under key: numbers, texts and booleans as such, dates as "dd/MM/yyyy HH:mm:ss". */
    public static void addProperty(JsonObject obj, String key, Object value) {
        obj.add(key, toJson(value));
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return new JsonPrimitive(value.toString());
        }
        if (value instanceof Date) {
            return new JsonPrimitive(TimeUtils.formataDDMMYYYYHHMMSS((Date) value));
        }
        return GSON.toJsonTree(value);
    }

    /** The current row: one member per column label, dates as "dd/MM/yyyy HH:mm:ss" text. */
    public static JsonObject buildJsonObjectFromResultSet(ResultSet rs) throws SQLException {
        JsonObject row = new JsonObject();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object value = rs.getObject(i);
            if (value instanceof java.sql.Clob) {
                value = rs.getString(i);
            } else if (value instanceof Date) {
                value = rs.getTimestamp(i);
            } else if (value instanceof java.time.temporal.TemporalAccessor) {
                value = rs.getTimestamp(i);
            }
            row.add(md.getColumnLabel(i), toJson(value));
        }
        return row;
    }

    /** All remaining rows, in an array held under key of the result. */
    public static JsonObject buildJsonObjectFromResultSet(String key, ResultSet rs) throws SQLException {
        JsonArray rows = new JsonArray();
        while (rs.next()) {
            rows.add(buildJsonObjectFromResultSet(rs));
        }
        JsonObject result = new JsonObject();
        result.add(key, rows);
        return result;
    }
}
