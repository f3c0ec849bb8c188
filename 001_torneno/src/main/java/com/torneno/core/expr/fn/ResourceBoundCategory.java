package com.torneno.core.expr.fn;

import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * The kind of resource an evaluable is bound by. The category decides whether a call may be
 * scheduled in parallel and whether it may run in constant mode. With dynamic thresholds on, a
 * call site whose evaluation was measured as slow or fast is remembered per eval path and that
 * memoized category is used in place of the static one.
 */
public enum ResourceBoundCategory {
  /** Marks a tree whose category is being worked out, so cyclic references stop early. */
  CALCULATING(0, false, false),
  UNKNOWN(1, false, false),
  /** Measured as fast at a call site: not worth a thread of its own. */
  FAST(2, false, false),
  NON_IO_BOUND(3, false, false),
  REACTION(4, false, false),
  /** Measured as slow at a call site: worth a thread of its own. */
  SLOW(5, true, false),
  IO(6, true, false),
  NO_PARALLELIZE_NO_CONSTANT(7, false, true);

  /**
   * When two categories are combined, the higher rank wins, so a tree holding an IO call is IO
   * bound and a tree holding a call that must not be parallelized is never parallelized.
   */
  private final int rank;
  private final boolean parallelizable;
  private final boolean ineligibleForConstant;

  ResourceBoundCategory(int rank, boolean parallelizable, boolean ineligibleForConstant) {
    this.rank = rank;
    this.parallelizable = parallelizable;
    this.ineligibleForConstant = ineligibleForConstant;
  }

  public boolean isParallelizable() {
    return parallelizable;
  }

  public boolean isIneligibleForConstant() {
    return ineligibleForConstant;
  }

  /**
   * Combines this category with another, for a tree whose parts have both. A null other leaves
   * this category.
   */
  public ResourceBoundCategory combine(ResourceBoundCategory other) {
    if (other == null || other.rank <= rank) {
      return this;
    }
    return other;
  }

  /**
   * Returns the category memoized for the eval path when dynamic thresholds are on and one was
   * recorded; otherwise the given default.
   */
  public static ResourceBoundCategory getResourceBoundCategoryOrMemoized(AppianScriptContext context,
      EvalPath evalPath, ResourceBoundCategory defaultCategory) {
    if (!isDynamicThresholdEnabled(context) || evalPath == null) {
      return defaultCategory;
    }
    Optional<ResourceBoundCategory> memoized = context.getExistingDynamicResourceBoundCategory(evalPath.hashCode());
    return memoized.orElse(defaultCategory);
  }

  /**
   * Records a call site as SLOW when its evaluation took at least the slow threshold, or as FAST
   * when it took at most the fast threshold (both in milliseconds). A call whose static category
   * must not be parallelized is never recorded as SLOW.
   *
   * @param totalTimeNanos how long the evaluation took, in nanoseconds
   */
  public static void determineIfResourceBoundCategoryShouldChange(AppianScriptContext context, long totalTimeNanos,
      EvalPath evalPath, ResourceBoundCategory category) {
    if (!isDynamicThresholdEnabled(context) || evalPath == null) {
      return;
    }
    long totalTimeMillis = TimeUnit.NANOSECONDS.toMillis(totalTimeNanos);
    long slowThreshold = ((Number) context.getParallelEvalProperty(ParallelKeys.PARALLEL_SLOW_THRESHOLD_KEY)).longValue();
    long fastThreshold = ((Number) context.getParallelEvalProperty(ParallelKeys.PARALLEL_FAST_THRESHOLD_KEY)).longValue();
    if (totalTimeMillis >= slowThreshold) {
      if (category != NO_PARALLELIZE_NO_CONSTANT) {
        context.updateDynamicResourceBoundCategory(SLOW, evalPath.hashCode());
      }
    } else if (totalTimeMillis <= fastThreshold && category != NO_PARALLELIZE_NO_CONSTANT) {
      context.updateDynamicResourceBoundCategory(FAST, evalPath.hashCode());
    }
  }

  private static boolean isDynamicThresholdEnabled(AppianScriptContext context) {
    if (context == null) {
      return false;
    }
    Object enabled = context.getParallelEvalProperty(ParallelKeys.PARALLEL_DYNAMIC_THRESHOLD_ENABLED);
    return Boolean.TRUE.equals(enabled);
  }
}
