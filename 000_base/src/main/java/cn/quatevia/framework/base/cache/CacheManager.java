package cn.quatevia.framework.base.cache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Gives the cache of a name, made on first use.
 */
public class CacheManager {
	private final ConcurrentMap<String, Cache> caches = new ConcurrentHashMap<String, Cache>();

	public Cache getCache(String name) {
		return caches.computeIfAbsent(name, Cache::new);
	}
}
