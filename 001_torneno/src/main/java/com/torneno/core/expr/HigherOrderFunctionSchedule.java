/*
 * Decides whether a looping function's iterations may run in parallel, then runs them either
 * spread across executor threads or one by one on the calling thread. The mode returned by
 * isParallelizable is the parallelMode argument that scheduleAndEval takes; an empty result means
 * the caller has no parallel mode to pass. Every iteration's unit is stored by index in a
 * ScheduledResults builder, whichever way it runs.
 */
package com.torneno.core.expr;

import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.looping.LoopingFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExecutorProvider;

import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

public final class HigherOrderFunctionSchedule {

  private HigherOrderFunctionSchedule() {
    // do nothing
  }

  public static Optional<HigherOrderParallelMode> isParallelizable(EvalPath splitPointEvalPath,
    AppianScriptContext context, Evaluable evaluable, int numIterations, boolean hasAccumulator, boolean alwaysParallelize) {

    // An accumulator, a null context or the parallel looping setting being off rules out parallel
    // mode before anything is built. The null check must come before the property lookup, which
    // uses context.
    if (hasAccumulator || context == null || !(boolean) context.getParallelEvalProperty(ParallelKeys.PARALLEL_LOOPING_ENABLED)) {
      return Optional.empty();
    }
    HigherOrderParallelMode higherOrderParallelMode = new HigherOrderParallelMode.Builder(evaluable, context)
      .withNumIterations(numIterations).withParallelChecks(alwaysParallelize).build();

    boolean aboveThreshold = higherOrderParallelMode.aboveThreshold();

    if (!aboveThreshold) {
      return Optional.empty();
    }

    // Don't run in parallel if the split point requires serial evaluation
    if (splitPointEvalPath != null && splitPointEvalPath.requiresSerial()) {
      return Optional.empty();
    }

    // Even above threshold and without a serial split point, parallel mode is dropped when the
    // executor reports no parallel support.
    ExecutorProvider executorProvider = context.getExpressionEnvironment().getExecutorProvider();
    boolean threadPoolSupported = executorProvider.isParallelSupported();

    if (!threadPoolSupported) {
      return Optional.empty();
    }

    return Optional.of(higherOrderParallelMode);

  }

  public static ScheduledResults scheduleAndEval(LoopingFunction loopingFunction,
    AppianScriptContext topContext,
    EvalPath evalPath,
    BiFunction<Integer, EvalPath, EvalPath> iterationEvalPathMapper,
    List<Value[]> valueParameters,
    Evaluable evaluable,
    int maxDistributionListSize,
    HigherOrderParallelMode parallelMode) throws ScriptException {

    int count = valueParameters.size();
    ScheduledResults.Builder result = new ScheduledResults.Builder(topContext, count);

    ExecutorProvider executorProvider = topContext.getExpressionEnvironment().getExecutorProvider();

    List<ListOfScheduledCallable> distributionList = parallelMode.distributeWork(
      loopingFunction, result, maxDistributionListSize, valueParameters, evalPath, iterationEvalPathMapper);

    // Zero or one list means nothing to hand off, so every iteration runs in the foreground. The
    // serial path sets each index again with a foreground unit, replacing any entry distributeWork
    // stored.
    if (distributionList.size() <= 1) {
      return evalInSerial(topContext, iterationEvalPathMapper, evalPath, valueParameters, evaluable, count, result);
    }

    // Lists from index 1 on are submitted to the executor, tied to the top parent context. List 0
    // runs on the calling thread through call(), so the caller does a share of the work.
    for (int i = 1; i < distributionList.size(); i++) {
      ListOfScheduledCallable callable = distributionList.get(i);
      callable.submitIO(executorProvider, topContext.getAppianTopParent());
    }
    ListOfScheduledCallable scheduled = distributionList.get(0);
    scheduled.call();

    return result.build();
  }

  private static ScheduledResults evalInSerial(AppianScriptContext topContext,
    BiFunction<Integer, EvalPath, EvalPath> iterationEvalPathMapper, EvalPath hofEvalPath,
    List<Value[]> valueParameters, Evaluable evaluable, int count, ScheduledResults.Builder result) {
    for (int i = 0; i < count; i++) {
      AbstractScheduled s = HigherOrderScheduled.FACTORY.getForegroundScheduled(
        iterationEvalPathMapper.apply(i, hofEvalPath), topContext, valueParameters.get(i),
        evaluable, i);
      // Each iteration gets its own eval path from the mapper and is stored at its index before it
      // is evaluated.
      result.setScheduledAt(i, s);
      s.eval();
    }

    return result.build();
  }

}
