package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.QueryBuilderTools): short
 * forms for columns.
 */
public class QueryBuilderTools {
  protected QueryBuilderTools() {
  }

  public static class Selector {
    protected Selector() {
    }

    public static Column column(String field, String alias, boolean visible) {
      return new Column(field, alias, visible);
    }
  }

  public static class Aggregator {
    protected Aggregator() {
    }

    public static AggregationColumn group(String field, String alias, boolean visible) {
      return new AggregationColumn(field, alias, visible, null);
    }

    public static AggregationColumn aggregation(String field, String alias, boolean visible, AggregationFunction function) {
      return new AggregationColumn(field, alias, visible, function);
    }
  }
}
