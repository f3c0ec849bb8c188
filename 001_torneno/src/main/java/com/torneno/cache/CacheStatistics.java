package com.torneno.cache;

/**
 * Counters of a {@link Cache}.
 */
public interface CacheStatistics {
  int getCacheHits();

  int getCacheMisses();

  int getObjectCount();

  int getRemoveCount();

  int getUpdateCount();

  int getMaxObjects();
}
