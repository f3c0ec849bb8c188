/*
 * Measures elapsed time from construction using System.nanoTime. stop and stopGetTimeMs fix the
 * end time once, and later calls keep that first value. getTimeMs and getTimeNs return -1 until
 * the watch is stopped. cumulativeGetTimeMs, measureNanos and measureMillis always measure to the
 * current time, whether or not the watch was stopped.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.TimeUnit;

public class Stopwatch {
  private static final long DEFAULT_DURATION = -1l;
  /**
   * Long.MAX_VALUE marks a watch that has not been stopped yet.
   */
  private static final long STOPPED = Long.MAX_VALUE;

  private final long startTime;
  private long stopTime;

  public Stopwatch() {
    this.startTime = System.nanoTime();
    this.stopTime = STOPPED;
  }

  public void stop() {
    // Only the first stop is kept, so calling stop again does not extend the measured span.
    if (this.stopTime == STOPPED)
      this.stopTime = System.nanoTime();
  }

  public long getTimeMs() {
    if (this.stopTime != STOPPED)
      return TimeUnit.NANOSECONDS.toMillis((this.stopTime - this.startTime));
    else
      return DEFAULT_DURATION;
  }

  public long stopGetTimeMs() {
    if (this.stopTime == STOPPED)
      this.stopTime = System.nanoTime();
    // The conversion truncates, so for example 1,999,999 ns becomes 1 ms.
    return TimeUnit.NANOSECONDS.toMillis((this.stopTime - this.startTime));
  }
  public long cumulativeGetTimeMs() {
    return TimeUnit.NANOSECONDS.toMillis((System.nanoTime() - this.startTime));
  }

  /**
   * Nanoseconds from the start to now; the watch is not stopped.
   */
  public long measureNanos() {
    return System.nanoTime() - this.startTime;
  }

  /**
   * Milliseconds from the start to now, truncated; the watch is not stopped.
   */
  public long measureMillis() {
    return TimeUnit.NANOSECONDS.toMillis(measureNanos());
  }

  public long getTimeNs() {
    if (this.stopTime != STOPPED)
      return (this.stopTime - this.startTime);
    else
      return DEFAULT_DURATION;
  }

  @Override
  public String toString() {
    // The end time is printed only after a stop.
    return (this.stopTime != STOPPED) ? "[startTime=" + this.startTime + ", endTime=" + this.stopTime + "]" : "[startTime=" + this.startTime + "]";
  }
}
