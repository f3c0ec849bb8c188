package com.torneno.common.monitoring;

/**
 * Measures one component of the pressure on a resource.
 */
public interface ResourcePressureComponentMonitor {
  /**
   * @return a name for logging, describing what is measured
   */
  String getName();

  /**
   * Implementations may update internal state on each call.
   */
  ResourcePressure getPressure();
}
