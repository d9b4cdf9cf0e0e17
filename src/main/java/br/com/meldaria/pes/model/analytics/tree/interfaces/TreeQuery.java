/*
 * Contract for a query whose parameters each map a string key to an array of values; they can be
 * read one key at a time or as the full entry set.
 */
package br.com.meldaria.pes.model.analytics.tree.interfaces;

import java.util.Map;
import java.util.Set;

public interface TreeQuery {
    public void addParam(String key, Object[] values);

    public Object[] removeParam(String key);

    public Object[] getParam(String key);

    public Set<Map.Entry<String, Object[]>> getParams();

    public void updateParam(String key, Object[] values);

    public boolean containsParam(String key);

    public int size();
}
