package com.torneno.core.cache;

import com.torneno.cache.Cache;

/**
 * Gives the cache configured under a key, for code that runs wherever the evaluation environment
 * runs.
 */
public interface PortableAppianCacheFactory {
  Cache getCache(String cacheConfig);
}
