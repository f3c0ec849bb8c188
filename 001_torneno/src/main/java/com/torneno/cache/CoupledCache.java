/*
 * Keeps entries in a synchronized, access-ordered LinkedHashMap, so every read or write moves an
 * entry to the most recent end and an overflowing put drops the least recent one. put merges an
 * incoming CoupledElements with one already held under the key; any other value replaces it. Four
 * atomic counters record hits, misses, updates and removes, and the statistics view reads them
 * live.
 */
package com.torneno.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A cache whose entries are reached by several {@link CoupledKey}s. {@link CoupledElements} put
 * under a key already holding some are merged with them, so values added one slot at a time under
 * the same key add up. With a maximum number of objects, the least recently used entry makes room
 * for a new one.
 */
public class CoupledCache<K, V> implements Cache<K, V> {

  private final int maxObjects;
  private final Map<K, V> entries;
  private final AtomicInteger hits = new AtomicInteger();
  private final AtomicInteger misses = new AtomicInteger();
  private final AtomicInteger updates = new AtomicInteger();
  private final AtomicInteger removes = new AtomicInteger();

  public CoupledCache() {
    this(0);
  }

  /**
   * @param maxObjects the most entries kept, or 0 for no limit
   */
  public CoupledCache(int maxObjects) {
    this.maxObjects = maxObjects;
    // The true flag orders by access rather than insertion, so the eldest entry is the least
    // recently used; the synchronized wrapper locks on itself for each call.
    this.entries = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
      private static final long serialVersionUID = 1L;

      @Override
      protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With maxObjects 2, a third distinct put makes size 3 > 2 and the eldest entry goes; 0
        // never evicts.
        return CoupledCache.this.maxObjects > 0 && size() > CoupledCache.this.maxObjects;
      }
    });
  }

  @Override
  public int size() {
    return entries.size();
  }

  @Override
  public boolean isEmpty() {
    return entries.isEmpty();
  }

  @Override
  public boolean containsKey(Object key) {
    return entries.containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return entries.containsValue(value);
  }

  @Override
  public V get(Object key) {
    V value = entries.get(key);
    (value == null ? misses : hits).incrementAndGet();
    return value;
  }

  @Override
  @SuppressWarnings("unchecked")
  public V put(K key, V value) {
    // Counted once per call, before any merge, so each entry of putAll counts too.
    updates.incrementAndGet();
    // Holding the map's own lock across get and put keeps the read, merge and write atomic against
    // other calls on the map.
    synchronized (entries) {
      V previous = entries.get(key);
      if (previous instanceof CoupledElements && value instanceof CoupledElements) {
        entries.put(key, (V) ((CoupledElements) value).merge((CoupledElements) previous));
      } else {
        entries.put(key, value);
      }
      // Returns the value held before, not the merged value now stored.
      return previous;
    }
  }

  @Override
  public V remove(Object key) {
    removes.incrementAndGet();
    // Counted even when the key is absent.
    return entries.remove(key);
  }

  @Override
  public Object[] remove(Object[] keys) {
    Object[] removed = new Object[keys.length];
    for (int i = 0; i < keys.length; i++) {
      removed[i] = remove(keys[i]);
    }
    return removed;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> map) {
    for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  @Override
  public void clear() {
    // Counters are not reset.
    entries.clear();
  }

  @Override
  public Set<K> keySet() {
    return entries.keySet();
  }

  @Override
  public Collection<V> values() {
    return entries.values();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return entries.entrySet();
  }

  @Override
  public CacheStatistics getCacheStatistics() {
    // A fresh view each call, reading the current counters rather than a snapshot.
    return new CacheStatistics() {
      @Override
      public int getCacheHits() {
        return hits.get();
      }

      @Override
      public int getCacheMisses() {
        return misses.get();
      }

      @Override
      public int getObjectCount() {
        return size();
      }

      @Override
      public int getRemoveCount() {
        return removes.get();
      }

      @Override
      public int getUpdateCount() {
        return updates.get();
      }

      @Override
      public int getMaxObjects() {
        return maxObjects;
      }
    };
  }
}
