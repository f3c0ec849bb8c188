package com.torneno.cache;

/**
 * Creates the cache configured under a key.
 */
public interface CacheFactory {
  Cache createCache(String configKey);
}
