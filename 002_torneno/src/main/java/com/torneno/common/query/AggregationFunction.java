package com.torneno.common.query;

/**
 * How an aggregation column combines the values of a group.
 */
public enum AggregationFunction {
  COUNT,
  SUM,
  AVG,
  MIN,
  MAX,
  /**
   * Groups date-times by day, hour or week; only queries against the search server support these.
   */
  INTERVAL_DAY,
  INTERVAL_HOUR,
  INTERVAL_WEEK
}
