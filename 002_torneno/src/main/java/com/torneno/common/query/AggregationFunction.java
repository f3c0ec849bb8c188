package com.torneno.common.query;

/**
 * How an aggregation column combines the values of a group.
 */
public enum AggregationFunction {
  COUNT,
  SUM,
  AVG,
  MIN,
  MAX
}
