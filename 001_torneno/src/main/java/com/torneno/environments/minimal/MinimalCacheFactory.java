/*
 * Both createCache methods return the one no-op Cache held by this factory, so nothing put there
 * is ever stored. newCache instead returns a fresh ConcurrentHashMap that does hold entries, and
 * neither size argument bounds it.
 */
package com.torneno.environments.minimal;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheEntry;
import com.torneno.cache.CacheFactory;
import com.torneno.cache.CacheListener;
import com.torneno.cache.CacheStatistics;
import com.torneno.cache.CoupledCache;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MinimalCacheFactory implements CacheFactory {

  /**
   * Every put is discarded and every get returns null, so callers must cope with a miss on every
   * lookup. Being a coupled cache, it also serves as the cache of datatypes.
   */
  private static class NonCache extends CoupledCache<Object, Object> {

    /**
     * Every counter reports zero, which matches a cache that never holds or finds anything.
     */
    private static class NonCacheStatistics implements CacheStatistics {
      public int getCacheHits() {
        return 0;
      }
      public int getCacheMisses() {
        return 0;
      }
      public int getObjectCount() {
        return 0;
      }
      public int getRemoveCount() {
        return 0;
      }
      public int getUpdateCount() {
        return 0;
      }
      public int getMaxObjects() {
        return 0;
      }
    }

    /**
     * One statistics instance, shared by every NonCache.
     */
    private static final NonCacheStatistics NON_CACHE_STATISTICS = new NonCacheStatistics();

    public void setName(String name) { }

    public void setMetered(boolean isMetered) { }

    /**
     * Always a miss, whatever was put before.
     */
    @Override
    public Object get(Object key) {
      return null;
    }

    public CacheEntry getCacheEntry(Object key) {
      return null;
    }

    @Override
    public boolean containsKey(Object key) {
      return false;
    }

    @Override
    public boolean containsValue(Object value) {
      return false;
    }

    @Override
    public Object put(Object key, Object value) {
      return null;
    }

    @Override
    public void putAll(Map entries) { }

    @Override
    public Object remove(Object key) {
      return null;
    }

    @Override
    public Object[] remove(Object[] keys) {
      // Returns an empty array, not one slot per requested key.
      return new Object[0];
    }

    public Object removeLocal(Object key) {
      return null;
    }

    public Object[] removeLocal(Object[] keys) {
      return new Object[0];
    }

    @Override
    public void clear() { }

    @Override
    public Set<Object> keySet() {
      return Collections.emptySet();
    }

    @Override
    public Collection<Object> values() {
      return Collections.emptyList();
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
      return Collections.emptySet();
    }

    public void clearLocal() { }

    @Override
    public int size() {
      return 0;
    }

    @Override
    public boolean isEmpty() {
      return true;
    }

    public void addListener(CacheListener listener) { }

    public void removeListener(CacheListener listener) { }

    public CacheStatistics getCacheStatistics() {
      return NON_CACHE_STATISTICS;
    }
  }

  /**
   * Created once per factory and handed to every caller of either createCache method.
   */
  private final Cache NON_CACHE = new NonCache();

  public Cache createCache() {
    return NON_CACHE;
  }

  @Override
  public Cache createCache(String configKey) {
    return NON_CACHE;
  }

  public Map newCache(int maxEntries) {
    // Defaults the expected thread count to 1.
    return newCache(maxEntries, 1);
  }

  public Map newCache(int maxEntries, int expectedThreadCount) {
    // maxEntries and expectedThreadCount are both ignored, so the map is unbounded, and as a
    // ConcurrentHashMap it rejects null keys and values.
    return new ConcurrentHashMap<Object,Object>();
  }
}
