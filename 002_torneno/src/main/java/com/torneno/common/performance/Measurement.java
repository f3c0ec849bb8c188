package com.torneno.common.performance;

/**
 * A class representing a single timing measurement within a Performance class.
 */
public class Measurement {

  private long start;
  private String detail;
  private Performance performance;

  /**
   * Leaves performance null, so every end and endElapsed method must be overridden by Unmeasured,
   * which is the only caller of this constructor.
   */
  private Measurement() {
    // Intentionally private; only used by Unmeasured
  }

  /**
   * Construct a measurement
   *
   * @param perf The Performance registry that constructed this object
   * @param detail The key for this measurement detail
   * @param start The reading of the Performance timing source when this instance was created
   */
  Measurement(Performance perf, String detail, long start) {
    this.performance = perf;
    this.detail = detail;
    this.start = start;
  }

  /**
   * Called when the work has completed ends this measurement timer
   */
  public void end() {
    performance.record(detail, performance.elapsed(start));
  }
  
  /**
   * Returns the same value that was recorded, so callers see exactly what went into the totals.
   */
  public long endElapsed() {
    long elapsed = performance.elapsed(start);
    performance.record(detail, elapsed);
    return elapsed;
  }

  /**
   * Called when the work has completed ends this measurement timer to extend the key with the passed in detail
   */
  public void end(String additionalDetails) {
    // The key is extended with a dot, so "foo" plus "bar" records under "foo.bar", an entry
    // separate from plain "foo".
    performance.record(detail + "." + additionalDetails, performance.elapsed(start));
  }
  
  /**
   * Called when the work has completed ends this measurement timer to extend the key with the passed in detail
   */
  public long endElapsed(String additionalDetails) {
    long elapsed = performance.elapsed(start);
    performance.record(detail + "." + additionalDetails, elapsed);
    return elapsed;
  }

  /**
   * Returned by Performance while disabled. Nothing is recorded and both endElapsed forms return
   * -1.
   */
  public static class Unmeasured extends Measurement {
    private static final long UNMEASURED_TIME = -1L;

    public Unmeasured() {
      super();
    }

    @Override
    public void end() {/* Performance is currently disabled, do nothing */}
    
    @Override
    public long endElapsed() {
      return UNMEASURED_TIME;
    }

    @Override
    public void end(String additionalDetail) {/* Performance is currently disabled, do nothing */}
    
    @Override
    public long endElapsed(String additionalDetails) {
      return UNMEASURED_TIME;
    }
  }

  @Override
  public String toString() {
    return "[start="+start+", detail="+detail+", performance="+performance+"]";
  }
}
