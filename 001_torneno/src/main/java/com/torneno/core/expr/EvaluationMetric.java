/*
 * Tracks a running total and the highest total seen, using accumulators that several threads can
 * update at once. Increments raise the total and then fold it into the maximum, while decrements
 * only lower the total, so +5, +3, -6 leaves current 2 and max 8.
 */
package com.torneno.core.expr;

import java.util.concurrent.atomic.LongAccumulator;

/**
 * An evaluation metric which will track the current value of an individual metric and the overall maximum
 */
public class EvaluationMetric
{
  private final LongAccumulator accumulator;
  private final LongAccumulator max;

  public EvaluationMetric() {
    accumulator = new LongAccumulator(Long::sum, 0);
    max = new LongAccumulator(Long::max, 0);
  }

  public long increment(long increment) 
  {
    if (increment < 0)
    {
      throw new IllegalArgumentException("increment delta must be non-negative: " + increment);
    }

    accumulator.accumulate(increment);
    // Reading the total is a separate step from accumulating, so under concurrency the recorded
    // max can include other threads' increments.
    long weight = accumulator.get();
    max.accumulate(weight);
    return weight;
  }

  public void decrement(long decrement) 
  {
    if (decrement < 0)
    {
      throw new IllegalArgumentException("decrement delta must be non-negative: " + decrement);
    }

    accumulator.accumulate(-1 * decrement);
  }

  public long getCurrent () 
  {
    return accumulator.get();
  }

  public long getMax () 
  {
    return max.get();
  }

}
