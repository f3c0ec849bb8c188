package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.AggregationColumn): a
 * grouping column when it has no function, else an aggregated one.
 */
public class AggregationColumn extends Column {
  private final AggregationFunction function;

  public AggregationColumn(String field, String alias, boolean visible, AggregationFunction function) {
    super(field, alias, visible);
    this.function = function;
  }

  public AggregationFunction getFunction() {
    return function;
  }
}
