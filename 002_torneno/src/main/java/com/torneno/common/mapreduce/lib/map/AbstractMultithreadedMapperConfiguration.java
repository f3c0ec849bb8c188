package com.torneno.common.mapreduce.lib.map;

import com.torneno.common.config.AbstractConfiguration;

/**
 * The thread pool settings of a multithreaded work manager, from the
 * "resources.appian.analytics.mapper" settings.
 */
public abstract class AbstractMultithreadedMapperConfiguration extends AbstractConfiguration {
  private static final int DEFAULT_MAX_POOL_SIZE = 320;
  private static final long MAX_KEEP_ALIVE = 60000;

  protected AbstractMultithreadedMapperConfiguration() {
    super("resources.appian.analytics.mapper");
  }

  /**
   * The number of threads the pool keeps.
   */
  public abstract int getCorePoolSize();

  public int getMaxPoolSize() {
    return getInt("internal.MAX_POOL_SIZE", DEFAULT_MAX_POOL_SIZE);
  }

  /**
   * How long, in milliseconds, a thread beyond the core pool may stay idle.
   */
  public long getMaxKeepAlive() {
    return getLong("internal.MAX_KEEP_ALIVE", MAX_KEEP_ALIVE);
  }
}
