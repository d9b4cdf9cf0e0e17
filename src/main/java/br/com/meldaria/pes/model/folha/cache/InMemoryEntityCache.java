package br.com.meldaria.pes.model.folha.cache;

import java.util.List;

public interface InMemoryEntityCache {

	
	/**
	 * Insere a entidade em memória para ser reutilizada posteriormente com o respectivo
	 * key em um tipo de chave.
	 * 
	 * @param entity
	 * @param key
	 */
	public void put(String entityName, Object entity, Object key);
	
	
	/**
	 * Insere a entidade em memória para ser reutilizada posteriormente com o respectivo
	 * key em um tipo de chave.
	 * 
	 * @param entity
	 * @param key
	 */
	public void put(Object entity, Object key);
	
	
	/**
	 * Insere a entidade em memória para ser reutilizada posteriormente com o respectivo
	 * key em um tipo de chave.
	 * 
	 * @param entityName
	 * @param entity
	 * @param getKey
	 */
	public <Key, Data> void put(String entityName, Data entity, GetKey<Key, Data> getKey);
	
	
	/**
	 * Insere a entidade em memória para ser reutilizada posteriormente com o respectivo
	 * key em um tipo de chave.
	 * 
	 * @param entity
	 * @param getKey
	 */
	public <Key, Data> void put(Data entity, GetKey<Key, Data> getKey);
	
	
	


	/**
	 * Pairs items by position; if either list is null or the sizes differ, nothing at all is
	 * stored.
	 */
	public <Key, Data> void putAll(String entityName, List<Data> datas,
			List<Key> keys);

	public <Key, Data> void putAll(List<Data> datas,
			List<Key> keys);

	public <Key, Data> void putAll(String entityName, List<Data> datas,
			GetKey<Key, Data> getKey);

	public <Key, Data> void putAll(List<Data> datas,
			GetKey<Key, Data> getKey);

	/**
	 * Recupera determinada entidade que já foi inserida na memória 
	 * através do seu respectivo key
	 * 
	 * @param entityName
	 * @param key
	 * @return the object associated to the key
	 */
	public Object get(String entityName, Object key);
	
	
	/**
	 * Recupera determinada entidade que já foi inserida na memória 
	 * através do seu respectivo key
	 * 
	 * @param key
	 * @return the object associated to the key
	 */
	public Object get(Object key);

	/**
	 * Retorna a entity com o respectivo key, também fazendo o cast
	 * com base na classe passada
	 * 
	 * @param entityName
	 * @param key
	 * @param dataClazz the class of Data
	 * @return the object associated to the key
	 */
	public <Key, Data> Data get(String entityName, Key key, Class<Data> dataClazz);
	
	
	/**
	 * Retorna a entity com o respectivo key, também fazendo o cast
	 * com base na classe passada
	 * 
	 * @param key
	 * @param dataClazz the class of Data
	 * @return the object associated to the key
	 */
	public <Key, Data> Data get(Key key, Class<Data> dataClazz);
	
	/**
	 * Retorna a list of datas witch which keys contains the desired string.
	 * <p>
	 * <b>Attention: These search only work with keys of String type! </b>
	 * @param entityName
	 * @param keyDigest
	 * @return the list of desired objects
	 */
	public List<Object> contains(String entityName, String keyDigest);
	
	/**
	 * Retorna a list of datas witch keys contains the desired string.
	 * <p>
	 * <b>Attention: These search only work with keys of String type! </b>
	 * @param entityName
	 * @param keyDigest
	 * @param dataClazz the class of Data
	 * @return the list of desired objects
	 */
	public <Data> List<Data> contains(String entityName, String keyDigest, Class<Data> dataClazz);
	
	
	
	/**
	 * Limpa o cache associado a entidade identificada pelo name entityName
	 * 
	 * @param entityName
	 */
	public void clear(String entityName);
	
	/**
	 * Limpa o cache de todas as entidades
	 */
	public void clear();
	
	
	/**
	 * For each key accepted by isKey whose value is accepted by isValue, call runs while the
	 * entity's map is locked.
	 */
	public void call(String entityName, InMemoryEntityCallable call);
	
	public int size(String entityName);
	
	/**
	 * When the last key of an entity is removed, its map is dropped as well, so size returns 0 and
	 * get returns null for it.
	 */
	public Object remove(String entityName, Object key);
	
}
