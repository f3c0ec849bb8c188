package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A query: which columns to return (a {@link Selection}, an {@link Aggregation}, or all columns
 * when there is no projection), which rows (the criteria, or all rows when there is none), and
 * which page of them. Subclasses hold the criteria in their own form.
 */
public abstract class Query<T> {
  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "Query");

  private Projection<? extends Column> projection;
  private PagingInfo pagingInfo;

  protected Query() {
  }

  protected Query(Projection<? extends Column> projection, Criteria criteria, PagingInfo pagingInfo) {
    this.projection = projection;
    this.pagingInfo = pagingInfo;
    setCriteria(criteria);
  }

  public Projection<? extends Column> getProjection() {
    return projection;
  }

  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  /**
   * True when the query selects columns without grouping them.
   */
  public boolean isProjection() {
    return projection != null && !isGrouping();
  }

  /**
   * True when the query groups its rows, that is when its projection is an aggregation.
   */
  public boolean isGrouping() {
    return projection instanceof Aggregation;
  }

  public abstract Criteria getCriteria();

  protected abstract void setCriteria(Criteria criteria);

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[projection=" + projection + ", criteria=" + getCriteria() + ", pagingInfo=" + pagingInfo + "]";
  }

  /**
   * Builds a query step by step. Selected columns make a selection; grouping or aggregated columns
   * make an aggregation instead. Without a page the query returns all rows from the first.
   */
  public abstract static class Builder<T> {
    private final List<Column> selection = new ArrayList<Column>();
    private final List<AggregationColumn> aggregation = new ArrayList<AggregationColumn>();
    private final List<SortInfo> sorts = new ArrayList<SortInfo>();
    private Criteria criteria;
    private int startIndex = 0;
    private int batchSize = -1;

    protected Builder() {
    }

    /**
     * A builder that starts from the projection, criteria and page of the query.
     */
    @SuppressWarnings("unchecked")
    protected Builder(Query<T> query) {
      Projection<? extends Column> projection = query.getProjection();
      if (projection instanceof Aggregation) {
        aggregation.addAll(((Aggregation) projection).getColumns());
      } else if (projection != null) {
        selection.addAll(projection.getColumns());
      }
      criteria = query.getCriteria();
      if (query.getPagingInfo() != null) {
        page(query.getPagingInfo());
      }
    }

    public Builder<T> select(Column... columns) {
      return select(Arrays.asList(columns));
    }

    public Builder<T> select(List<? extends Column> columns) {
      selection.addAll(columns);
      return this;
    }

    /**
     * Adds grouping columns.
     */
    public Builder<T> groupBy(AggregationColumn... columns) {
      aggregation.addAll(Arrays.asList(columns));
      return this;
    }

    /**
     * Adds aggregated columns.
     */
    public Builder<T> aggregate(AggregationColumn... columns) {
      aggregation.addAll(Arrays.asList(columns));
      return this;
    }

    /**
     * Adds sorts after those already given.
     */
    public Builder<T> sortBy(SortInfo... sortInfos) {
      sorts.addAll(Arrays.asList(sortInfos));
      return this;
    }

    public Builder<T> page(int startIndex, int batchSize) {
      this.startIndex = startIndex;
      this.batchSize = batchSize;
      return this;
    }

    /**
     * Takes the start, size and sorts of the paging info, replacing the sorts given before.
     */
    public Builder<T> page(PagingInfo pagingInfo) {
      page(pagingInfo.getStartIndex(), pagingInfo.getBatchSize());
      sorts.clear();
      sorts.addAll(pagingInfo.getSort());
      return this;
    }

    /**
     * Sets the criteria: none, the one given, or all of those given (AND).
     */
    public Builder<T> criteria(Criteria... conditions) {
      if (conditions == null || conditions.length == 0) {
        criteria = null;
      } else if (conditions.length == 1) {
        criteria = conditions[0];
      } else {
        criteria = newLogicalOperation(LogicalOperator.AND, Arrays.asList(conditions));
      }
      return this;
    }

    public Query<T> build() {
      Projection<? extends Column> projection = null;
      if (!aggregation.isEmpty()) {
        projection = new Aggregation(aggregation);
      } else if (!selection.isEmpty()) {
        projection = new Selection(selection);
      }
      return newQuery(projection, criteria, new PagingInfo(startIndex, batchSize, sorts));
    }

    protected abstract Query<T> newQuery(Projection<? extends Column> projection, Criteria criteria, PagingInfo pagingInfo);

    protected abstract LogicalExpression<?> newLogicalOperation(LogicalOperator operator, List<Criteria> conditions);
  }
}
