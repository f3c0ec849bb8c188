/*
 * Reports how full the JVM heap is, as a whole percentage and as a flag for whether usage exceeds
 * a target proportion. Both methods share one measurement that reads free, total and max memory on
 * each call.
 */
package com.torneno.common.monitoring;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * Measures the usage of the heap space for the current JVM.
 *
 */
public class HeapSpaceMonitor implements MemoryPressureComponentMonitor {
  private static final String NAME = "Heap Space Usage";
  private static final double DEFAULT_TARGET_MAX_HEAP_USAGE = 0.75;  // for capacity check, default value

  private final Supplier<Optional<Double>> targetMaxHeapUsageSupplier;
  private final Runtime runtime;

  public HeapSpaceMonitor(Supplier<Optional<Double>> targetMaxHeapUsageSupplier) {
    this.targetMaxHeapUsageSupplier = targetMaxHeapUsageSupplier;
    this.runtime = Runtime.getRuntime();
  }

  public HeapSpaceMonitor() {
    this(Optional::empty);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public ResourcePressure getPressure() {
    final double proportionUsed = getProportionHeapUsed();
    final int load = toPercent(proportionUsed);
    // The target comes from the supplier on every call and falls back to 0.75 when empty; usage
    // exactly at the target is not flagged.
    return new ResourcePressure(load, proportionUsed > targetMaxHeapUsageSupplier.get().orElse(DEFAULT_TARGET_MAX_HEAP_USAGE));
  }

  @Override
  public int getPercentHeapUsed() {
    return toPercent(getProportionHeapUsed());
  }

  private double getProportionHeapUsed() {
    final long freeMemory = runtime.freeMemory();
    final long totalMemory = runtime.totalMemory();
    final long maxMemory = runtime.maxMemory();

    final double usedMemory = (double)totalMemory - freeMemory;
    // Example: total 512 MB, free 128 MB and max 1024 MB give 384 / 1024 = 0.375, which toPercent
    // rounds up to 38.
    final double effectiveTotalMemory = Long.MAX_VALUE == maxMemory
        ? totalMemory // Runtime.maxMemory() reports no limit, so just use totalMemory
        : maxMemory;

    return usedMemory / effectiveTotalMemory;
  }

  private static int toPercent(double proportion) {
    return (int) StrictMath.ceil(100.0 * proportion);
  }

}
