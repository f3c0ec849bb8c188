package com.appian.dl.query;

import java.util.List;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.LogicalExpression):
 * conditions combined by a logical operator.
 */
public class LogicalExpression implements Criteria {
  private final LogicalOperator operator;
  private final List<Criteria> conditions;

  public LogicalExpression(LogicalOperator operator, List<Criteria> conditions) {
    this.operator = operator;
    this.conditions = conditions;
  }

  public LogicalOperator getOperator() {
    return operator;
  }

  public List<Criteria> getConditions() {
    return conditions;
  }

  @Override
  public String toString() {
    return operator + conditions.toString();
  }
}
