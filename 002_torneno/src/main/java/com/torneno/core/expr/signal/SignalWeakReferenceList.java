/*
 * Tracks signals through weak references tied to one shared reference queue, so listed signals can
 * still be garbage collected. addSignal wraps and appends each signal, and
 * expungeStaleSignalReferences drains the queue to drop cleared references. When memory usage
 * tracking is on, that method also logs registry statistics and how they changed since the
 * previous snapshot. getSignalReferences hands out the backing list itself, so callers see later
 * additions and removals.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.signal.logging.SignalLogger;
import com.google.common.base.Preconditions;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

final class SignalWeakReferenceList {
  private static final SignalLogger LOG = SignalLogger.getLogger(SignalWeakReferenceList.class);
  
  /**
   * Every reference made by addSignal is registered here, so references the collector clears show
   * up in this queue for expunging.
   */
  private final ReferenceQueue<Signal> signalReferenceQueue;
  private final List<WeakReference<Signal>> signalReferences;
  
  /**
   * Stays null until the first expunge that runs with tracking enabled, then holds the most
   * recently logged statistics.
   */
  private SignalMemoryUsageListener.RegistryStatistics lastMemoryStatistics;
  
  public SignalWeakReferenceList() {
    signalReferenceQueue = new ReferenceQueue<>();
    signalReferences = new LinkedList<>();
  }
  
  public void addSignal(Signal signal) {
    signalReferences.add(new WeakReference<>(signal, signalReferenceQueue));
  }
  
  public List<WeakReference<Signal>> getSignalReferences() {
    return signalReferences;
  }

  /**
   * Remove the references to signals that have been garbage collected.
   * <p/>
   * When memory usage tracking is enabled, registry statistics are logged, together with the delta
   * from the previously logged statistics whenever stale signals were reaped.
   */
  public void expungeStaleSignalReferences() {
    int reapCount = 0;
    boolean memoryUsageTrackingEnabled = SignalMemoryUsageListener.isMemoryUsageTrackingEnabled();
    // The first tracked call logs a baseline, so a later reap has earlier statistics to report its
    // delta against.
    if (memoryUsageTrackingEnabled && lastMemoryStatistics == null) {
      lastMemoryStatistics = SignalMemoryUsageListener.logRegistryStatistics(signalReferences);
    }
    // poll does not block, so the loop ends as soon as the queue is empty.
    for (Reference<? extends Signal> reference; (reference = signalReferenceQueue.poll()) != null; ) {
      // WeakReference keeps Object identity equality, so this removes the exact queued reference;
      // on a LinkedList it is a linear scan.
      boolean removed = signalReferences.remove(reference);
      // A queued reference that is missing from the list fails with IllegalStateException.
      Preconditions.checkState(removed);
      reapCount++;
    }
    if (reapCount > 0) {
      LOG.info("Reaped %d stale signals", reapCount);
      if (memoryUsageTrackingEnabled) {
        SignalMemoryUsageListener.RegistryStatistics currentMemoryStatistics =
            SignalMemoryUsageListener.logRegistryStatistics(signalReferences);
        if (lastMemoryStatistics != null) {
          currentMemoryStatistics.logDeltaFrom(lastMemoryStatistics);
        }
        // The new snapshot becomes the baseline for the next reap's delta.
        lastMemoryStatistics = currentMemoryStatistics;
      }
    }
  }
}
