/*
 * Declares one registration call for a named phase, taking a stopwatch and memory snapshot and
 * returning an AutoCloseable.
 */
package com.torneno.environments.minimal;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.evaluationstatus.ESMemorySnapshot;

public interface PluginsRegister {

  AutoCloseable register(String phase, String appianVersion, Stopwatch durationStopwatch, ESMemorySnapshot memory);
}
