package com.torneno.environments.core;

import com.torneno.cache.CoupledCache;

/**
 * A cache that keeps nothing: every put is dropped, so every lookup misses.
 */
class EmptyCache extends CoupledCache<Object, Object> {

  @Override
  public Object put(Object key, Object value) {
    return null;
  }
}
