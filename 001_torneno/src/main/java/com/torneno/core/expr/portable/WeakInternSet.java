package com.torneno.core.expr.portable;

import com.torneno.core.expr.monitoring.KeyInternMetricsObserver;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Interned values, held weakly: equal probes get the same value for as long as something else
 * holds it. An entry whose value was collected is dropped on the next request.
 *
 * @param <V> the interned values
 * @param <C> the configuration an interned value is checked against on each request
 */
public final class WeakInternSet<V extends Internable<V, C>, C> {

  private final String name;
  private final KeyInternMetricsObserver metricsObserver;
  /**
   * Keyed by the probe that first made the value; probes are compared with their own equals and
   * hashCode, which may differ from the value's.
   */
  private final Map<Object, ValueReference<V>> entries = new HashMap<>();
  private final ReferenceQueue<V> collected = new ReferenceQueue<>();

  public WeakInternSet(String name, KeyInternMetricsObserver metricsObserver) {
    this.name = name;
    this.metricsObserver = metricsObserver;
  }

  /**
   * @return the value interned for an equal probe, checked against the configuration, or else a
   *         new value made from the probe, which later equal probes will get
   */
  public synchronized V intern(Internable<V, C> probe, C config) {
    long start = System.currentTimeMillis();
    metricsObserver.incrementRequestCounter();
    removeCollected();
    ValueReference<V> reference = entries.get(probe);
    V existing = reference == null ? null : reference.get();
    V result;
    if (existing != null) {
      metricsObserver.incrementHitCounter();
      result = existing.internValue(config);
      if (result != existing) {
        entries.put(probe, new ValueReference<>(result, probe, collected));
        metricsObserver.incrementUpdateCounter();
      }
    } else {
      metricsObserver.incrementMissCounter();
      result = probe.internValue(config);
      entries.put(probe, new ValueReference<>(result, probe, collected));
    }
    metricsObserver.setMapEntryCount(entries.size());
    metricsObserver.observeDurationMillis(System.currentTimeMillis() - start);
    return result;
  }

  public synchronized int size() {
    removeCollected();
    return entries.size();
  }

  private void removeCollected() {
    Object reference;
    while ((reference = collected.poll()) != null) {
      Object key = ((ValueReference<?>) reference).key;
      // A newer value may have replaced the collected one under the same key.
      if (entries.get(key) == reference) {
        entries.remove(key);
        metricsObserver.incrementCleanupCounter();
      }
    }
  }

  @Override
  public String toString() {
    return "WeakInternSet[" + name + "]";
  }

  private static final class ValueReference<V> extends WeakReference<V> {
    private final Object key;

    ValueReference(V value, Object key, ReferenceQueue<V> queue) {
      super(value, queue);
      this.key = key;
    }
  }
}
