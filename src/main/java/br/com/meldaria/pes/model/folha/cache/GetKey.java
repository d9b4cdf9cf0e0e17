/*
 * Derives the cache key from an entity, for the cache's put and putAll overloads.
 */
package br.com.meldaria.pes.model.folha.cache;

public interface GetKey<Key, Data> {
	
	public Key getKey(Data data);

}
