/*
 * Keeps a thread-safe running total of non-negative counts, together with the largest single count
 * passed to increment; both accumulators start at zero and take updates from many threads without
 * locking.
 */
package com.torneno.core.expr;

import java.util.concurrent.atomic.LongAccumulator;

public class ParallelMetric {
  private final LongAccumulator accumulator;
  private final LongAccumulator max;

  public ParallelMetric() {
    this.accumulator = new LongAccumulator(Long::sum, 0L);
    this.max = new LongAccumulator(Long::max, 0L);
  }

  public void increment(long count) {
    if (count < 0) {
      throw new IllegalArgumentException("increment count must be non-negative: " + count);
    }
    this.accumulator.accumulate(count);
    this.max.accumulate(count);
  }

  public long getCurrent() {
    return this.accumulator.get();
  }

  public long getMax() {
    return this.max.get();
  }
}
