/*
 * Keeps four EvaluationMetric counters for an evaluation: persisted-binding memory weight,
 * temporary memory weight, total memory weight and active plugin calls. Each persisted or
 * temporary change updates its own counter and the total together, so the total is their sum. Each
 * change then calls an abstract hook so a subclass can react. Zero deltas return before anything
 * is updated, so the memory-weight hooks never see zero. Static helpers convert raw weights to and
 * from AMU.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.CallSiteInfo;

import java.util.Optional;

/**
 * The abstract class captures the memory weight metrics tracked by the expression evaluator.
 */
public abstract class EvaluationMetrics
{
  /**
   * A shift width of 10, so one AMU spans 1024 raw weight units.
   */
  private static final int NORMALIZATION_INT = 10;
  private final EvaluationMetric persistedBindingsMemoryWeight;
  private final EvaluationMetric tempoaryMemoryWeight;
  private final EvaluationMetric activePluginCallCount;
  private final EvaluationMetric totalMemoryWeight;

  public EvaluationMetrics() 
  {
    persistedBindingsMemoryWeight = new EvaluationMetric();
    tempoaryMemoryWeight = new EvaluationMetric();
    activePluginCallCount = new EvaluationMetric();
    totalMemoryWeight = new EvaluationMetric();
  }

  /**
   * Seeds the persisted and total counters through the same increment path as a normal change, but
   * reports through its own hook with no call site.
   */
  final void initializePersistedBindingsMemoryWeight(long sum) 
  {
    if (sum == 0)
    {
      return;
    }

    persistedBindingsMemoryWeight.increment(sum);
    totalMemoryWeight.increment(sum);
    onInitializePersistedBindingsMemoryWeight(sum);
  }

  protected abstract void onInitializePersistedBindingsMemoryWeight(long sum);

  final void incrementPersistedBindingsMemoryWeight(long increment, CallSiteInfo callSiteInfo) 
  {
    if (increment == 0)
    {
      return;
    }

    // The persisted counter is updated before the total, so a negative delta throws from
    // EvaluationMetric before either counter changes.
    persistedBindingsMemoryWeight.increment(increment);
    totalMemoryWeight.increment(increment);
    onIncrementPersistedBindingsMemoryWeight(increment, callSiteInfo);
  }

  protected abstract void onIncrementPersistedBindingsMemoryWeight(long increment, CallSiteInfo callSiteInfo);

  final void decrementPersistedBindingsMemoryWeight(long decrement) 
  {
    if (decrement == 0)
    {
      return;
    }

    persistedBindingsMemoryWeight.decrement(decrement);
    totalMemoryWeight.decrement(decrement);
    onDecrementPersistedBindingsMemoryWeight(decrement);
  }

  protected abstract void onDecrementPersistedBindingsMemoryWeight(long decrement);

  public final long getCurrentPersistedBindingsMemoryWeight() 
  {
    return persistedBindingsMemoryWeight.getCurrent();
  }

  /*
   * For logging only!
   */
  final long getCurrentPersistedBindingsMemoryWeightForLogging() 
  {
    return rawMemoryWeightToAMU(getCurrentPersistedBindingsMemoryWeight());
  }

  public long getMaxPersistedBindingsMemoryWeight() 
  {
    return persistedBindingsMemoryWeight.getMax();
  }

  public final void incrementTemporaryMemoryWeight(long increment, CallSiteInfo callSiteInfo) 
  {
    if (increment == 0)
    {
      return;
    }

    tempoaryMemoryWeight.increment(increment);
    totalMemoryWeight.increment(increment);
    onIncrementTemporaryMemoryWeight(increment, callSiteInfo);
  }

  protected abstract void onIncrementTemporaryMemoryWeight(long increment, CallSiteInfo callSiteInfo);

  public final void decrementTemporaryMemoryWeight(long decrement) 
  {
    if (decrement == 0)
    {
      return;
    }

    tempoaryMemoryWeight.decrement(decrement);
    totalMemoryWeight.decrement(decrement);
    onDecrementTemporaryMemoryWeight(decrement);
  }

  protected abstract void onDecrementTemporaryMemoryWeight(long decrement);

  public final long getCurrentTemporaryMemoryWeight() 
  {
    return tempoaryMemoryWeight.getCurrent();
  }

  /*
   * For logging only!
   */
  final long getCurrentTemporaryMemoryWeightForLogging() 
  {
    return rawMemoryWeightToAMU(getCurrentTemporaryMemoryWeight());
  }

  public final long getMaxTemporaryMemoryWeight() 
  {
    return tempoaryMemoryWeight.getMax();
  }

  final void incrementActivePluginCallCount() 
  {
    // Plugin calls move by exactly one, with no zero check, so every increment needs a matching
    // decrement for the current count to return to zero.
    activePluginCallCount.increment(1);
    onIncrementActivePluginCallCount();
  }

  protected abstract void onIncrementActivePluginCallCount();

  final void decrementActivePluginCallCount() 
  {
    activePluginCallCount.decrement(1);
    onDecrementActivePluginCallCount();
  }

  protected abstract void onDecrementActivePluginCallCount();

  public final long getCurrentActivePluginCallCount() 
  {
    return activePluginCallCount.getCurrent();
  }

  public final long getMaxActivePluginCallCount() 
  {
    return activePluginCallCount.getMax();
  }

  final long getCurrentTotalMemoryWeight() 
  {
    return totalMemoryWeight.getCurrent();
  }

  /*
   * For logging only!
   */
  public final long getCurrentTotalMemoryWeightForLogging() 
  {
    return rawMemoryWeightToAMU(getCurrentTotalMemoryWeight());
  }

  public final long getMaxTotalMemoryWeight() 
  {
    return totalMemoryWeight.getMax();
  }

  /*
   * We use this formula to convert the raw memory weight to AMU.
   */
  public static long rawMemoryWeightToAMU(long memoryWeight) 
  {
    // Rounds positive weights up to whole 1024-unit blocks: 1 and 1024 give 1, and 1025 gives 2.
    // An input of 0 gives 0, because -1 >> 10 is -1.
    return ((memoryWeight - 1) >> NORMALIZATION_INT) + 1;
  }

  /*
   * We use this formula to convert the AMU to the raw memory weight
   */
  public static long amuToRawMemoryWeight(long memoryWeightThreshold) 
  {
    // Inverse of the rounding above, returning the smallest raw weight that maps to the given AMU:
    // 1 gives 1 and 2 gives 1025. Zero and negative values pass through unchanged.
    return memoryWeightThreshold <= 0 ? memoryWeightThreshold : ((memoryWeightThreshold - 1) << NORMALIZATION_INT) + 1;
  }

  /**
   * Empty by default; subclasses can override it to supply an id.
   */
  public Optional<Long> getContextId() 
  {
    return Optional.empty();
  }

}
