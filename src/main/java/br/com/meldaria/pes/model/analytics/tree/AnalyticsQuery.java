/*
 * Holds query criteria as a map from a classifier key to the array of values accepted for it. Tree
 * nodes look up their own key here, and a leaf requires every key to match. Each key must be
 * non-empty, or SKError.registry throws, and array arguments must be non-null.
 */
package br.com.meldaria.pes.model.analytics.tree;

import br.com.meldaria.pes.model.analytics.tree.interfaces.TreeQuery;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AnalyticsQuery implements TreeQuery{
		
	private HashMap<String, Object[]> params;
		
	public AnalyticsQuery() {
		super();
		this.params = new HashMap<String, Object[]>(10);
	}

	/**
	 * A later call with the same key replaces the earlier array, exactly as updateParam does.
	 */
	public void addParam(String key, Object[] value) {
		if (key == null || key.isEmpty() || value == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00142",new IllegalArgumentException());
		}
		this.params.put(key, value);
	}

	public Object[] removeParam(String key) {
		if (key == null || key.isEmpty()){
			throw SKError.registry(TSLevel.ERROR,"PES_E00143",new IllegalArgumentException());
		}
		
		return this.params.remove(key);
	}

	public Object[] getParam(String key) {
		if (key == null || key.isEmpty()){
			throw SKError.registry(TSLevel.ERROR,"PES_E00144",new IllegalArgumentException());
		}
		return this.params.get(key);
	}

	/**
	 * Returns the HashMap's live entry view, so removing entries through it changes this query.
	 */
	public Set<Map.Entry<String, Object[]>> getParams() {
		return this.params.entrySet();
	}

	public void updateParam(String key, Object[] value) {
		if (key == null || key.isEmpty() || value == null){
			throw SKError.registry(TSLevel.ERROR,"PES_E00145",new IllegalArgumentException());
		}
		this.params.put(key, value);
	}

	public boolean containsParam(String key) {
		if (key == null || key.isEmpty()){
			throw SKError.registry(TSLevel.ERROR,"PES_E00146",new IllegalArgumentException());
		}
		return this.params.containsKey(key);
	}

	/**
	 * Zero makes a leaf accept its content, and the count scales the result capacity in
	 * MiddleTreeNode.
	 */
	public int size() {
		return this.params.size();
	}
}
