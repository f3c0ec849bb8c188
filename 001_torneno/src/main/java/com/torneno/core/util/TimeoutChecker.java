package com.torneno.core.util;

public interface TimeoutChecker {
  /**
   * Returns true if the underlying object has timed out.
   */
  boolean checkTimeout();

  /**
   * This always returns false. It is shared by callers that need no time limit.
   */
  TimeoutChecker NEVER_TIMEOUT = new TimeoutChecker() {
    @Override
    public boolean checkTimeout() {
      return false;
    }
  };

  final class Default implements TimeoutChecker {
    private final TemporalWrapper temporalWrapper;
    private final long deadline;

    /**
     *
     * @param temporalWrapper source of the current time
     * @param timeoutNanos the duration, relative to the creation of this object, to allow before timing out
     */
    public Default(TemporalWrapper temporalWrapper, long timeoutNanos) {
      this.temporalWrapper = temporalWrapper;
      // The deadline is fixed at construction. Later checks only compare against it.
      deadline = temporalWrapper.nanoTime() + timeoutNanos;
    }

    @Override
    public boolean checkTimeout() {
      // Comparing the difference with zero stays correct when nanoTime values wrap around, where a
      // plain nanoTime() > deadline would not. Reaching exactly the deadline does not count as a
      // timeout.
      return temporalWrapper.nanoTime() - deadline > 0;
    }
  }
}
