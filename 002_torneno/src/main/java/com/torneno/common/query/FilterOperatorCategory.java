package com.torneno.common.query;

/**
 * Groups the filter operators that are validated the same way.
 */
public enum FilterOperatorCategory {
  NULLNESS,
  EQUATION,
  INEQUALITY,
  CONTAINMENT,
  RANGE,
  WILDCARD
}
