package com.torneno.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts occurrences of each constant of an enum. Safe to use from several threads at once.
 */
public class EnumeratedCounter<E extends Enum<E>> {

  private final ConcurrentHashMap<E, AtomicLong> counts = new ConcurrentHashMap<E, AtomicLong>();

  public void increment(E value) {
    counts.computeIfAbsent(value, k -> new AtomicLong()).incrementAndGet();
  }

  /**
   * @return how often the value was counted since the last reset, 0 when never
   */
  public long getCount(E value) {
    AtomicLong count = counts.get(value);
    return count == null ? 0L : count.get();
  }

  /**
   * @return the sum of the counts of all values
   */
  public long getTotalCount() {
    long total = 0L;
    for (AtomicLong count : counts.values()) {
      total += count.get();
    }
    return total;
  }

  public void reset() {
    counts.clear();
  }
}
