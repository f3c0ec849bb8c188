package com.appian.dl.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the maker's data layer query model (com.appian.dl.query.FilterOperator): the
 * operators of a filter, each known by its symbol.
 */
public enum FilterOperator {
  EQUALS("="),
  NOT_EQUALS("<>"),
  GREATER_THAN(">"),
  GREATER_EQUALS_THAN(">="),
  LESS_THAN("<"),
  LESS_EQUALS_THAN("<="),
  BETWEEN("between"),
  IN("in"),
  NOT_IN("not in"),
  STARTS_WITH("starts with"),
  NOT_STARTS_WITH("not starts with"),
  ENDS_WITH("ends with"),
  NOT_ENDS_WITH("not ends with"),
  INCLUDES("includes"),
  NOT_INCLUDES("not includes"),
  IS_NULL("is null"),
  NOT_NULL("not null");

  private static final Map<String, FilterOperator> BY_SYMBOL = new HashMap<String, FilterOperator>();
  static {
    for (FilterOperator operator : values()) {
      BY_SYMBOL.put(operator.symbol, operator);
    }
  }

  private final String symbol;

  private FilterOperator(String symbol) {
    this.symbol = symbol;
  }

  public String getSymbol() {
    return symbol;
  }

  /**
   * The operator with the given symbol, or null when no operator has it.
   */
  public static FilterOperator get(String symbol) {
    return BY_SYMBOL.get(symbol);
  }
}
