/*
 * Receives counters, an entry-count gauge and a millisecond duration for a key interning map.
 * Every default ignores its input and returns this, so implementations override only what they
 * record and calls can be chained.
 */
package com.torneno.core.expr.monitoring;

public interface KeyInternMetricsObserver {
  
  /**
   * The number of entries in the map
   */
  default KeyInternMetricsObserver setMapEntryCount(int entries) {
    return this;
  }

  default KeyInternMetricsObserver incrementRequestCounter() {
    return this;
  }
  
  default KeyInternMetricsObserver incrementHitCounter() {
    return this;
  }

  default KeyInternMetricsObserver incrementMissCounter() {
    return this;
  }

  default KeyInternMetricsObserver incrementUpdateCounter() {
    return this;
  }
  
  default KeyInternMetricsObserver incrementCleanupCounter() {
    return this;
  }
  
  /**
   * The unit here is milliseconds, unlike the seconds used elsewhere in this package.
   */
  default KeyInternMetricsObserver observeDurationMillis(long millis) {
    return this;
  }
  
}
