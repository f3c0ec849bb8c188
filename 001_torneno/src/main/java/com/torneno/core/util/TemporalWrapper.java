package com.torneno.core.util;

/**
 * The clock the engine reads, so that timing code can be driven by another clock; by default the
 * system clock.
 */
public interface TemporalWrapper {

  default long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  default long nanoTime() {
    return System.nanoTime();
  }
}
