/*
 * A timing span opened by a PerformanceMonitor. It keeps the monitor, a detail label and the start
 * value. Each end method asks the monitor for the time elapsed since start and records it under
 * the label. The nested Unmeasured subclass ignores all ends and reports -1.
 */
package com.torneno.core.expr.portable.performance;

public class Measurement {
  private long start;
  private String detail;
  private PerformanceMonitor performance;

  /**
   * Unmeasured relies on this constructor, which leaves performance null, so that subclass must
   * override every end method that would dereference it.
   */
  @SuppressWarnings("unused")
  private Measurement() {

  }

  public Measurement(PerformanceMonitor performance, String detail, long start) {
    this.performance = performance;
    this.detail = detail;
    this.start = start;
  }

  public void end() {
    performance.record(detail, performance.elapsed(start));
  }

  public long endElapsed() {
    long elapsed = performance.elapsed(start);
    performance.record(detail, elapsed);
    return elapsed;
  }

  public void end(String detail) {
    // The suffix is joined with a dot; for example, detail "parse" ended with "fn" records under
    // "parse.fn".
    performance.record(this.detail + '.' + detail, performance.elapsed(start));
  }

  public long endElapsed(String detail) {
    long elapsed = performance.elapsed(start);
    performance.record(this.detail + '.' + detail, elapsed);
    return elapsed;
  }

  public static class Unmeasured extends Measurement {
    /**
     * -1 keeps "nothing measured" apart from a real elapsed time of zero.
     */
    private static final long UNMEASURED_TIME = -1L;

    @Override
    public void end() {
    }

    @Override
    public long endElapsed() {
      return UNMEASURED_TIME;
    }

    @Override
    public void end(String detail) {
    }

    @Override
    public long endElapsed(String detail) {
      return UNMEASURED_TIME;
    }
  }

  @Override
  public String toString() {
    return "[start=" + start + ", detail=" + detail + ", performance=" + performance + "]";
  }
}
