/*
 * A plugin register that does nothing: register ignores all four arguments.
 */
package com.torneno.environments.core;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.evaluationstatus.ESMemorySnapshot;
import com.torneno.environments.minimal.PluginsRegister;

public class DefaultPluginsRegister implements PluginsRegister
{
  @Override
  public AutoCloseable register(
      String agentUuid,
      String appianFunctionName,
      Stopwatch evaluationStopwatch,
      ESMemorySnapshot memorySnapshot)
  {
    // Returns null instead of a closeable handle.
    return null;
  }
}
