/*
 * Implements the stateful UI cache accessor by dropping every entry: addCacheEntry keeps neither
 * the expression nor its bindings.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.expr.server.environment.StatefulUiCacheAccessor;

public class BaseStatefulUiCacheAccessor implements StatefulUiCacheAccessor {
  @Override
  public void addCacheEntry(String userExpression, AppianBindings rules) {
  }
}
