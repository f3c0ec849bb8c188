/*
 * Computes the core thread count for the internal pooled work manager from three configurable
 * integers, the machine's processor count and the analytics connection count.
 */
package com.torneno.common.mapreduce.lib.map;

import com.torneno.naming.Multiple;
import com.google.common.annotations.VisibleForTesting;

/**
 * Configuration for the InternalMultithreadMapper.
 */
public class InternalMultithreadedMapperConfiguration extends AbstractMultithreadedMapperConfiguration {

  /**
   * A per-engine default of zero means the connection count adds nothing unless
   * internal.THREADS_PER_ENGINE is set.
   */
  private static final int DEFAULT_THREADS_PER_ENGINE = 0;
  private static final int DEFAULT_THREADS_PER_CORE = 1;
  private static final int DEFAULT_THREADS_BASE = 1;

    public int getThreadsPerEngine() {
        return getInt("internal.THREADS_PER_ENGINE", DEFAULT_THREADS_PER_ENGINE);
    }

    public int getThreadsPerCore() {
        return getInt("internal.THREADS_PER_CORE", DEFAULT_THREADS_PER_CORE);
    }

    public int getThreadsBase() {
        return getInt("internal.THREADS_BASE", DEFAULT_THREADS_BASE);
    }

    @Override
    public int getCorePoolSize() {
        int availableProcessors = Runtime.getRuntime().availableProcessors();
        int numberOfAnalytics = Multiple.ANALYTICS.getNumberOfConnections();

        return getCorePoolSize(availableProcessors, numberOfAnalytics);
    }

    /**
     * Takes the hardware and connection counts as arguments so the formula can be exercised
     * independently of the running machine.
     */
    @VisibleForTesting
    int getCorePoolSize(int availableProcessors, int numberOfAnalytics) {
        return getCorePoolSize(availableProcessors, numberOfAnalytics,
                getThreadsPerCore(), getThreadsPerEngine(), getThreadsBase());
    }

    @VisibleForTesting
    int getCorePoolSize(int availableProcessors, int numberOfAnalytics, int threadsPerCore, int threadsPerEngine, int threadsBase) {
        // Example with defaults, 8 processors and 3 connections: 1 + 0*3 + 1*8 = 9 threads;
        // negative settings could push the sum to zero or below, so the max keeps at least one
        // thread.
        int coreSize = threadsBase + (threadsPerEngine * numberOfAnalytics) + (threadsPerCore * availableProcessors);
        return Math.max(1, coreSize);
    }
}
