/*
 * Implements the empty service interface by keeping the data access object passed to its
 * constructor.
 */
package com.torneno.cache.sail.db;

public class StatefulSailCacheDatabaseServiceImpl implements StatefulSailCacheDatabaseService {
  private final StatefulSailCacheDao statefulSailCacheDao;

  public StatefulSailCacheDatabaseServiceImpl(StatefulSailCacheDao statefulSailCacheDao) {
    this.statefulSailCacheDao = statefulSailCacheDao;
  }
}
