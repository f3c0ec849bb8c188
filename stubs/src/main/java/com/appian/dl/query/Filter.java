package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.Filter): a field compared
 * with a value.
 */
public class Filter implements Criteria {
  private final String field;
  private final FilterOperator operator;
  private final Object value;

  public Filter(String field, FilterOperator operator, Object value) {
    this.field = field;
    this.operator = operator;
    this.value = value;
  }

  public String getField() {
    return field;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return field + " " + operator + " " + value;
  }
}
