/*
 * Logical expression that keeps its conditions in a plain list field.
 */
package com.torneno.common.query;

import java.util.List;

/**
 * A logical expression over any kind of conditions.
 */
public class GenericLogicalExpression<T> extends LogicalExpression<T> {
  /**
   * Has no initializer because the LogicalExpression constructor calls setConditions before this
   * class's initializers would run. An initializer would then erase the list.
   */
  private List<Criteria> conditions;

  public GenericLogicalExpression(LogicalOperator operator, List<Criteria> conditions) {
    super(operator, conditions);
  }

  public GenericLogicalExpression(LogicalOperator operator, Criteria... conditions) {
    super(operator, conditions);
  }

  @Override
  public List<Criteria> getConditions() {
    return conditions;
  }

  @Override
  protected void setConditions(List<Criteria> conditions) {
    this.conditions = conditions;
  }
}
