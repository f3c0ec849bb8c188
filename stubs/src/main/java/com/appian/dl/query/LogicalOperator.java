package com.appian.dl.query;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.LogicalOperator).
 */
public enum LogicalOperator {
  AND,
  OR,
  NOT
}
