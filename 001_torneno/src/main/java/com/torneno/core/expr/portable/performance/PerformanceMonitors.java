/*
 * Supplies separate monitors for parse, function and type timing, so each area is measured through
 * its own monitor.
 */
package com.torneno.core.expr.portable.performance;

public interface PerformanceMonitors {
  PerformanceMonitor getParsePerformanceMonitor();

  PerformanceMonitor getFunctionPerformanceMonitor();

  PerformanceMonitor getTypePerformanceMonitor();
}
