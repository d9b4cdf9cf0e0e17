/*
 * Keeps entities in memory grouped by entity name, as a ConcurrentHashMap from name to a plain
 * HashMap from key to entity; overloads without a name use DEFAULT. Writers get the inner map
 * through getOrCreate, which holds the outer lock, then lock that inner map and go on only while
 * it is still the registered one, retrying otherwise, because clear and remove can unregister a
 * map in between. clear, remove, contains and call also lock the inner map, while get and size
 * read it without locking.
 */
package br.com.meldaria.pes.model.folha.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryEntityCacheImpl implements InMemoryEntityCache {
	
	public static final String ENTITY_NAME_DEFAULT = "DEFAULT";
	
	/**
	 * Inner maps are plain HashMaps, and each one is its own lock for the methods that write or
	 * iterate it.
	 */
	private Map<String, Map<Object, Object>> cache = new ConcurrentHashMap<String, Map<Object, Object>>();
	
	
	public InMemoryEntityCacheImpl() {}

	@Override
	public void put(String entityName, Object entity, Object key) {
		// A null name, entity or key is ignored: nothing is stored and no error is raised.
		if(entityName == null || entity == null || key == null) {
			return;
		}
		
		// The map is created atomically, and is written only while it is still the one in the cache.
		while (true) {
			Map<Object, Object> mapEntity = getOrCreate(entityName);
			synchronized (mapEntity) {
				// Example: if clear("X") detaches this map between getOrCreate and the lock, the
				// check fails and the next pass stores the entry into a new map for X rather than
				// an orphan.
				if(cache.get(entityName) == mapEntity) {
					mapEntity.put(key, entity);
					return;
				}
			}
		}
	}
	
	private Map<Object, Object> getOrCreate(String entityName) {
		// Holding the outer lock makes the check and the insert one step, so two threads asking
		// for a new name get the same inner map.
		synchronized (cache) {
			Map<Object, Object> mapEntity = cache.get(entityName);
			if(mapEntity == null) {
				mapEntity = new HashMap<Object, Object>();
				cache.put(entityName, mapEntity);
			}
			return mapEntity;
		}
	}
	
	@Override
	public void put(Object entity, Object key) {
		put(ENTITY_NAME_DEFAULT, entity, key);
	}
	
	@Override
	public <Key, Data> void put(String entityName, Data entity, GetKey<Key, Data> getKey) {		
		// getKey runs before any null check, so a null getKey throws NullPointerException; a null
		// key or entity is then ignored by put.
		Key key = getKey.getKey(entity);
		put(entityName, entity, key);	
	}
	
	@Override
	public <Key, Data> void put(Data entity, GetKey<Key, Data> getKey) {
		put(ENTITY_NAME_DEFAULT, entity, getKey);
	}

	@Override
	public <Key, Data> void putAll(String entityName, List<Data> datas, List<Key> keys) {
		if(datas == null || keys == null) {
			return;
		}
		
		// Lists of different sizes store nothing; otherwise datas[i] is stored under keys[i], so a
		// repeated key keeps the later item.
		if(datas.size() != keys.size()){
			return;
		}
		
		while (true) {
			// entityName is not checked here, and a null name reaches ConcurrentHashMap, which
			// rejects null keys with NullPointerException.
			Map<Object, Object> mapEntity = getOrCreate(entityName);
			
			synchronized (mapEntity) {
				if(cache.get(entityName) != mapEntity) {
					continue;
				}
				// Unlike the single put, null items or null keys are stored as given.
				for (int i = 0; i < datas.size(); i++) {
					Data data = datas.get(i);
					Key key = keys.get(i);
					mapEntity.put(key, data);
				}
				return;
			}
		}
	}
	
	@Override
	public <Key, Data> void putAll(List<Data> datas, List<Key> keys) {
		putAll(ENTITY_NAME_DEFAULT, datas, keys);
	}
	
	@Override
	public <Key, Data> void putAll(String entityName, List<Data> datas, GetKey<Key, Data> getKey) {
		if(entityName == null || datas == null || getKey == null) {
			return;
		}
		
		while (true) {
			Map<Object, Object> mapEntity = getOrCreate(entityName);
			
			synchronized (mapEntity) {
				if(cache.get(entityName) != mapEntity) {
					continue;
				}
				// Each key comes from getKey, so when two items share a key the last one wins.
				for (Data data : datas) {
					Key key = getKey.getKey(data);
					mapEntity.put(key, data);
				}
				return;
			}
		}
	}
	
	@Override
	public <Key, Data> void putAll(List<Data> datas, GetKey<Key, Data> getKey) {
		putAll(ENTITY_NAME_DEFAULT, datas, getKey);
	}

	@Override
	public Object get(String entityName, Object key) {
		if(entityName == null || key == null) {
			return null;
		}
		
		// Read without locking the inner map; null is returned for an unknown name and for an
		// unknown key alike.
		Map<Object, Object> mapEntity = cache.get(entityName);
		
		if(mapEntity == null) {
			return null;
		}
		
		return mapEntity.get(key);
	}
	
	@Override
	public Object get(Object key) {
		return get(ENTITY_NAME_DEFAULT, key);
	}

	@Override
	public <Key, Data> Data get(String entityName, Key key, Class<Data> dataClazz) {
		Object entity = get(entityName, key);		
		// Class.cast lets null through and throws ClassCastException when the entity is of another
		// type.
		return dataClazz.cast(entity);
	}
	
	@Override
	public <Key, Data> Data get(Key key, Class<Data> dataClazz) {
		return get(ENTITY_NAME_DEFAULT, key, dataClazz);
	}

	@Override
	public List<Object> contains(String entityName, String keyDigest) {
		if(entityName == null || keyDigest == null) {
			// Null input or an unknown name gives null, while a known name with no match gives an
			// empty list.
			return null;
		}
		
		Map<Object, Object> mapEntity = cache.get(entityName);
		
		if(mapEntity == null) {
			return null;
		}
		
		List<Object> result = new ArrayList<Object>();
		
		synchronized (mapEntity) {
			for (Object key : mapEntity.keySet()) {
				// Only String keys are tested, by substring: with keys "12-A" and "34-B" and
				// digest "A", only the value under "12-A" is returned.
				if(key instanceof String) {
					if(((String)key).contains(keyDigest)) {
						result.add(mapEntity.get(key));
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public <Data> List<Data> contains(String entityName, String keyDigest, Class<Data> dataClazz) {
		if(entityName == null || keyDigest == null) {
			return null;
		}
		
		Map<Object, Object> mapEntity = cache.get(entityName);
		
		if(mapEntity == null) {
			return null;
		}
		
		List<Data> result = new ArrayList<Data>();
		
		synchronized (mapEntity) {
			for (Object key : mapEntity.keySet()) {
				if(key instanceof String) {
					if(((String)key).contains(keyDigest)) {
						Object entity = mapEntity.get(key);
						// The first matching value of another type throws ClassCastException, and
						// no list is returned.
						Data data = dataClazz.cast(entity);
						result.add(data);
					}
				}
			}
		}
		
		return result;
	}	
	

	@Override
	public void clear(String entityName) {
		if(entityName == null) {
			return;
		}
		
		Map<Object, Object> mapEntity = cache.get(entityName);
		
		if(mapEntity == null) {
			return;
		}
		
		// Locks the inner map, so this does not interleave with call() or putAll on the same
		// entity.
		synchronized (mapEntity) {
			mapEntity.clear();
			// The map is emptied even when already detached, but unregistered only while it is
			// still the current one, so a newer map created by a writer for the same name is kept.
			if(cache.get(entityName) == mapEntity) {
				cache.remove(entityName);
			}
		}
	}

	@Override
	public void clear() {
		// Drops every name without taking the inner locks; a writer already holding one of these
		// maps fails its identity check and retries into a fresh map.
		cache.clear();
	}

	
	@Override
	public void call(String entityName, InMemoryEntityCallable call) {
		if(entityName == null || call == null) {
			return;
		}
		
		Map<Object, Object> mapEntity = cache.get(entityName);
		
		// Unknown or empty entities return without calling the callback.
		if(mapEntity == null || mapEntity.isEmpty()) {
			return;
		}
		
		synchronized (mapEntity) {
			
			Set<Object> keys = mapEntity.keySet();
			for (Object key : keys) {
				// The callback runs while the inner map is locked and being iterated, so it must
				// not add or remove entries of this entity; a HashMap changed mid-iteration throws
				// ConcurrentModificationException.
				if(call.isKey(key)){
					Object value = mapEntity.get(key);
					if(call.isValue(value)){
						call.call(key, value);
					}
				}
			}			
		}
	}

	@Override
	public int size(String entityName) {
		if(entityName == null) {
			return 0;
		}
		
		Map<Object, Object> mapEntity = cache.get(entityName);
		
		if(mapEntity == null) {
			return 0;
		}
		
		// Unlocked read, giving 0 for a null or unknown name.
		return mapEntity.size();
	}

	@Override
	public Object remove(String entityName, Object key) {
		if(entityName == null || key == null){
			return null;
		}
		
		Map<Object, Object> mapEntity = cache.get(entityName);
		
		if(mapEntity == null || mapEntity.isEmpty()){
			return null;
		}
		
		Object result = null;
		synchronized (mapEntity) {
			result = mapEntity.remove(key);
			// Emptying an entity also unregisters its name, so size returns 0 and the next put
			// creates a fresh map; the result is null when the key was absent.
			if(result != null) {
				if(mapEntity.isEmpty() && cache.get(entityName) == mapEntity) {
					cache.remove(entityName);
				}				
			}
		}
		return result;
	}
	
}
