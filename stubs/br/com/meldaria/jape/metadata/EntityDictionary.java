/*
 * Stand-in for the host platform's entity dictionary: entity-dictionary.json (at the root of the
 * class path) maps each entity name to its table, key columns and registered listeners.
 */
package br.com.meldaria.jape.metadata;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class EntityDictionary {

    private static JsonObject entities;

    private EntityDictionary() {
    }

    private static synchronized JsonObject entities() {
        if (entities == null) {
            try (InputStream in = EntityDictionary.class.getClassLoader().getResourceAsStream("entity-dictionary.json")) {
                entities = in == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return entities;
    }

    /** The entity names of the dictionary. */
    public static java.util.Set<String> names() {
        return entities().keySet();
    }

    public static JsonObject entity(String name) {
        JsonObject e = entities().getAsJsonObject(name);
        if (e == null) {
            throw new IllegalArgumentException("Entidade não definida no dicionário: " + name);
        }
        return e;
    }

    public static String table(String name) {
        return entity(name).get("table").getAsString();
    }

    public static List<String> keys(String name) {
        return strings(entity(name), "keys");
    }

    /** The class names registered for the entity under kind: listeners, crudListeners, finderListeners. */
    public static List<String> listeners(String name, String kind) {
        JsonObject e = entities().getAsJsonObject(name);
        return e == null ? Collections.emptyList() : strings(e, kind);
    }

    /** The columns of the entity whose long text the host hands out as characters (char[]). */
    public static List<String> textColumns(String name) {
        JsonObject e = name == null ? null : entities().getAsJsonObject(name);
        return e == null ? Collections.emptyList() : strings(e, "textColumns");
    }

    /**
     * The fields of the entity joined to the related entity's columns where the dictionary declares
     * the relation under "relations" (field of this entity -> column of the related one); null when
     * not declared: then the related entity's key columns of the same names join them.
     */
    public static Map<String, String> relation(String name, String related) {
        JsonObject e = name == null ? null : entities().getAsJsonObject(name);
        if (e == null || !e.has("relations") || !e.getAsJsonObject("relations").has(related)) {
            return null;
        }
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> f : e.getAsJsonObject("relations").getAsJsonObject(related).entrySet()) {
            fields.put(f.getKey(), f.getValue().getAsString());
        }
        return fields;
    }

    /**
     * The fields of the entity and the related entity's columns that join them, as a related row is
     * read (ValueObject.asDymamicVO): the declared relation, else the related entity's key columns
     * and this entity's fields of the same names.
     */
    public static Map<String, String> joinFields(String name, String related) {
        Map<String, String> fields = relation(name, related);
        if (fields == null) {
            fields = new java.util.LinkedHashMap<>();
            for (String key : keys(related)) {
                fields.put(key, key);
            }
        }
        return fields;
    }

    /** The entity of the given name in any case (property names come upper-cased), or null. */
    public static String entityNamed(String name) {
        for (String entity : entities().keySet()) {
            if (entity.equalsIgnoreCase(name)) {
                return entity;
            }
        }
        return null;
    }

    /** The entity whose table is the given one, or null. */
    public static String entityOfTable(String table) {
        for (Map.Entry<String, JsonElement> e : entities().entrySet()) {
            if (e.getValue().getAsJsonObject().get("table").getAsString().equalsIgnoreCase(table)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static List<String> strings(JsonObject e, String member) {
        List<String> result = new ArrayList<>();
        if (e.has(member)) {
            for (JsonElement el : e.getAsJsonArray(member)) {
                result.add(el.getAsString());
            }
        }
        return result;
    }
}
