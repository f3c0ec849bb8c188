/*
 * Keeps a running count, total, minimum and maximum of long values in atomic fields, so several
 * threads can record into one instance. Values below a recording threshold are ignored.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.atomic.AtomicLong;

public class Metric {
  
  private AtomicLong count;
  private AtomicLong total;
  private AtomicLong min;
  private AtomicLong max;
  
  public Metric() {
    recordingThreshold = 1;
    count = new AtomicLong();
    total = new AtomicLong();
    min = new AtomicLong(Long.MAX_VALUE);
    max = new AtomicLong();
  }
  
  /**
   * A threshold of 1 drops zero and negative values. includeZero lowers it to 0 so that zeros are
   * counted too.
   */
  public Metric(boolean includeZero) {
    if (includeZero) {
      recordingThreshold = 0;
    } else {
      recordingThreshold = 1;
    }
    count = new AtomicLong();
    total = new AtomicLong();
    min = new AtomicLong(Long.MAX_VALUE);
    max = new AtomicLong();
  }

  public Metric(int count, int total, int min, int max) {
    recordingThreshold = 1;
    this.count = new AtomicLong(count);
    this.total = new AtomicLong(total);
    this.min = new AtomicLong(min);
    this.max = new AtomicLong(max);
  }
  
  /**
   * Count and total change with single atomic calls. Min and max use compare-and-set loops that
   * retry only while the new value would still improve the bound, so a better bound written by
   * another thread is not overwritten.
   */
  public void record(long value) {
    // Do not record anything below the threshold
    if (value < recordingThreshold) {
      return;
    }
    count.incrementAndGet();
    total.addAndGet(value);
    long minValue;
    do {
      minValue = min.get();
    } while (value < minValue && !min.compareAndSet(minValue, value));
    long maxValue; 
    do {
      maxValue = max.get();
    } while (value > maxValue && !max.compareAndSet(maxValue, value));
  }
  
  public void reset() {
    count.set(0);
    total.set(0);
    min.set(Long.MAX_VALUE);
    max.set(0);;
  }

  public long getCount() {
    return count.get();
  }
  
  public long getTotal() {
    return total.get();
  }
  
  public long getMin() {
    // Report zero when nothing has been recorded.
    if (count.get() == 0) {
      return 0L; 
    } else {
      return min.get();
    }
  }
  
  public long getMax() {
    return max.get();
  }
  
  public String getMean() {
    if (count.get() == 0) {
      return "0.0";
    } else {
      return getMeanAsFormattedString();    
    }
  }

  /**
   * For a total of 7 over a count of 3, 10*7/3 is 23.33, which rounds to 23 and divides back to
   * "2.3".
   */
  private String getMeanAsFormattedString() {
    // Round the mean to the nearest tenth.
    long test = Math.round(10.0 * total.get() / count.get());
    return String.valueOf(test / 10.0);
  }
  
  // Values below this threshold are not recorded.
  private final long recordingThreshold;
  
  @Override
  public String toString() {
    return "[" + this.count + ", " + this.getMean() + ", " + this.getMin()  + ", " + this.max + "]";
  }

}
