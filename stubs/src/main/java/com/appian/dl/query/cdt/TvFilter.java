package com.appian.dl.query.cdt;

import com.appian.dl.query.Filter;
import com.appian.dl.query.FilterOperator;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.cdt.TvFilter): a filter
 * whose value may be given by an expression, evaluated when the query runs.
 */
public class TvFilter extends Filter {
  private final String valueExpression;

  public TvFilter(String field, FilterOperator operator, String valueExpression, Object value) {
    super(field, operator, value);
    this.valueExpression = valueExpression;
  }

  public String getValueExpression() {
    return valueExpression;
  }
}
