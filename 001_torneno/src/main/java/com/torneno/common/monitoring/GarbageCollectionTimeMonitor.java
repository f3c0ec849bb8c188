package com.torneno.common.monitoring;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Return the percent of time the system is spending in GC
 */
public class GarbageCollectionTimeMonitor implements MemoryPressureComponentMonitor {

  private static final String NAME = "GC Time";
  private static final double DEFAULT_TARGET_MAX_GC_TIME = 0.02;  // 2% of the wall time, as a fraction

  private final List<GarbageCollectorMXBean> gcBeanList;
  private final Supplier<Optional<Double>> targetMaxGCTimeSupplier;

  private long systemMillisAtLastCheck;
  private long totalGCTimeAtLastCheck;

  public GarbageCollectionTimeMonitor(Supplier<Optional<Double>> targetMaxGCTime) {
    this.targetMaxGCTimeSupplier = targetMaxGCTime;
    // The baseline is taken here, so the first getPressure measures from construction.
    gcBeanList = ManagementFactory.getGarbageCollectorMXBeans();
    systemMillisAtLastCheck = System.currentTimeMillis();
    totalGCTimeAtLastCheck = getTotalGCTime();
  }

  private long getTotalGCTime() {
    long totalCollectionTime = 0L;
    for(GarbageCollectorMXBean gcMXBean : gcBeanList) {
      totalCollectionTime += gcMXBean.getCollectionTime();
    }
    return totalCollectionTime;
  }

  @Override
  public String getName() { return NAME; }

  @Override
  public ResourcePressure getPressure() {
    // This function is not idempotent!
    // It updates the state we use to check if time was spent in GC since the last check
    long now = System.currentTimeMillis();
    long totalGCTime = getTotalGCTime();

    // Example: 250 ms of GC over a 1000 ms wall delta gives a fraction of 0.25 and a load of 25.
    // Two calls in the same millisecond give a zero wall delta; that call reports a zero fraction
    // and keeps the baseline.
    double wallTimeDelta = now - systemMillisAtLastCheck;
    double gcTimeDelta = totalGCTime - totalGCTimeAtLastCheck;
    double percentTimeGC = wallTimeDelta > 0 ? gcTimeDelta / wallTimeDelta : 0.0;
    int load = (int)Math.ceil(100 * percentTimeGC);

    // Each call moves the baseline forward, so the next call measures only the time since this
    // one.
    if (wallTimeDelta > 0) {
      systemMillisAtLastCheck = now;
      totalGCTimeAtLastCheck = totalGCTime;
    }
    // The target is compared with the raw fraction, not with the percentage load.
    return new ResourcePressure(load, percentTimeGC > targetMaxGCTimeSupplier.get().orElse(DEFAULT_TARGET_MAX_GC_TIME));
  }
}
