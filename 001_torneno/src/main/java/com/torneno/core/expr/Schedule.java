package com.torneno.core.expr;

import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.portable.environment.ExecutorProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides whether subtrees are evaluated serially or in parallel, and schedules their evaluation accordingly.
 */
public final class Schedule {

  public static final boolean LIST_SUPPORTS_PARALLEL = true;

  public static final boolean WITH_SUPPORTS_PARALLEL = true;

  public static final boolean LOAD_SUPPORTS_PARALLEL = true;

  public static final boolean LOCALVARIABLES_SUPPORTS_PARALLEL = true;

  public static final int DEFAULT_PARALLEL_THRESHOLD = 2;

  public static final int DEFAULT_LET_PARALLEL_THRESHOLD = 2;

  private Schedule() {
  }

  /**
   * Checks if there will be any function calls that may result in IO in (sub)expressions. For use by EvalInstructions. If it
   * returns a SplitPointConfig, it will only be IO or SERIAL
   *
   * @param splitPointEvalPath the EvalPath where this is being called
   * @param context
   * @param subtrees must have at least 1 item.
   * @param childEvalPaths must have the same length as subtrees
   * @param splitPointConfigMemoizer memoizer for splitPointConfig
   *
   * @return a Serial or IO config
   */
  public static SplitPointConfig isParallelScheduled(
      EvalPath splitPointEvalPath,
      AppianScriptContext context,
      Schedulable[] subtrees,
      EvalPath[] childEvalPaths,
      SplitPointConfigMemoizer splitPointConfigMemoizer
      ) {
    return isParallelScheduled(splitPointEvalPath, context, subtrees, childEvalPaths, DEFAULT_PARALLEL_THRESHOLD, splitPointConfigMemoizer);
  }

  private static final class SplitPointConfigAccumulator {
    public boolean[] results;
    public int count = 0;
  }

  /**
   * Checks if there will be any function calls that may result in IO in (sub)expressions. For use by EvalInstructions. If it
   * returns a SplitPointConfig, it will only be IO or SERIAL
   *
   * @param splitPointEvalPath the EvalPath where this is being called
   * @param context
   * @param subtrees must have at least 1 item
   * @param childEvalPaths must have the same length as subtrees
   * @param minimumCount
   *        the <i>minimum</i> number of trees that and function call that can trigger IO in the subtrees group that is required
   *        for <code>subtrees</code> to qualify for {@link com.torneno.core.expr.SplitPointConfig.ExecutionMode#IO}; must be
   *        non-negative
   * @param splitPointConfigMemoizer memoizer for splitPointConfig
   *
   */
  public static SplitPointConfig isParallelScheduled(
      EvalPath splitPointEvalPath,
      AppianScriptContext context,
      Schedulable[] subtrees,
      EvalPath[] childEvalPaths,
      int minimumCount,
      SplitPointConfigMemoizer splitPointConfigMemoizer
      ) {
    // Parallel evaluation is off without a context or when disabled; the property is unboxed from
    // Boolean, so it must be set.
    if ((context == null) || !((Boolean) context.getParallelEvalProperty(ParallelKeys.PARALLEL_ENABLED))) {
      return SplitPointConfig.SERIAL;
    }
    // A null or empty subtree array, or fewer subtrees than minimumCount, always gives SERIAL.
    if ((subtrees != null) && (subtrees.length != 0)) {
      if (subtrees.length < minimumCount) {
        return SplitPointConfig.SERIAL;
      }
    } else {
      return SplitPointConfig.SERIAL;
    }
    // A split point whose path requires serial evaluation overrides every other setting.
    if (splitPointEvalPath != null && splitPointEvalPath.requiresSerial()) {
      return SplitPointConfig.SERIAL;
    }
    ExecutorProvider executorProvider = context.getExpressionEnvironment().getExecutorProvider();
    boolean threadPoolSupported = executorProvider.isParallelSupported();
    if (!threadPoolSupported) {
      return SplitPointConfig.SERIAL;
    }

    SplitPointConfig splitPointConfig;
    // A cached config is reused only when the dynamic threshold is off and memoization is enabled;
    // otherwise it is recomputed on every call.
    if (splitPointConfigMemoizer != null
            && !((Boolean) context.getParallelEvalProperty(ParallelKeys.PARALLEL_DYNAMIC_THRESHOLD_ENABLED))
            && ((Boolean) context.getParallelEvalProperty(ParallelKeys.SPLIT_POINT_CONFIG_MEMOIZATION_ENABLED))) {
      splitPointConfig = splitPointConfigMemoizer.memoizeSplitPointConfig(() -> getSplitPointConfig(
          subtrees, 
          minimumCount, 
          context, 
          childEvalPaths));
    } else {
      splitPointConfig = getSplitPointConfig(subtrees, minimumCount, context, childEvalPaths);
    }
    return splitPointConfig;
  }

