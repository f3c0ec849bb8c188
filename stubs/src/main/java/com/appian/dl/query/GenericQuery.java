package com.appian.dl.query;

import java.util.List;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.GenericQuery): a query
 * made with its builder.
 */
public class GenericQuery implements Query {
  private final Criteria criteria;
  private final PagingInfo page;
  private final List<Column> selection;
  private final List<AggregationColumn> aggregation;

  private GenericQuery(GenericBuilder builder) {
    this.criteria = builder.criteria;
    this.page = builder.page;
    this.selection = builder.selection;
    this.aggregation = builder.aggregation;
  }

  public static GenericBuilder builder() {
    return new GenericBuilder();
  }

  @Override
  public Criteria getCriteria() {
    return criteria;
  }

  @Override
  public PagingInfo getPage() {
    return page;
  }

  @Override
  public List<Column> getSelection() {
    return selection;
  }

  @Override
  public List<AggregationColumn> getAggregation() {
    return aggregation;
  }

  public static class GenericBuilder {
    private Criteria criteria;
    private PagingInfo page;
    private List<Column> selection;
    private List<AggregationColumn> aggregation;

    public GenericBuilder criteria(Criteria criteria) {
      this.criteria = criteria;
      return this;
    }

    public GenericBuilder page(PagingInfo page) {
      this.page = page;
      return this;
    }

    public GenericBuilder select(List<Column> selection) {
      this.selection = selection;
      return this;
    }

    public GenericBuilder aggregate(List<AggregationColumn> aggregation) {
      this.aggregation = aggregation;
      return this;
    }

    public GenericQuery build() {
      return new GenericQuery(this);
    }

    public static class FilterOpLiteral {
      public static Criteria filter(String field, FilterOperator operator, Object value) {
        return new Filter(field, operator, value);
      }
    }

    public static class LogicalOp {
      public static Criteria operation(LogicalOperator operator, List<Criteria> conditions) {
        return new LogicalExpression(operator, conditions);
      }
    }

    public static class SearchOp {
      public static Criteria searchQuery(String searchQuery) {
        return new Search(searchQuery);
      }
    }
  }
}
