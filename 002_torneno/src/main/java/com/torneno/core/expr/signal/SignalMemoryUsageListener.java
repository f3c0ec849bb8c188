/*
 * Tracks how much memory signals use, for logging. As a listener it ignores creation, evaluation
 * and error events. On each send during propagation it adds the signal's sizeOf to a running total
 * keyed by the signal's eval path. logStatistics then reports the sum and the number of distinct
 * paths. Separately, the static registry methods walk weak references to signals and skip cleared
 * ones. They tally total, constant, propagating and defunct signals with their combined size, and
 * log the result as a RegistryStatistics snapshot that can be compared with an earlier one.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class SignalMemoryUsageListener implements SignalListener {

  private static final Logger MEMORY_USAGE_LOG = Logger.getLogger("com.torneno.core.expr.signal.memory_usage");

  /**
   * True only when the memory-usage logger has INFO enabled, letting callers skip collecting data
   * otherwise.
   */
  public static boolean isMemoryUsageTrackingEnabled() {
    return MEMORY_USAGE_LOG.isInfoEnabled();
  }

  /**
   * Sizes accumulate per path. Two signals of 100 and 40 bytes sent with the same path give one
   * entry of 140, and a signal sent twice is counted twice.
   */
  private Map<EvalPath, Long> memoryUsage = new HashMap<>();

  public Map<EvalPath, Long> getMemoryUsageStatistics() {
    return memoryUsage;
  }

  public Long getTotalMemoryUsageInBytes() {
    long totalSize = 0l;
    for (Long entrySize : memoryUsage.values()) {
      totalSize += entrySize;
    }
    return totalSize;
  }

  @Override
  public void onNewSignal(Signal signal) {
    // nothing to do.
  }

  @Override
  public void onEvaluation(EvalPath source, Tree update, Value<?> after) {
    // nothing to do.
  }

  @Override
  public void onError(EvalPath source, Tree update) {
    // nothing to do.
  }

  @Override
  public void onSend(Signal signal) {
    long memUsageBytes = memoryUsage.containsKey(signal.evalPath())
        ? memoryUsage.get(signal.evalPath())
        : 0L;
    memoryUsage.put(signal.evalPath(), memUsageBytes + signal.sizeOf());
  }

  public void logStatistics(Signal dependencyGraph) {
    MEMORY_USAGE_LOG.info("Dependency graph [" + dependencyGraph.id() + "] size (bytes)=" + getTotalMemoryUsageInBytes()
        + " signals propagating=" + getMemoryUsageStatistics().size());
  }

  public static void logRegistryStatistics(SignalRegistry registry) {
    // Casts to SignalRegistryImpl, so any other registry implementation throws ClassCastException
    // here; the returned statistics are discarded.
    List<WeakReference<Signal>> signalReferences = ((SignalRegistryImpl)registry).currentSignals();
    logRegistryStatistics(signalReferences);
  }

  public static RegistryStatistics logRegistryStatistics(List<WeakReference<Signal>> signalReferences) {

    long totalMemoryUsed = 0;
    long count = 0L;
    long constantCount = 0L;
    long initializedCount = 0L;
    long defunctCount = 0l;

    for (WeakReference<Signal> reference : signalReferences) {
      Signal signal = reference.get();
      if (signal == null) {
        continue;
      }
      AbstractSignal cast = signal.cast();
      totalMemoryUsed += cast.sizeOf();
      count++;
      if (cast.isConstant()) {
        constantCount++;
      }
      // A signal counts as propagating only when it is neither constant nor defunct. A signal that
      // is both constant and defunct lands in both of those tallies.
      if (!cast.isConstant() && !cast.isDefunct()) {
        initializedCount++;
      }
      if (cast.isDefunct()) {
        defunctCount++;
      }
    }

    RegistryStatistics result = new RegistryStatistics(count, constantCount, initializedCount, defunctCount,
        totalMemoryUsed);
    result.log();
    return result;
  }

  public static final class RegistryStatistics {
    private final long signalCount;
    private final long constantSignalCount;
    private final long initializedSignalCount;
    private final long defunctSignalCount;
    private final long bytesUsed;

    public RegistryStatistics(long signalCount, long constantSignalCount, long initializedSignalCount, long defunctCount, long bytesUsed) {
      this.signalCount = signalCount;
      this.constantSignalCount = constantSignalCount;
      this.initializedSignalCount = initializedSignalCount;
      this.defunctSignalCount = defunctCount;
      this.bytesUsed = bytesUsed;
    }

    public void log() {
      MEMORY_USAGE_LOG.info(this.toString());
    }

    @Override
    public String toString() {
      // The non-defunct figure is derived: for example, 10 signals with 3 defunct prints
      // non-defunct: 7.
      return "Registry signals: " + signalCount + ", total size (bytes)=" + bytesUsed + " propagating: " + initializedSignalCount + ", defunct: " + defunctSignalCount + ", non-defunct: " + (signalCount - defunctSignalCount) + ", constant: " + constantSignalCount;
    }

    public long getSignalCount() {
      return signalCount;
    }

    public long getConstantSignalCount() {
      return constantSignalCount;
    }

    public long getInitializedSignalCount() {
      return initializedSignalCount;
    }

    public long getDefunctSignalCount() {
      return defunctSignalCount;
    }

    public long getBytesUsed() {
      return bytesUsed;
    }

    /**
     * Each figure is current minus previous with a forced sign, so 12 signals after 10 logs +2 and
     * 8 after 10 logs -2. Defunct counts are not compared.
     */
    public void logDeltaFrom(RegistryStatistics previousMemoryStatistics) {
      MEMORY_USAGE_LOG.info(
          String.format(
              "Memory delta: signals: %+d, total size (bytes): %+d, signals initialized: %+d, constants: %+d",
              signalCount - previousMemoryStatistics.signalCount,
              bytesUsed - previousMemoryStatistics.bytesUsed,
              initializedSignalCount - previousMemoryStatistics.initializedSignalCount,
              constantSignalCount - previousMemoryStatistics.constantSignalCount
            )
        );
    }
  }
}
