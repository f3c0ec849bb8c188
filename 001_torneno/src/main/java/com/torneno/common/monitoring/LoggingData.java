package com.torneno.common.monitoring;

/**
 * One logged occurrence of something measured, with the time it took in milliseconds where that
 * is known.
 */
public abstract class LoggingData {
  private long totalTime;

  protected LoggingData() {
    this(-1L);
  }

  protected LoggingData(long totalTime) {
    this.totalTime = totalTime;
  }

  /**
   * @return the time taken in milliseconds, or -1 when not measured
   */
  public long getTotalTime() {
    return totalTime;
  }

  /**
   * For times worked out after the record was made, such as a sum of its phases.
   */
  protected void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }
}
