package com.torneno.common.monitoring;

import com.torneno.core.expr.portable.environment.SettingsProvider;

public class DefaultMemoryPressureMonitor extends CompositeResourcePressureMonitor {

  private static final String NAME = "Default Overall Memory Pressure";

  /**
   * Targets are read through the suppliers on every check, so configuration changes take effect without
   * building a new monitor.
   */
  public DefaultMemoryPressureMonitor(SettingsProvider settingsProvider) {
    super(
        NAME,
        ResourceCategory.MEMORY,
        new GarbageCollectionTimeMonitor(() -> settingsProvider.getSailConfiguration().getTargetMaxGCTime()), 
        new HeapSpaceMonitor(() -> settingsProvider.getSailConfiguration().getTargetMaxHeapUsage()));

  }

}
