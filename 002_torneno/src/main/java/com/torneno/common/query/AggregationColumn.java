package com.torneno.common.query;

import java.util.Objects;

/**
 * A column of an aggregating query: either a field the rows are grouped by (no function) or a
 * field combined by an aggregation function within each group.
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

  public boolean isGrouping() {
    return function == null;
  }

  @Override
  public boolean equals(Object o) {
    return super.equals(o) && function == ((AggregationColumn) o).function;
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), function);
  }

  @Override
  public String toString() {
    return "AggregationColumn[field=" + getField() + ", alias=" + getAlias() + ", visible=" + isVisible() + ", function=" + function + "]";
  }
}
