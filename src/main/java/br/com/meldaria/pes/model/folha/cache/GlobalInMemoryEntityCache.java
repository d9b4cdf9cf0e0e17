/*
 * Lazily creates one shared InMemoryEntityCacheImpl; synchronized, so concurrent first calls
 * create just one.
 */
package br.com.meldaria.pes.model.folha.cache;

public class GlobalInMemoryEntityCache {
	
	private static InMemoryEntityCache singleton = null;
	
	
	public static synchronized InMemoryEntityCache getSingleton() {
		if(singleton == null) {
			singleton = new InMemoryEntityCacheImpl();
		}
		return singleton;
	}

}
