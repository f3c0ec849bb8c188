package com.torneno.environments.minimal;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.evaluationstatus.ESMemorySnapshot;

//Plugins are not supported in minimal evaluation.
public class MinimalPluginsRegister implements PluginsRegister {

  /**
   * Registers nothing and returns no handle.
   */
  @Override
  public AutoCloseable register(String userUuid, String pluginFunctionSymbol, Stopwatch sw, ESMemorySnapshot preExecution) {
    // Returns null rather than a no-op handle. try-with-resources skips closing a null resource;
    // other callers must check for null.
    return null;
  }
}
