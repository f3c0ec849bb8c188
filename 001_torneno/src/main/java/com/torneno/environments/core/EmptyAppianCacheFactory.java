/*
 * Supplies a cache for any config string, which it does not read.
 */
package com.torneno.environments.core;

import com.torneno.cache.Cache;
import com.torneno.core.cache.PortableAppianCacheFactory;

public class EmptyAppianCacheFactory implements PortableAppianCacheFactory {

  /**
   * Created once per factory, so every getCache call on one factory returns this same instance.
   */
  private final Cache emptyCache = new EmptyCache();

  @Override
  public Cache getCache(String cacheConfig) {
    return emptyCache;
  }
}
