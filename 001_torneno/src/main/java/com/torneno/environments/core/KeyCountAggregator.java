package com.torneno.environments.core;

/**
 * Counts how often each key occurs.
 */
public interface KeyCountAggregator {
  /**
   * Adds one to the count of the key.
   *
   * @return this aggregator, so counts can be chained
   */
  KeyCountAggregator count(String key);
}
