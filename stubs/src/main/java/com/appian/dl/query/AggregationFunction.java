package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.AggregationFunction).
 */
public enum AggregationFunction {
  COUNT,
  SUM,
  AVG,
  MIN,
  MAX,
  INTERVAL_DAY,
  INTERVAL_HOUR,
  INTERVAL_WEEK
}
