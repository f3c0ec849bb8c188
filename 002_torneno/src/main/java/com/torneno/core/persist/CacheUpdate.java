package com.torneno.core.persist;

import java.io.Serializable;

/**
 * Interface for defining cache-related update operations and submitting them to a
 * {@link CacheUpdateDistributor}.
 */
public interface CacheUpdate extends Serializable {
  /**
   * Performing the necessary cache-related updates on the local node.
   */
  public void localCacheUpdate();
}
