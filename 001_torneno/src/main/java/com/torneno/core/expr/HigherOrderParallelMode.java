/*
 * Holds the checks that decide whether a higher-order loop should run in parallel, and splits its
 * iterations round-robin into ListOfScheduledCallable lists. A Builder chooses either a forced
 * check or the IO and legacy threshold checks, and aboveThreshold consults them. distributeWork
 * builds one HigherOrderScheduled unit per iteration, records it by index in the results builder
 * and appends it to a list. EvaluableData carries the evaluable, the arguments and the eval-path
 * mapping each unit needs.
 */
package com.torneno.core.expr;

import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

public class HigherOrderParallelMode {

  private final Evaluable evaluable;
  private final int numIterations;
  private final AppianScriptContext context;
  private final Optional<BooleanSupplier> ioCheck;
  private final Optional<BooleanSupplier> legacyCheck;
  private final Optional<BooleanSupplier> forceParallelCheck;

  public HigherOrderParallelMode(Builder builder) {
    this.evaluable = builder.evaluable;
    this.numIterations = builder.numIterations;
    this.context = builder.context;
    this.forceParallelCheck = builder.forceParallelCheck;
    this.ioCheck = builder.ioCheck;
    this.legacyCheck = builder.legacyCheck;
  }

  /**
   * When a forced check is present, only it counts; otherwise either the IO or the legacy check
   * suffices. If withParallelChecks was never called, both stay at noParallelization and this
   * returns false.
   */
  public boolean aboveThreshold() {
    if(forceParallelCheck.isPresent()) return forceParallelCheck.get().getAsBoolean();
    return ioCheck.get().getAsBoolean() || legacyCheck.get().getAsBoolean();
  }

  public List<ListOfScheduledCallable> distributeWork(
    CapableOfCreatingCallSiteInfo treeDoingScheduling,
    ScheduledResults.Builder result,
    int maxDistributionListSize,
    List<Value[]> valueParameters,
    EvalPath evalPath,
    BiFunction<Integer, EvalPath, EvalPath> iterationEvalPathMapper) {
    // Units get eval paths under evalPath.inHofParallel(maxDistributionListSize), not evalPath
    // itself. The iteration count comes from the builder, not from valueParameters.size(), so
    // valueParameters needs at least numIterations entries.
    EvaluableData evaluableData = new EvaluableData(evaluable,
      valueParameters,
      evalPath.inHofParallel(maxDistributionListSize),
      iterationEvalPathMapper);
    return initializeDistributionList(context, numIterations, result, maxDistributionListSize, evaluableData,treeDoingScheduling);
  }

  private static List<ListOfScheduledCallable> initializeDistributionList(AppianScriptContext context,
    int count,
    ScheduledResults.Builder result,
    int distributionListSize, EvaluableData evaluableData, CapableOfCreatingCallSiteInfo treeDoingScheduling) {
    CallSiteInfo callSiteInfo = treeDoingScheduling.createCallSiteInfo(context, evaluableData.getParentEvalPath());
    // Thread count and HOF state are recorded on the top parent even when distributionListSize is
    // zero or less and an empty list is returned.
    context.getAppianTopParent().recordParallelThreads(distributionListSize, callSiteInfo);
    context.getAppianTopParent().recordHofState(evaluableData.getParentEvalPath().peekHofPState());
    List<ListOfScheduledCallable> distributionList = new ArrayList<>();

    if(distributionListSize <= 0) {
      return distributionList;
    }

    for(int i = 0; i < distributionListSize; i++){
      distributionList.add(new ListOfScheduledCallable());
    }

    for(int listIndex = 0; listIndex < count; listIndex++) {
      // Distributes the work so that each list gets roughly the same number of elements. Places elements into ListOfScheduledCallables round-robin style
      int threadIndex = listIndex % distributionListSize;
      ListOfScheduledCallable listOfScheduledCallable = distributionList.get(threadIndex);
      AbstractScheduled s = HigherOrderScheduled.FACTORY.getScheduled(listOfScheduledCallable, evaluableData.getEvalPath(listIndex), context, evaluableData.getValueParameter(listIndex), evaluableData.getEvaluable(), listIndex);
      result.setScheduledAt(listIndex, s);
      listOfScheduledCallable.add(s);
    }
    // This is reached only with at least one list. The count set is the number of lists, including
    // empty ones.
    result.setParallelCount(distributionListSize);
    return distributionList;
  }

