/*
 * Holds no state, and its constructor ignores its argument.
 */
package com.torneno.core.expr.rule;

public class RulesCache {
  public RulesCache(Object bigCache) {
  }
}
