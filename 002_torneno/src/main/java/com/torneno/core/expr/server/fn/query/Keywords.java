package com.torneno.core.expr.server.fn.query;

/**
 * Query keywords; getKeywords returns their names in declaration order.
 */
enum Keywords {
  report, contextGroups, contextProcessIds, contextProcessModels, contextUsers, query;

  /**
   * A new array is built on each call, and each name sits at its constant's ordinal.
   */
  static String[] getKeywords() {
    String[] keywords = new String[values().length];
    int index = 0;
    for (Keywords keyword : values()) {
      keywords[index] = keyword.name();
      index++;
    }

    return keywords;
  }
}
