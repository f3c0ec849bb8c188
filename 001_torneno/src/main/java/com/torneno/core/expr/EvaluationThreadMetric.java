/*
 * Keeps a running sum of counts and a maximum, but unlike EvaluationMetric the maximum is taken
 * over single increments, not over the running total. Adding 3 then 5 gives current 8 and max 5,
 * and there is no decrement.
 */
package com.torneno.core.expr;

import java.util.concurrent.atomic.LongAccumulator;

public class EvaluationThreadMetric
{
  private final LongAccumulator accumulator;
  private final LongAccumulator max;

  public EvaluationThreadMetric()
  {
    accumulator = new LongAccumulator(Long::sum, 0);
    max = new LongAccumulator(Long::max, 0);
  }

  public void increment(long count)
  {
    if (count < 0)
    {
      throw new IllegalArgumentException("increment count must be non-negative: " + count);
    }

    accumulator.accumulate(count);
    max.accumulate(count);
  }

  public long getCurrent()
  {
    return accumulator.get();
  }

  public long getMax()
  {
    return max.get();
  }

}
