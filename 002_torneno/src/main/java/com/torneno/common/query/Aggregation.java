package com.torneno.common.query;

import java.util.List;

/**
 * A projection that groups the rows by its grouping columns and returns one row per group, with
 * the other columns aggregated.
 */
public class Aggregation extends Projection<AggregationColumn> {
  public Aggregation(List<? extends AggregationColumn> columns) {
    super(columns);
  }
}
