/*
 * Stops metrics capture when heap use runs high. Once enable has been called, each onCreateMetric
 * call advances a counter, and every heapCheckFrequency calls it asks the heap monitor for the
 * percentage used. If that exceeds maxHeapThreshold, a short-circuit flag is set and stays set
 * until resetAndDisable clears both flags and the counter. isShortCircuited is true only while
 * enabled and latched.
 */
package com.torneno.core.monitoring;

import com.torneno.common.monitoring.HeapSpaceMonitor;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsCircuitBreaker {

  private static final Logger LOG = LoggerFactory.getLogger(MetricsCircuitBreaker.class);

  public final AtomicInteger metricsCounter = new AtomicInteger();

  private final AtomicBoolean shortCircuit = new AtomicBoolean();

  private final AtomicBoolean circuitBreakerOn = new AtomicBoolean();

  private final long maxHeapThreshold;

  private HeapSpaceMonitor heapSpaceMonitor;

  private long heapCheckFrequency;

  public MetricsCircuitBreaker(long maxHeapThreshold, long heapCheckFrequency, HeapSpaceMonitor heapSpaceMonitor) {
    this.maxHeapThreshold = maxHeapThreshold;
    this.heapSpaceMonitor = heapSpaceMonitor;
    this.heapCheckFrequency = heapCheckFrequency;
  }

  /**
   * The counter steps modulo the frequency, so with a frequency of 3 it runs 1, 2, 0 and memory is
   * checked on every third call. While disabled, the counter does not move.
   */
  public void onCreateMetric() {
    // no-op if the circuit breaker is not on
    if (circuitBreakerOn.get() && metricsCounter.updateAndGet(c -> ++c % (int) heapCheckFrequency) == 0) {
      checkMemory();
    }
  }

  private void checkMemory() {
    // The comparison is strictly greater: usage exactly at the threshold does not trip the
    // breaker.
    if (heapSpaceMonitor.getPercentHeapUsed() > maxHeapThreshold) {
      LOG.debug("Heap usage is high, stopping metrics capturing for sail evaluation.");
      // Nothing here clears the flag, even if heap use later drops. Only resetAndDisable does.
      shortCircuit.set(true);
    }
  }

  public boolean isShortCircuited() {
    // must check both the circuit breaker is on and that the shortcircuit is true
    return circuitBreakerOn.get() && shortCircuit.get();
  }

  public boolean isCircuitBreakerOn() {
    return circuitBreakerOn.get();
  }

  public void enable() {
    circuitBreakerOn.set(true);
  }

  public void setHeapSpaceMonitor(HeapSpaceMonitor heapSpaceMonitor) {
    this.heapSpaceMonitor = heapSpaceMonitor;
  }

  public void setHeapCheckFrequency(long heapCheckFrequency) {
    this.heapCheckFrequency = heapCheckFrequency;
  }

  public void resetAndDisable() {
    circuitBreakerOn.set(false);
    shortCircuit.set(false);
    // Zeroing the counter means that after the next enable, the first memory check again comes
    // after heapCheckFrequency calls.
    metricsCounter.set(0);
  }
  
  @Override
  public String toString() {
    return "MetricsCircuitBreaker [circuitBreakerOn=" + circuitBreakerOn.get() 
        + ", shortCircuit=" + shortCircuit.get() 
        + ", metricsCounter=" + metricsCounter.get()
        + "]";
  }
}
