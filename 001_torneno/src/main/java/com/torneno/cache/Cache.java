package com.torneno.cache;

import java.util.Map;

/**
 * A map whose entries may be dropped or shared by the cache behind it.
 */
public interface Cache<K, V> extends Map<K, V> {

  /**
   * Removes each of the keys.
   *
   * @return the values that were held, one per key
   */
  Object[] remove(Object[] keys);

  /**
   * Puts a value without returning the value it replaces.
   */
  default void fastPut(K key, V value) {
    put(key, value);
  }

  /**
   * Removes the key from this node's copy of the cache only; a cache kept on one node removes it.
   */
  default Object removeLocal(Object key) {
    return remove(key);
  }

  default Object[] removeLocal(Object[] keys) {
    return remove(keys);
  }

  CacheStatistics getCacheStatistics();
}
