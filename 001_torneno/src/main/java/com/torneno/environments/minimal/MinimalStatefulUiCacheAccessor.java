/*
 * Accepts cache entries and discards them; nothing is stored, so no entry can ever be read back.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.expr.server.environment.StatefulUiCacheAccessor;

public class MinimalStatefulUiCacheAccessor implements StatefulUiCacheAccessor {
  @Override
  public void addCacheEntry(String uuid, AppianBindings appianBindings) {}
}
