package com.torneno.suiteapi.process.analytics2;

import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalOperator;
import com.torneno.suiteapi.type.TypedValue;

/**
 * A filter of a report: either a condition comparing the values of one column, by its local id,
 * with a value, or conditions joined by a logical operator. The filters of a report all hold.
 */
public class Filter {
  private int columnLocalId;
  private FilterOperator operator;
  private TypedValue value;
  private LogicalOperator logicalOperator;
  private Filter[] conditions;

  /**
   * A condition on the column with the local id.
   */
  public Filter(int columnLocalId, FilterOperator operator, TypedValue value) {
    this.columnLocalId = columnLocalId;
    this.operator = operator;
    this.value = value;
  }

  /**
   * The conditions joined by the logical operator.
   */
  public Filter(LogicalOperator logicalOperator, Filter[] conditions) {
    this.logicalOperator = logicalOperator;
    this.conditions = conditions;
  }

  public int getColumnLocalId() {
    return columnLocalId;
  }

  public FilterOperator getOperator() {
    return operator;
  }

  public TypedValue getValue() {
    return value;
  }

  /**
   * The operator joining the conditions, or null when this filter is a condition on a column.
   */
  public LogicalOperator getLogicalOperator() {
    return logicalOperator;
  }

  public Filter[] getConditions() {
    return conditions;
  }
}
