/*
 * Holds the named parameters of one tree record in a string-keyed map. A null value is stored as a
 * TreeNullValue marker, so a key that is present never maps to null. Every keyed method rejects a
 * null or empty key: it registers an error through SKError and throws the result, cast to
 * IllegalArgumentException. getKey reads the CODFUNC parameter, and equals(TreeData) compares the
 * sizes first and then each entry by value.
 */
package br.com.meldaria.pes.model.analytics.tree.datas;

import br.com.meldaria.pes.model.analytics.tree.TreeNullValue;
import br.com.meldaria.pes.model.analytics.tree.interfaces.TreeData;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FuncTreeData
implements TreeData,
Serializable {
    /**
     * The initial capacity of 253 only sizes the first table; the map still grows past it as
     * entries are added.
     */
    private HashMap<String, Object> params = new HashMap(253);

    @Override
    public void addParam(String key, Object value) {
        if (key == null || key.isEmpty()) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00137", (Throwable)new IllegalArgumentException());
        }
        // The marker lets getParam tell a key stored with null (it returns the marker) from an
        // absent key (it returns null).
        if (value == null) {
            value = new TreeNullValue();
        }
        this.params.put(key, value);
    }

    @Override
    public Object removeParam(String key) {
        if (key == null || key.isEmpty()) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00138", (Throwable)new IllegalArgumentException());
        }
        return this.params.remove(key);
    }

    @Override
    public Object getParam(String key) {
        if (key == null || key.isEmpty()) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00139", (Throwable)new IllegalArgumentException());
        }
        return this.params.get(key);
    }

    /**
     * Behaves exactly like addParam, because put inserts a key that is absent; no check is made
     * that the key already exists.
     */
    @Override
    public void updateParam(String key, Object value) {
        if (key == null || key.isEmpty()) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00140", (Throwable)new IllegalArgumentException());
        }
        if (value == null) {
            value = new TreeNullValue();
        }
        this.params.put(key, value);
    }

    @Override
    public boolean containsParam(String key) {
        if (key == null || key.isEmpty()) {
            throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E00141", (Throwable)new IllegalArgumentException());
        }
        return this.params.containsKey(key);
    }

    @Override
    public Object getKey() {
        // Returns null when CODFUNC was never added, and the TreeNullValue marker when it was
        // added with null.
        return this.params.get("CODFUNC");
    }

    /**
     * Overloads rather than overrides Object.equals, so collections that call equals(Object) never
     * reach it. A null from obj.getParam counts as a mismatch, and a null obj throws
     * NullPointerException at the size check.
     */
    @Override
    public boolean equals(TreeData obj) {
        if (this.params.size() != obj.size()) {
            return false;
        }
        for (Map.Entry<String, Object> e : this.params.entrySet()) {
            Object param = obj.getParam(e.getKey());
            if (param == null) {
                return false;
            }
            if (param.equals(e.getValue())) continue;
            return false;
        }
        return true;
    }

    @Override
    public int size() {
        return this.params.size();
    }
}
