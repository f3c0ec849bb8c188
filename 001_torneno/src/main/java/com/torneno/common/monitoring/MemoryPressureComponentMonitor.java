package com.torneno.common.monitoring;

/**
 * Measures one component of the pressure on memory.
 */
public interface MemoryPressureComponentMonitor extends ResourcePressureComponentMonitor {

  /**
   * @return the share of the heap limit in use, as a percentage rounded up
   */
  default int getPercentHeapUsed() {
    Runtime runtime = Runtime.getRuntime();
    long maxMemory = runtime.maxMemory();
    double usedMemory = (double) runtime.totalMemory() - runtime.freeMemory();
    double limit = Long.MAX_VALUE == maxMemory ? runtime.totalMemory() : maxMemory;
    return (int) StrictMath.ceil(100.0 * usedMemory / limit);
  }
}
