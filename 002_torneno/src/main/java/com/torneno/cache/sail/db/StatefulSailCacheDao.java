/*
 * Declares a data access interface that has no methods.
 */
package com.torneno.cache.sail.db;

public interface StatefulSailCacheDao {
}
