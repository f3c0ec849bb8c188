package com.torneno.core.persist;

/**
 * Interface for providing some means of disseminating {@link CacheUpdate}s to all subscribed
 * {@link CacheUpdate} consumers.
 */
public interface CacheUpdateDistributor {

  /**
   * Disseminate the underlying {@link CacheUpdate} to any subscribed consumers.
   *
   * @param cacheUpdate ({@link CacheUpdate}) Implementation of the {@link CacheUpdate} interface.
   */
  public void distributeUpdate(CacheUpdate cacheUpdate);
}