  final static class EvaluableData{

    private final BiFunction<Integer, EvalPath, EvalPath> iterationEvalPathMapper;
    private final EvalPath parentEvalPath;
    private final Evaluable evaluable;
    private final List<Value[]> valueParameters;

    private EvaluableData(Evaluable evaluable,
      List<Value[]> valueParameters,
      EvalPath parentEvalPath,
      BiFunction<Integer, EvalPath, EvalPath> iterationEvalPathMapper) {
      this.evaluable = evaluable;
      this.iterationEvalPathMapper = iterationEvalPathMapper;
      this.parentEvalPath = parentEvalPath;
      this.valueParameters = valueParameters;
    }

    public EvalPath getParentEvalPath() {
      return parentEvalPath;
    }

    public EvalPath getEvalPath(int iteration) {
      return iterationEvalPathMapper.apply(iteration, parentEvalPath);
    }

    public Value[] getValueParameter(int iteration) {
      return valueParameters.get(iteration);
    }

    public Evaluable getEvaluable() {
      return evaluable;
    }

  }

  final static class Builder {

    private Evaluable evaluable;
    private int numIterations;
    private AppianScriptContext context;
    /**
     * These method references bind to the builder, so each check reads its fields and context
     * properties when aboveThreshold runs, not when the check is chosen. A later withNumIterations
     * call therefore still takes effect.
     */
    private Optional<BooleanSupplier> ioCheck = Optional.of(this::noParallelization);
    private Optional<BooleanSupplier> legacyCheck = Optional.of(this::noParallelization);
    private Optional<BooleanSupplier> forceParallelCheck = Optional.empty();

    public Builder(Evaluable evaluable, AppianScriptContext context) {
      this.evaluable = evaluable;
      this.context = context;
    }

    public Builder withNumIterations(int numIterations) {
      this.numIterations = numIterations;
      return this;
    }

    /**
     * Forcing leaves the IO and legacy checks at their false defaults, which aboveThreshold
     * ignores once the forced check is present.
     */
    public Builder withParallelChecks(boolean forceParallelization) {
      if(forceParallelization) {
        this.forceParallelCheck = Optional.of(this::shouldForceParallelization);
      } else {
        this.ioCheck = Optional.of(this::supportsIoParallelization);
        this.legacyCheck = Optional.of(this::supportsLegacyParallelization);
      }
      return this;
    }

    private boolean supportsIoParallelization() {
      int ioThreshold = (int) context.getParallelEvalProperty(ParallelKeys.PARALLEL_LOOPING_THRESHOLD_IO_KEY);
      boolean supportsIOThreshold = ioThreshold > 0;
      // With an IO threshold of 10 and 12 iterations, this passes only if the evaluable's resource
      // category is parallelizable. A threshold of 0 or less turns the check off.
      return supportsIOThreshold && numIterations >= ioThreshold && evaluable.getResourceBoundCategory().isParallelizable();
    }

    private boolean supportsLegacyParallelization() {
      int legacyThreshold = (int) context.getParallelEvalProperty(ParallelKeys.PARALLEL_LOOPING_THRESHOLD_SERIAL_KEY);
      boolean supportsLegacyThreshold = legacyThreshold > 0;
      // Unlike the IO check, this one ignores the evaluable's resource category.
      return supportsLegacyThreshold && numIterations >= legacyThreshold;
    }

    private boolean shouldForceParallelization() {
      // There is no positive-threshold guard here, so an IO threshold of 0 lets any non-negative
      // iteration count pass.
      return numIterations >= (int) context.getParallelEvalProperty(ParallelKeys.PARALLEL_LOOPING_THRESHOLD_IO_KEY);
    }

    private boolean noParallelization() {
      return false;
    }

    public HigherOrderParallelMode build() {
      return new HigherOrderParallelMode(this);
    }

  }
}
