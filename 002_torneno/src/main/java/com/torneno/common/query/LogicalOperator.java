package com.torneno.common.query;

/**
 * How a {@link LogicalExpression} combines its conditions.
 */
public enum LogicalOperator {
  AND,
  OR,
  NOT
}
