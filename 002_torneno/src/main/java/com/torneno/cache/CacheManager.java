package com.torneno.cache;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Holds the cache factory the server's caches are made by. Until a factory is set the caches are
 * not initialized. When the server start is aborted, initialization is switched off and no
 * factory is accepted any more.
 */
public final class CacheManager {
  private static final Logger LOG = Logger.getLogger(CacheManager.class);
  private static final CacheManager INSTANCE = new CacheManager();
  private static volatile boolean shouldInitialize = true;

  private final AtomicReference<CacheFactory> cacheFactory = new AtomicReference<CacheFactory>();
  private final Map<String, Cache> cachesByName = new ConcurrentHashMap<>();

  private CacheManager() {
  }

  public static CacheManager getInstance() {
    return INSTANCE;
  }

  public static void setShouldInitialize(boolean initialize) {
    shouldInitialize = initialize;
  }

  public boolean isInitialized() {
    return cacheFactory.get() != null;
  }

  /**
   * @return the factory, handing out each named cache once and the same cache afterwards, so the
   *         caches made through it are known by name
   */
  public CacheFactory getCacheFactory() {
    CacheFactory factory = cacheFactory.get();
    return factory == null ? null : configKey -> cachesByName.computeIfAbsent(configKey, factory::createCache);
  }

  public Set<String> getCacheNames() {
    return Collections.unmodifiableSet(new TreeSet<>(cachesByName.keySet()));
  }

  /**
   * @return the cache made under the name, or null when none was
   */
  public Cache getCache(String name) {
    return cachesByName.get(name);
  }

  public void setCacheFactory(CacheFactory factory) {
    if (refuse()) {
      return;
    }
    cacheFactory.set(factory);
  }

  /**
   * Sets the factory only if the current one is the expected one; true when it was set.
   */
  public boolean compareAndSetCacheFactory(CacheFactory expected, CacheFactory factory) {
    return !refuse() && cacheFactory.compareAndSet(expected, factory);
  }

  private static boolean refuse() {
    if (!shouldInitialize) {
      LOG.warn("Cache initialization is switched off; the cache factory is not set.");
    }
    return !shouldInitialize;
  }
}
