/*
 * A performance monitor that measures nothing. Both begin methods return one shared Unmeasured
 * instance whose end calls do nothing; elapsed always returns 0 and record discards its input.
 */
package com.torneno.core.expr.portable.performance;

public class EmptyPerformanceMonitor implements PerformanceMonitor {

  /**
   * One instance serves every caller, since Unmeasured keeps no per-measurement state.
   */
  private static final Measurement.Unmeasured UNMEASURED = new Measurement.Unmeasured();

  @Override
  public Measurement begin(String detail) {
    return UNMEASURED;
  }

  @Override
  public Measurement begin() {
    return UNMEASURED;
  }

  @Override
  public long elapsed(long start) {
    return 0L;
  }

  @Override
  public void record(String detail, long duration) {
  }

}
