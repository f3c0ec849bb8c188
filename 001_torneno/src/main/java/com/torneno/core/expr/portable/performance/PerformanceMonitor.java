/*
 * A timing contract: begin opens a Measurement, elapsed turns a start value into a duration, and
 * record stores a duration under a label.
 */
package com.torneno.core.expr.portable.performance;

public interface PerformanceMonitor {
  Measurement begin(String detail);

  Measurement begin();

  long elapsed(long start);

  void record(String detail, long duration);

}
