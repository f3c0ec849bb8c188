package com.torneno.common.monitoring;

import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;

public class DefaultMemoryPressureMonitor extends CompositeResourcePressureMonitor {

  private static final String NAME = "Default Overall Memory Pressure";

  /**
   * Targets are read through the suppliers on every check, so toggle changes take effect without
   * building a new monitor.
   */
  public DefaultMemoryPressureMonitor(FeatureTogglesProvider featureTogglesProvider) {
    super(
        NAME,
        ResourceCategory.MEMORY,
        new GarbageCollectionTimeMonitor(() -> featureTogglesProvider.getFeatureToggles().getTargetMaxGCTime()), 
        new HeapSpaceMonitor(() -> featureTogglesProvider.getFeatureToggles().getTargetMaxHeapUsage()));

  }

}