  /**
   * Marks each subtree whose resource bound category is parallelizable; a null category counts as
   * not parallelizable. Needs childEvalPaths at least as long as subtrees.
   */
  private static SplitPointConfig getSplitPointConfig(Schedulable[] subtrees, int minimumCount, AppianScriptContext context,
      EvalPath[] childEvalPaths) {

    // count the number of parallelizable items
    final int length = subtrees.length;
    SplitPointConfigAccumulator parallelAccumulator = new SplitPointConfigAccumulator();
    parallelAccumulator.results = new boolean[length];

    for (int i = 0; i < length; i++) {
      Schedulable tree = subtrees[i];
      ResourceBoundCategory resourceBoundCategoryCheck = tree.getResourceBoundCategory(context, childEvalPaths[i]);
      if (resourceBoundCategoryCheck != null && resourceBoundCategoryCheck.isParallelizable()) {
          parallelAccumulator.results[i] = true;
          parallelAccumulator.count++;
      }
    }
    // The count > 0 check means minimumCount 0 still needs one parallelizable subtree. Example:
    // flags [t,t,f] with minimumCount 2 give IO with those flags.
    final boolean ioCountMet = (parallelAccumulator.count > 0 && parallelAccumulator.count >= minimumCount);
    if (ioCountMet) {
      return SplitPointConfig.IO(parallelAccumulator.results);
    }
    return SplitPointConfig.SERIAL;
  }

