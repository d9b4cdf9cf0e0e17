/*
 * Visitor for the cache's call method: filters each key, then its value, and receives the matching
 * pairs.
 */
package br.com.meldaria.pes.model.folha.cache;

public interface InMemoryEntityCallable {
	
	public boolean isKey(Object key);
	
	public boolean isValue(Object value);
	
	public void call(Object key, Object value);

}
