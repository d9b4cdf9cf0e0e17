/*
 * Contract for a record of named parameters that has a key of its own and compares through
 * equals(TreeData), which overloads rather than overrides Object.equals.
 */
package br.com.meldaria.pes.model.analytics.tree.interfaces;

import java.io.Serializable;

public interface TreeData
extends Serializable {
    public void addParam(String key, Object value);

    public Object removeParam(String key);

    public Object getParam(String key);

    public void updateParam(String key, Object value);

    public boolean containsParam(String key);

    public Object getKey();

    public int size();

    public boolean equals(TreeData other);
}
