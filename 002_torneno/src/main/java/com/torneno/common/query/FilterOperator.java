/*
 * Maps each filter operator to the symbol that names it in expressions and to the category that
 * decides how it is validated. A static block runs after all constants exist and fills a symbol
 * lookup map and an immutable symbol list in declaration order, so get and getSymbols agree.
 */
package com.torneno.common.query;

import com.google.common.collect.ImmutableList;

import java.util.HashMap;
import java.util.Map;

/**
 * The operators of a query filter, each known to expressions by its symbol (for example "=" or
 * "not in").
 */
public enum FilterOperator {
  EQUALS("=", FilterOperatorCategory.EQUATION),
  NOT_EQUALS("<>", FilterOperatorCategory.EQUATION),
  GREATER_THAN(">", FilterOperatorCategory.INEQUALITY),
  GREATER_EQUALS_THAN(">=", FilterOperatorCategory.INEQUALITY),
  LESS_THAN("<", FilterOperatorCategory.INEQUALITY),
  LESS_EQUALS_THAN("<=", FilterOperatorCategory.INEQUALITY),
  BETWEEN("between", FilterOperatorCategory.RANGE),
  IN("in", FilterOperatorCategory.CONTAINMENT),
  NOT_IN("not in", FilterOperatorCategory.CONTAINMENT),
  STARTS_WITH("starts with", FilterOperatorCategory.WILDCARD),
  NOT_STARTS_WITH("not starts with", FilterOperatorCategory.WILDCARD),
  ENDS_WITH("ends with", FilterOperatorCategory.WILDCARD),
  NOT_ENDS_WITH("not ends with", FilterOperatorCategory.WILDCARD),
  INCLUDES("includes", FilterOperatorCategory.WILDCARD),
  NOT_INCLUDES("not includes", FilterOperatorCategory.WILDCARD),
  IS_NULL("is null", FilterOperatorCategory.NULLNESS),
  NOT_NULL("not null", FilterOperatorCategory.NULLNESS);

  /**
   * Keyed by the exact symbol text, so lookup is sensitive to case and spaces: "in" finds IN,
   * while "IN" or "in " find nothing.
   */
  private static final Map<String, FilterOperator> BY_SYMBOL = new HashMap<String, FilterOperator>();
  private static final ImmutableList<String> SYMBOLS;
  static {
    ImmutableList.Builder<String> symbols = ImmutableList.builder();
    for (FilterOperator operator : values()) {
      // The symbols are all distinct, so no put replaces another. A repeated symbol would make get
      // return the later constant while getSymbols listed both.
      BY_SYMBOL.put(operator.symbol, operator);
      symbols.add(operator.symbol);
    }
    SYMBOLS = symbols.build();
  }

  private final String symbol;
  private final FilterOperatorCategory category;

  private FilterOperator(String symbol, FilterOperatorCategory category) {
    this.symbol = symbol;
    this.category = category;
  }

  public String getSymbol() {
    return symbol;
  }

  public FilterOperatorCategory getCategory() {
    return category;
  }

  /**
   * The operator with the given symbol, or null when no operator has it.
   */
  public static FilterOperator get(String symbol) {
    // A null symbol also yields null, since the map holds no null key.
    return BY_SYMBOL.get(symbol);
  }

  /**
   * Every operator's symbol, in declaration order.
   */
  public static ImmutableList<String> getSymbols() {
    return SYMBOLS;
  }
}
