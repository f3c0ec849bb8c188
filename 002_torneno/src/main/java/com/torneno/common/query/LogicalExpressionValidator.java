package com.torneno.common.query;

/**
 * Says which logical operators a query accepts.
 */
public interface LogicalExpressionValidator {
  LogicalOperator[] getValidLogicalOperators();
}
