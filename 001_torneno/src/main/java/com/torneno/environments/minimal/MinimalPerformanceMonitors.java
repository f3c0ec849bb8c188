/*
 * Supplies an EmptyPerformanceMonitor for each of parsing, function and type monitoring.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.performance.EmptyPerformanceMonitor;
import com.torneno.core.expr.portable.performance.PerformanceMonitor;
import com.torneno.core.expr.portable.performance.PerformanceMonitors;

public class MinimalPerformanceMonitors implements PerformanceMonitors {

  @Override
  public PerformanceMonitor getParsePerformanceMonitor() {
    //Minimal evaluation does no performance monitoring.
    return new EmptyPerformanceMonitor();
  }

  /**
   * Each call builds a new monitor, so callers share none.
   */
  @Override
  public PerformanceMonitor getFunctionPerformanceMonitor() {
    return new EmptyPerformanceMonitor();
  }

  @Override
  public PerformanceMonitor getTypePerformanceMonitor() {
    return new EmptyPerformanceMonitor();
  }

}
