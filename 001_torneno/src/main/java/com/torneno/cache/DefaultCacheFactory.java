package com.torneno.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Creates caches kept in this JVM, each bounded by the configuration with its key; a key with no
 * configuration gives an unbounded cache.
 */
public class DefaultCacheFactory implements CacheFactory {
  private final Map<String, CacheConfig> configsByKey = new HashMap<>();

  public DefaultCacheFactory(Set<CacheConfig> cacheConfigs) {
    for (CacheConfig cacheConfig : cacheConfigs) {
      configsByKey.put(cacheConfig.getKey(), cacheConfig);
    }
  }

  @Override
  public Cache createCache(String configKey) {
    CacheConfig cacheConfig = configsByKey.get(configKey);
    return new CoupledCache<Object, Object>(cacheConfig == null ? 0 : cacheConfig.getMaxObjects());
  }
}
