/*
 * Configuration under the "conf.cache.update" prefix that supplies the cache update distributor,
 * defaulting to the JMS-based one.
 */
package com.torneno.core.persist;

import com.torneno.common.config.AbstractConfiguration;

public class CacheUpdateConfiguration extends AbstractConfiguration {

  private CacheUpdateDistributor cacheUpdateDistributor = new JmsCacheUpdateDistributor();

  public CacheUpdateConfiguration() {
    super("conf.cache.update");
  }

  public CacheUpdateDistributor getCacheUpdateDistributor() {
    return cacheUpdateDistributor;
  }
}
