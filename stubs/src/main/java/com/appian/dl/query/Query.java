package com.appian.dl.query;

import java.util.List;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.Query): the condition, the
 * page, and either the selected or the aggregated columns (null when not given).
 */
public interface Query {
  Criteria getCriteria();

  PagingInfo getPage();

  List<Column> getSelection();

  List<AggregationColumn> getAggregation();
}