  /**
   * Schedules and evaluates the list of scheduable callables as per the {@link SplitPointConfig} and returns the result
   *
   * @param treeDoingScheduling
   * @param context
   * @param evalPaths
   * @param trees
   * @param scheduleConfig
   * @param scheduledFactory instance of {@link AbstractScheduledFactory}
   * @param metricsTrackingStates an optional {@link MetricsTrackingState[]} parallel to {@code trees}, such that the
   *        {@link MetricsTrackingState} of each element of {@code trees} can be configured or not. if {@code null}, then
   *        all {@link Schedulable}s in {@code trees} will be {@link MetricsTrackingState#ON}
   * @return the collected results of evaluating all the scheduled elements
   */
  public static ScheduledResults scheduleAndEval(
      CapableOfCreatingCallSiteInfo treeDoingScheduling,
      AppianScriptContext context,
      EvalPath[] evalPaths,
      Schedulable[] trees,
      SplitPointConfig scheduleConfig,
      AbstractScheduledFactory scheduledFactory,
      MetricsTrackingState[] metricsTrackingStates
      ) throws ScriptException {
    // A config whose length differs from trees is logged and then run serially rather than indexed
    // out of step.
    final int count = trees.length;

    final ScheduledResults.Builder result = new ScheduledResults.Builder(context, count);
    if (scheduleConfig.isSerial()) {
      return evalInSerial(context, evalPaths, trees, scheduledFactory, count, result, metricsTrackingStates);
    } else if (count != scheduleConfig.length()) {
      logSplitPointMismatchIllegalState(context, evalPaths[0], treeDoingScheduling, scheduleConfig, count);
      return evalInSerial(context, evalPaths, trees, scheduledFactory, count, result, metricsTrackingStates);
    }

    final TreeData treeData = new TreeData(evalPaths, trees, metricsTrackingStates);

    ExecutorProvider executorProvider = context.getExpressionEnvironment().getExecutorProvider();

    final List<ListOfScheduledCallable> distributionList = initializeWorkDistributionList(
        treeDoingScheduling, context, treeData, scheduleConfig, scheduledFactory, count, result, evalPaths[0]);

    final int distributionListSize = distributionList.size();
    // The list is empty only when at most one thread is allowed, so everything runs in the
    // foreground.
    if (distributionListSize == 0) {
      return evalInSerial(context, evalPaths, trees, scheduledFactory, count, result, metricsTrackingStates);
    }

    // the first group runs on the calling thread; the remaining groups are submitted to the executor
    result.setSerialResults(treeData, scheduledFactory, count, distributionList, distributionListSize);
    context.getAppianTopParent().recordParallelThreads(distributionListSize,
        treeDoingScheduling.createCallSiteInfo(context, evalPaths[0]));
    // Starts at 1 because group 0 runs on the calling thread. Groups are submitted only in IO
    // mode.
    for (int i = 1; i < distributionListSize; i++) {
      final ListOfScheduledCallable callable = distributionList.get(i);
      if (scheduleConfig.getExecutionMode() == SplitPointConfig.ExecutionMode.IO) {
        callable.submitIO(executorProvider, context.getAppianTopParent());
      }
    }

    // The calling thread runs its own group only after the others are submitted, so they overlap.
    final ListOfScheduledCallable scheduled = distributionList.get(0);
    scheduled.call();
    return result.build();
  }

private static void logSplitPointMismatchIllegalState(
    AppianScriptContext context, EvalPath evalPath, CapableOfCreatingCallSiteInfo treeDoingScheduling, SplitPointConfig scheduleConfig, int count) {
    CallSiteInfo callSiteInfo = treeDoingScheduling.createCallSiteInfo(context, evalPath);
    context.getExpressionEnvironment().getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
        IllegalStateMetric.SPLITPOINT_CONFIG_MISMATCH,
        callSiteInfo,
        "scheduleAndEval trees argument length does not match scheduleConfig: " + count,
        scheduleConfig.toString());
}

  /**
   * Holds the parallel arrays of one scheduling call; index i refers to the same subtree in each
   * array.
   */
  static final class TreeData {
    private final EvalPath[] evalPaths;
    private final Schedulable[] trees;
    private final MetricsTrackingState[] metricsTrackingStates;

    private TreeData(EvalPath[] evalPaths, Schedulable[] trees, MetricsTrackingState[] metricsTrackingStates) {
      this.evalPaths = evalPaths;
      this.trees = trees;
      this.metricsTrackingStates = metricsTrackingStates;
    }

    public EvalPath[] getEvalPaths() {
      return evalPaths;
    }

    public Schedulable[] getTrees() {
      return trees;
    }

    public MetricsTrackingState[] getMetricsTrackingStates() {
      return metricsTrackingStates;
    }
  }

  /**
   * Opens one group per parallelizable subtree, in order, and stops at the allowed thread count.
   * Other subtrees stay unset for setSerialResults. Example: flags [t,t,t,f,f] and 2 allowed
   * threads give groups for trees 0 and 1. Trees 2, 3 and 4 then go to groups 0, 1 and 0.
   */
  private static List<ListOfScheduledCallable> initializeWorkDistributionList(
      CapableOfCreatingCallSiteInfo treeDoingScheduling,
      AppianScriptContext context,
      TreeData treeData,
      SplitPointConfig scheduleConfig,
      AbstractScheduledFactory scheduledFactory,
      int count,
      ScheduledResults.Builder result,
      EvalPath evalPath) {

    final List<ListOfScheduledCallable> parallelList = new ArrayList<>(count);
    final int possibleThreads = context.getMaxAllowedParallelThreadCount(treeDoingScheduling.createCallSiteInfo(context, evalPath));
    if (possibleThreads <= 1) {
      return parallelList;
    }

    int parallelThreads = 0;
    for (int i = 0; i < count; i++) {
      final Schedulable tree = treeData.getTrees()[i];
      final boolean isParallel = scheduleConfig.isParallel(i);
      if (isParallel) {
        final ListOfScheduledCallable listOfScheduledCallable = new ListOfScheduledCallable(treeDoingScheduling); 
        parallelList.add(listOfScheduledCallable);
        MetricsTrackingState[] metricsTrackingStates = treeData.getMetricsTrackingStates();
        final AbstractScheduled s = scheduledFactory.getScheduled(
            listOfScheduledCallable, 
            treeData.getEvalPaths()[i],
            context,
            tree, 
            i, 
            metricsTrackingStates == null ? MetricsTrackingState.ON : metricsTrackingStates[i]);
        result.setScheduledAt(i, s);
        listOfScheduledCallable.add(s); 
        if (++parallelThreads >= possibleThreads) {
          break;
        }
      }
    }
    // This count is later added to, and removed from, the context's active parallel thread count.
    result.setParallelCount(parallelList.size());
    return parallelList;
  }

  // If nothing is parallelizable, whether a batch of 1 or all of them, just do all in serial and dont submit anything
  private static ScheduledResults evalInSerial(
      AppianScriptContext context,
      EvalPath[] evalPaths,
      Schedulable[] trees,
      AbstractScheduledFactory scheduledFactory,
      int count,
      ScheduledResults.Builder result,
      MetricsTrackingState[] metricsTrackingStates) {
    // Each subtree is created as foreground work and evaluated at once, in index order.
    for (int i = 0; i < count; i++) {
      final AbstractScheduled s = scheduledFactory.getForegroundScheduled(
          evalPaths[i],
          context,
          trees[i], 
          i, 
          metricsTrackingStates == null ? MetricsTrackingState.ON : metricsTrackingStates[i]);

      result.setScheduledAt(i, s);
      s.eval();
    }
    return result.build();
  }
}
