/*
 * Keeps named key-value entries in a ConcurrentHashMap, so concurrent put and get need no locking.
 * Null keys and null values are refused with NullPointerException, and getNativeCache hands out
 * the live map rather than a copy.
 */
package cn.quatevia.framework.base.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named map.
 */
public class Cache {
	private final String name;
	private final Map<Object, Object> nativeCache = new ConcurrentHashMap<Object, Object>();

	public Cache(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public <T> T get(Object key, Class<T> type) {
		// type.cast gives null for an absent key and throws ClassCastException when the stored
		// value is not of the requested type.
		return type.cast(nativeCache.get(key));
	}

	public void put(Object key, Object value) {
		nativeCache.put(key, value);
	}

	public int size() {
		return nativeCache.size();
	}

	public Map<Object, Object> getNativeCache() {
		return nativeCache;
	}
}
