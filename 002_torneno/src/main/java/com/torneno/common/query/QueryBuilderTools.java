package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.SortInfo;

/**
 * Short forms for the parts of a query: columns, grouping and aggregated columns, sorts and
 * full-text searches. A column without an alias is known by its field name.
 */
public class QueryBuilderTools {
  protected QueryBuilderTools() {
  }

  public static class Selector {
    protected Selector() {
    }

    public static Column column(String field) {
      return column(field, field);
    }

    public static Column column(String field, String alias) {
      return column(field, alias, true);
    }

    public static Column column(String field, String alias, boolean visible) {
      return new Column(field, alias, visible);
    }
  }

  public static class Aggregator {
    protected Aggregator() {
    }

    public static AggregationColumn group(String field) {
      return group(field, field);
    }

    public static AggregationColumn group(String field, String alias) {
      return new AggregationColumn(field, alias, true, null);
    }

    /**
     * The grouping column again, known by its field name.
     */
    public static AggregationColumn group(AggregationColumn column) {
      return new AggregationColumn(column.getField(), column.getField(), column.isVisible(), null);
    }

    public static AggregationColumn aggregation(String field, String alias, boolean visible, AggregationFunction function) {
      return new AggregationColumn(field, alias, visible, function);
    }
  }

  public static class Order {
    protected Order() {
    }

    public static SortInfo asc(String field) {
      return new SortInfo(field, true);
    }

    public static SortInfo desc(String field) {
      return new SortInfo(field, false);
    }
  }

  public static class SearchOp {
    protected SearchOp() {
    }

    public static Search searchQuery(String searchQuery) {
      return new Search(searchQuery);
    }
  }
}
