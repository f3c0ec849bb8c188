/*
 * Runs a resolved rule or function once per element of a list and passes each result, with its
 * element, to a list-item handler. The handler decides whether to collect the result, pipe it into
 * an accumulator or stop early. The public apply unwraps and null-checks the list, and apply0
 * validates it and resolves the function. The private apply then lays out the argument array and
 * chooses between getResult, which schedules all iterations in parallel, and getSerialResult,
 * which evaluates them one by one. Both paths count held values in a MemoryWeightTracker and
 * record reevaluation metrics. Callers set the applied function index and any parallel hints
 * before apply, since both are read during it.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.HigherOrderFunctionSchedule;
import com.torneno.core.expr.HigherOrderParallelMode;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ScheduledResult;
import com.torneno.core.expr.ScheduledResults;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.PortableDatatype;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.MemoryWeightTracker;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

/**
 * Encapsulates the looping behavior shared by the higher order functions: it applies a function to each element of a
 * list, either serially or in parallel, and hands every result to a {@link Functions.ListItemHandler}.
 */
public final class HigherOrderFunction {
  /**
   * A non-null value under this key in the parallel hints overrides the configured thread cap.
   */
  private static final String NUM_THREADS_PARALLEL_HINT_KEY = "numThreads";

  /**
   * Consumes the {@code element} item and also the {@code partialOutput}.
   */
  private final Functions.ListItemHandler getOutput;

  /**
   * Parent of each per-call looping context, and the source of the session used to externalize
   * results and of the top-level context the memory tracker reports to.
   */
  private final AppianScriptContext appianScriptContext;

  /**
   * Stays 0 until setAppliedFunctionIndex is called; it is appended to the eval path so that
   * iterations are located under the function argument.
   */
  private int appliedFunctionIndex;

  /**
   * Passed to the context to learn how many parallel threads this call site may use.
   */
  private CallSiteInfo callSiteInfo;

  /**
   * Thread count taken from the numThreads hint, or null when no hint was given. A non-null value
   * overrides the configured cap and is also reported to the parallel scheduling check.
   */
  private Integer requestedNumThreads;

  /**
   * @param getOutput The function to get output from each iteration.
   * @param appianScriptContext The context to be used to access variables.
   */
  public HigherOrderFunction(Functions.ListItemHandler getOutput, AppianScriptContext appianScriptContext, CallSiteInfo callSiteInfo) {
    this.getOutput = getOutput;
    this.appianScriptContext = appianScriptContext;
    this.callSiteInfo = callSiteInfo;
  }

  /**
   * Index, in the list of args, of the function that will be applied to each item in the {@code list}.
   */
  void setAppliedFunctionIndex(int appliedFunctionIndex) {
    this.appliedFunctionIndex = appliedFunctionIndex;
  }

  /**
   * Returns defaultValue when the list, after unwrapping, is a null reference or a null list-typed
   * value. Any other input goes on to apply0, which rejects non-lists, so a null non-list value
   * raises an error instead of counting as empty. ctx holds fixed arguments given to every call
   * after the looping arguments.
   */
  public Value<?> apply(
      final LoopingFunction loopingFunction, final EvalPath evalPath, Value<?> function,
      final Value<?> list, final Value<?> defaultValue,
      final Value<?> accumulator, final Value<?> customIdentifiers, final AppianScriptContext scriptContext,
      Value<?>... ctx) throws Exception {
    final Value<?> l;
    // A variant holds the real list as its value, so the inner Value is looped over instead.
    if (list != null && list.getType().isVariant()) {
      l = (Value<?>) list.getValue();
    } else {
      l = list;
    }
    if (isNullList(l)) {
      return defaultValue;
    }
    return apply0(loopingFunction, evalPath, function, l, defaultValue, accumulator, customIdentifiers, scriptContext, ctx);
  }

  private Value<?> apply0(
      final LoopingFunction loopingFunction, final EvalPath evalPath, Value<?> function,
      final Value<?> list, final Value<?> defaultValue,
      final Value<?> accumulator, final Value<?> customIdentifiers, final AppianScriptContext scriptContext,
      Value<?>... ctx) throws Exception {
    // A null list only gets here when it is not list-typed, because apply already returned the
    // default for null lists.
    if (list == null || list.isNull() || !list.getType().isListType()) {
      // Reduce handlers report a different error code from the other handlers.
      if (getOutput instanceof Functions.ReduceFunction) {
        throw new AppianException(ErrorCode.LOOPING_FUNCTION_NON_LIST_REDUCE, String.valueOf(list));
      }

      throw new AppianException(ErrorCode.LOOPING_FUNCTION_NON_LIST, String.valueOf(list));
    }

    // The function is resolved and checked before the empty-list check, so a non-evaluable
    // argument raises an error even for an empty list.
    final Evaluable<?> evaluable = resolveEvaluable(function, scriptContext);
    final EvalPath applyEvalPath = appendReferenceEvalPath(evalPath, function, evaluable);
    final ReevaluationMetrics.Kind metricKind = evaluable.getMetricsKind();
    final String metricName = evaluable.getMetricsName();
    final int numIterations = list.getLength();
    // An empty list never reaches a loop; both loop bodies below assume at least one element.
    if (numIterations == 0) {
      return defaultValue;
    }

    // A null ctx becomes an empty array so that ctx.length can be read when the fixed arguments
    // are laid out.
    ctx = ctx == null ? new Value[0] : ctx;
    // onLoopingFunctionStart marks the path with the metric kind and name and with whether
    // per-item keywords are in use; the returned Output is turned into a Value in this object's
    // context.
    return apply(
        loopingFunction,
        applyEvalPath.onLoopingFunctionStart(metricKind, metricName, customIdentifiers != null),
        evaluable,
        list,
        numIterations,
        accumulator,
        customIdentifiers,
        ctx
    ).asValue(appianScriptContext);
  }

  private EvalPath appendReferenceEvalPath(EvalPath evalPath, Value<?> function, Evaluable<?> evaluable) {
    // The function's argument index is added first, then the reference to the resolved evaluable.
    EvalPath indexedEvalPath = evalPath.addPosition(appliedFunctionIndex);
    return DefaultEvaluable.appendEvaluableReferenceEvalPath(indexedEvalPath, function, evaluable);
  }

  @SuppressWarnings({"rawtypes"})
  private Evaluable resolveEvaluable(Value<?> function, final AppianScriptContext appianScriptContext) throws AppianException {
    // Only values that DefaultEvaluable accepts as evaluable can be looped with; anything else is
    // a domain error.
    if (!DefaultEvaluable.isEvaluable(function)) {
      throw new AppianException(ErrorCode.LOOPING_FUNCTION_NON_RULE_OF_FUNCTION_DOMAIN);
    }
    return DefaultEvaluable.resolve(function, appianScriptContext);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private Output apply(final LoopingFunction loopingFunction, final EvalPath evalPath, final Evaluable evaluable,
      final Value<?> list, final int numIterations, Value<?> accumulator, final Value<?> customIdentifiers,
      Value<?>[] ctx) throws Exception {
    Object storageValue;
    Value value;

    // Look at the first element to determine the look and feel of our list.
    Type<Object> listTypeOf = (Type<Object>) list.getType().typeOf();
    // Nested Values are unwrapped until the storage is no longer a Value, and a raw storage object
    // is wrapped with the list's element type. The element found here fixes how many looping
    // arguments every iteration gets.
    storageValue = list.getElementAt(0);
    if (storageValue instanceof Value) {
      do {
        value = (Value) storageValue;
        storageValue = value.getValue();

      } while (storageValue instanceof Value);
    } else {
      value = listTypeOf.valueOf(storageValue);
    }
    // One child context, whose parent is this object's context, is shared by every iteration of
    // this call.
    final AppianScriptContext loopingFunctionContext = AppianScriptContextBuilder.init().parent(appianScriptContext).build();
    boolean hasAccumulator = accumulator != null;
    // If the first element is itself a list of 3, each call receives 3 looping arguments, one per
    // item; a null first element counts as a single argument.
    final int numLoopingArguments = storageValue != null ? value.getLength() : 1;
    final int numFixedArguments = ctx.length;
    // The accumulator, if any, goes at index 0, then the looping arguments, then the fixed ones at
    // the end. For example, 2 looping, 1 fixed and an accumulator give 4 slots: 0 accumulator, 1
    // and 2 looping, 3 fixed.
    final int numArguments = numLoopingArguments + numFixedArguments + (hasAccumulator ? 1 : 0);
    final Value[] valueParameters = new Value[numArguments];
    // Apply the fixed arguments specified by the context.
    for (int i = 0; i < numFixedArguments; i++) {
      Value ctxValue = ctx[i];
      // A missing or NULL-typed fixed argument is replaced by a null string value, so no fixed
      // slot holds a Java null.
      if (ctxValue == null || Type.NULL.equals(ctxValue.getType())) {
        ctxValue = Type.STRING.nullValue();
      }
      // A bit of a fancy expression, which has to handle both the case where there are ZERO
      // looping arguments (where numArguments == numFixedArguments) as well as the case where
      // there are ZERO fixed arguments (where index should equal "i"). If you draw a few examples out, you'll get your mind around it.
      valueParameters[numArguments - numFixedArguments + i] = ctxValue;
    }
    // When given, the custom identifiers become one keyword per iteration, used in place of the
    // index in that iteration's eval path.
    final String[] customKeywords = (customIdentifiers == null) ? null : Type.LIST_OF_STRING.castStorage(customIdentifiers, appianScriptContext);

    // Weighs results and outputs held during the loop against the top-level context; it is popped
    // in the finally whether the loop returns or throws.
    final MemoryWeightTracker memoryWeightTracker = new MemoryWeightTracker(appianScriptContext.getAppianTopParent(), evalPath);
    try {
      // The decision takes the iteration count, whether an accumulator is present and whether a
      // thread count was requested; an empty Optional means serial evaluation.
      final Optional<HigherOrderParallelMode> parallelMode = HigherOrderFunctionSchedule
          .isParallelizable(evalPath, appianScriptContext, evaluable, numIterations, hasAccumulator, requestedNumThreads != null);
      LoopingParameters loopingParameters =
          new LoopingParameters(
              loopingFunction,
              evalPath,
              evaluable,
              list,
              numIterations,
              listTypeOf,
              loopingFunctionContext,
              numLoopingArguments,
              valueParameters,
              customKeywords);
      if (parallelMode.isPresent()) {
        return getResult(
            loopingParameters,
            memoryWeightTracker,
            parallelMode.get()
        );
      } else {
        // The first element and its unwrapped storage are passed on, so the serial loop starts
        // without re-reading index 0.
        return getSerialResult(loopingParameters, accumulator, value, storageValue, hasAccumulator, memoryWeightTracker);
      }
    } finally {
      memoryWeightTracker.pop();
    }
  }

  /**
   * Builds a fresh argument array for one parallel iteration so that concurrent evaluations never
   * share an array. The fixed arguments from context are copied after the looping slots, and no
   * accumulator slot is reserved. Each looping slot holds one item of a list element, wrapped by
   * valueOf; any other element is repeated in every looping slot.
   */
  private Value[] getValueParameters(int numLoopingArguments, Value[] valueParameters, Object storageValue, Value value,
      Type<Object> listTypeOf, Value[] context) {
    int argumentPosition = 0;
    final Value[] valueParams = new Value[valueParameters.length];
    //Put fixed arguments in context to avoid updating the value at the same time.
    if (context != null && context.length > 0) {
      System.arraycopy(context, 0, valueParams, numLoopingArguments, context.length);
    }

    if (storageValue != null && value.getType().isListType()) {
      for (int j = 0; j < numLoopingArguments; j++) {
        valueParams[argumentPosition++] = valueOf(value.getElementAt(j), listTypeOf);
      }
    } else {
      for (int j = 0; j < numLoopingArguments; j++) {
        valueParams[argumentPosition++] = value;
      }
    }
    return valueParams;
  }



  @SuppressWarnings({"rawtypes", "unchecked"})
  private Output getResult(
      LoopingParameters loopingParameters,
      MemoryWeightTracker memoryWeightTracker,
      HigherOrderParallelMode parallelMode) throws Exception {

    // Shared with the handler across all iterations of this call.
    final Functions.State state = new Functions.State();
    // Build up the output in an appropriately sized
    // collection.
    final List<Value<?>> outputTrace = new ArrayList<>(loopingParameters.numIterations);
    // The fixed arguments sit after the looping slots in valueParameters, so copying that tail
    // yields the context that getValueParameters places in each array.
    final Value[] context = Arrays.copyOfRange(loopingParameters.valueParameters, loopingParameters.numLoopingArguments, loopingParameters.valueParameters.length);
    final List<Value[]> listOfValueParams = new ArrayList<>(loopingParameters.numIterations);
    final Value[] values = new Value[loopingParameters.numIterations];
    // Gives each iteration's eval path either its index or its custom keyword, in the same way as
    // the serial path.
    final BiFunction<Integer, EvalPath, EvalPath> iterationEvalPathMapper =
        (index, hofEvalPath) -> loopingParameters.customKeywords == null
            ? hofEvalPath.addLoopingFnPosition(index)
            : hofEvalPath.addLoopingFnKeyword(loopingParameters.customKeywords[index]);
    // All elements are unwrapped and all argument arrays are built before scheduling; values keeps
    // each element so it can be passed to the handler later.
    for (int i = 0; i < loopingParameters.numIterations; i++) {
      Object storageObject = loopingParameters.list.getElementAt(i);
      Value element;
      if (storageObject instanceof Value) {
        do {
          element = (Value) storageObject;
          storageObject = element.getValue();
        } while (storageObject instanceof Value);
      } else {
        element = loopingParameters.listTypeOf.valueOf(storageObject);
      }
      values[i] = element;
      Value[] valueParams = getValueParameters(loopingParameters.numLoopingArguments, loopingParameters.valueParameters, storageObject, element, loopingParameters.listTypeOf, context);
      listOfValueParams.add(valueParams);
    }

    ReevaluationMetrics.Snapshot[] snapshots = new ReevaluationMetrics.Snapshot[loopingParameters.numIterations];
    long before = System.nanoTime();
    // For example, a hint of 8 threads, 5 elements and a call-site allowance of 4 give 4 threads.
    int maxNumThreads =
        getMaxParallelThreads(
            loopingParameters.loopingFunctionContext,
            callSiteInfo,
            listOfValueParams,
            requestedNumThreads);
    try {
      // The ScheduledResults are held open until every result has been consumed.
      try (ScheduledResults scheduledResults =
          HigherOrderFunctionSchedule.scheduleAndEval(
              loopingParameters.loopingFunction,
              loopingParameters.loopingFunctionContext,
              loopingParameters.evalPath,
              iterationEvalPathMapper,
              listOfValueParams,
              loopingParameters.evaluable,
              maxNumThreads,
              parallelMode)) {
        for (int i = 0; i < loopingParameters.numIterations; i++) {
          final boolean lastIteration = (i + 1) == loopingParameters.numIterations;

          // Results are consumed in list order, so the handler sees elements in the same order as
          // on the serial path.
          final ScheduledResult scheduledResult = scheduledResults.getScheduledResultAt(i, loopingParameters.loopingFunctionContext);
          Value<?> result;
          long resultMemoryWeight;
          // The metric snapshot is stored in the finally, so it is kept even when getting the
          // value throws.
          try {
            result = scheduledResult.getValue();
            resultMemoryWeight = result.getMemoryWeight();
            memoryWeightTracker.add(resultMemoryWeight);
          } finally {
            snapshots[i] = scheduledResult.getMetricSnapshot();
          }

          // Results are externalized to the session before the handler sees them.
          result = result.external(appianScriptContext.getSession());

          final Output output = getOutput.apply(values[i], result, lastIteration, state);
          // A final output returns at once. Try-with-resources closes the scheduled results and
          // the outer finally still records the wait, but the snapshots are not added to the
          // parent metrics.
          if (output.isFinalOutput()) {
            return output;
          }
          final Value partialOutput = output.getPartialOutput();
          // The raw result's weight is released once the handler has produced its partial output.
          memoryWeightTracker.remove(resultMemoryWeight);
          switch (output.getOutputType()) {
            case PIPE:
              // A pipe output needs the previous iteration's accumulator, so it is rejected on
              // this path.
              throw new AppianScriptException("Higher Order Functions requiring accumulators cannot be parallelized");
            case COLLECT:
              memoryWeightTracker.add(partialOutput.getMemoryWeight());
              outputTrace.add(partialOutput);
              break;
            default:
              break;
          }
        }
        // Reached only when every iteration finished without a final output.
        addSnapshotsToParentMetrics(snapshots, loopingParameters.loopingFunctionContext.getExpressionEnvironment().getReevaluationMetrics());
      }
    } finally {
      // The elapsed time is recorded on the top-level context as parent wait time whether the loop
      // returned, threw or finished, and one more parallel wait instance is counted.
      long elapsedNs = System.nanoTime() - before;
      AppianScriptContextTop topContext = loopingParameters.loopingFunctionContext.getAppianTopParent();
      topContext.recordParentWaitMs(TimeUnit.NANOSECONDS.toMillis(elapsedNs));
      topContext.recordParallelWaitInstance();
    }
    return Output.result(outputTrace);
  }

  /**
   * Returns the smallest of three values: the requested or configured cap, the number of
   * iterations, and the count the context allows for this call site.
   */
  private int getMaxParallelThreads(
      AppianScriptContext context,
      CallSiteInfo callSiteInfo,
      List<Value[]> valueParameters,
      Integer requestedNumThreads) {

    int possibleThreads = context.getMaxAllowedParallelThreadCount(callSiteInfo);
    int maxThreads =
        requestedNumThreads != null ? requestedNumThreads
            : (int) context.getParallelEvalProperty(ParallelKeys.PARALLEL_LOOPING_MAX_THREADS_KEY);
    return Math.min(Math.min(maxThreads, valueParameters.size()), possibleThreads);
  }

  private void addSnapshotsToParentMetrics(final ReevaluationMetrics.Snapshot[] snapshots, ReevaluationMetrics metrics) {
    // Non-synthetic body entries are cleared before the per-iteration snapshots are added; null
    // snapshots are skipped.
    metrics.removeNonSyntheticMetricsFromBody();
    for (ReevaluationMetrics.Snapshot snapshot : snapshots) {
      if (snapshot != null) {
        metrics.addBody(snapshot);
      }
    }
  }

  /**
   * Evaluates one element at a time, reusing the single valueParameters array and overwriting its
   * accumulator and looping slots each round. The fixed arguments at the end were set once by
   * apply and stay in place. The do-while always runs at least once, which is valid because apply0
   * returns early for an empty list.
   */
  private Output getSerialResult(
      LoopingParameters loopingParameters, Value<?> accumulator, Value<?> value,
      Object storageValue, boolean hasAccumulator,
      MemoryWeightTracker memoryWeightTracker)
      throws ScriptException {
    final Functions.State state = new Functions.State();
    // Build up the output in an appropriately sized
    // collection.
    final List<Value<?>> outputTrace = new ArrayList<>(loopingParameters.numIterations);
    int i = 0;
    final ReevaluationMetrics.Kind metricKind = loopingParameters.evaluable.getMetricsKind();
    final String metricName = loopingParameters.evaluable.getMetricsName();
    // The starting accumulator counts toward the memory weight from the first iteration on.
    if (hasAccumulator) {
      memoryWeightTracker.add(accumulator.getMemoryWeight());
    }
    //CHECKSTYLE:OFF
    do {
      int argumentPosition = 0;
      if (hasAccumulator) {
        // Only the "pipe" function will define & set a new accumulator value;
        // the others will always get to evaluate against the given
        // accumulator.
        loopingParameters.valueParameters[argumentPosition++] = accumulator;
      }

      // A list element is split across the looping slots; any other element fills every looping
      // slot.
      if (storageValue != null && value.getType().getStorage().isList()) {
        for (int j = 0; j < loopingParameters.numLoopingArguments; j++) {
          loopingParameters.valueParameters[argumentPosition++] = valueOf(value.getElementAt(j), loopingParameters.listTypeOf);
        }
      } else {
        for (int j = 0; j < loopingParameters.numLoopingArguments; j++) {
          loopingParameters.valueParameters[argumentPosition++] = value;
        }
      }
      final Value<?> result;
      final boolean lastIteration = (i + 1) == loopingParameters.numIterations;
      final String[] keywords = null;
      final EvalPath iterationEvalPath =
          loopingParameters.customKeywords == null
              ? loopingParameters.evalPath.addLoopingFnPosition(i)
              : loopingParameters.evalPath.addLoopingFnKeyword(loopingParameters.customKeywords[i]);
      final ReevaluationMetrics reevaluationMetrics = appianScriptContext.getExpressionEnvironment().getReevaluationMetrics();
      long resultMemoryWeight;
      // Metrics are started before each evaluation and stopped in the finally, even when eval
      // throws.
      reevaluationMetrics.start(metricKind, metricName);
      try {
        result = loopingParameters.evaluable.eval(
            iterationEvalPath,
            keywords,
            loopingParameters.valueParameters,
            loopingParameters.loopingFunctionContext);
        resultMemoryWeight = result.getMemoryWeight();
        memoryWeightTracker.add(resultMemoryWeight);
      } finally {
        reevaluationMetrics.stop(metricKind, metricName);
      }

      final Value<?> externalizedResult = result.external(appianScriptContext.getSession());
      final Output output = getOutput.apply(value, externalizedResult, lastIteration, state);
      // A handler can end the loop early with a final output, which skips the remaining elements.
      if (output.isFinalOutput()) {
        return output;
      }

      // The raw result's weight is dropped because only the partial output kept below is still
      // held.
      final Value partialOutput = output.getPartialOutput();
      // The raw result no longer counts; only the partial output kept below does.
      memoryWeightTracker.remove(resultMemoryWeight);
      switch (output.getOutputType()) {
        case PIPE:
          // Let the old accumulator get released since it can't count towards the memory weight because the new one is being used for the rest of looping and
          // can continue to grow.
          memoryWeightTracker.remove(accumulator.getMemoryWeight());
          // The new accumulator fills slot 0 on the next iteration.
          accumulator = partialOutput;
          memoryWeightTracker.add(accumulator.getMemoryWeight());
          break;
        case COLLECT:
          memoryWeightTracker.add(partialOutput.getMemoryWeight());
          outputTrace.add(partialOutput);
          break;
        default:
          break;
      }

      //Code for getting the next (i + 1) item
      if (++i < loopingParameters.numIterations) {
        // The next element is unwrapped in the same way as the first, so value and storageValue
        // are ready for the next round.
        storageValue = loopingParameters.list.getElementAt(i);
        if (storageValue instanceof Value) {
          do {
            value = (Value<?>) storageValue;
            storageValue = value.getValue();
          } while (storageValue instanceof Value);
        } else {
          value = loopingParameters.listTypeOf.valueOf(storageValue);
        }
      }
    } while (i < loopingParameters.numIterations);
    //CHECKSTYLE:ON
    return Output.result(outputTrace);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private Value valueOf(Object rawValue, Type type) {
    // Date, time, timestamp and boolean items are built with the list's own type; any other item
    // takes its type from Value.valueOf.
    if (Type.DATE == type || Type.TIME == type || Type.TIMESTAMP == type || Type.BOOLEAN == type) {
      return type.valueOf(rawValue);
    }
    return Value.valueOf(rawValue);
  }

  private static boolean isNullList(Value<?> list) {
    // A null value of a non-list type does not match, so apply lets it through to the error in
    // apply0.
    return list == null || (list.isNull() && list.getType().isListType());
  }

  /**
   * Reads an optional numThreads entry from a dictionary of hints. A null hint, a null dictionary
   * or a null entry leaves requestedNumThreads unchanged, and the entry's value is cast to
   * Integer.
   */
  void setParallelHints(Value parallelHints) {
    if (parallelHints == null || parallelHints.getValue() == null) {
      return;
    }

    ImmutableDictionary immutableDictionary = (ImmutableDictionary) parallelHints.getValue();
    Value numThreads = immutableDictionary.getValue(NUM_THREADS_PARALLEL_HINT_KEY);
    if (!Value.isNull(numThreads)
    ) {
      requestedNumThreads = (Integer) numThreads.getValue();
    }
  }

  /**
   * Bundles the per-call values shared by getResult and getSerialResult; valueParameters is the
   * same array that the serial path mutates in place.
   */
  private static final class LoopingParameters {
    private final LoopingFunction loopingFunction;
    private final EvalPath evalPath;
    private final Evaluable evaluable;
    private final Value<?> list;
    private final int numIterations;
    private final Type<Object> listTypeOf;
    private final AppianScriptContext loopingFunctionContext;
    private final int numLoopingArguments;
    private final Value[] valueParameters;
    private final String[] customKeywords;

    private LoopingParameters(
        LoopingFunction loopingFunction,
        EvalPath evalPath,
        Evaluable evaluable,
        Value<?> list,
        int numIterations,
        Type<Object> listTypeOf, AppianScriptContext loopingFunctionContext,
        int numLoopingArguments,
        Value[] valueParameters,
        String[] customKeywords) {
      this.loopingFunction = loopingFunction;
      this.evalPath = evalPath;
      this.evaluable = evaluable;
      this.list = list;
      this.numIterations = numIterations;
      this.listTypeOf = listTypeOf;
      this.loopingFunctionContext = loopingFunctionContext;
      this.numLoopingArguments = numLoopingArguments;
      this.valueParameters = valueParameters;
      this.customKeywords = customKeywords;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == this) {
        return true;
      } else if (obj == null || obj.getClass() != this.getClass()) {
        return false;
      } else {
        var that = (LoopingParameters) obj;
        // The array fields are compared by content, not by identity.
        return Objects.equals(this.loopingFunction, that.loopingFunction) && Objects
            .equals(this.evalPath, that.evalPath)
            && Objects.equals(this.evaluable, that.evaluable) && Objects.equals(this.list, that.list)
            && this.numIterations == that.numIterations
            && Objects.equals(this.listTypeOf, that.listTypeOf) && Objects
            .equals(this.loopingFunctionContext, that.loopingFunctionContext)
            && this.numLoopingArguments == that.numLoopingArguments && (Arrays
            .equals(this.valueParameters, that.valueParameters))
            && Arrays.equals(this.customKeywords, that.customKeywords);
      }
    }

    @Override
    public int hashCode() {
      // The array fields are hashed by content, which matches equals.
      return Objects.hash(loopingFunction, evalPath, evaluable, list, numIterations, listTypeOf, loopingFunctionContext, numLoopingArguments,
          Arrays.hashCode(valueParameters), Arrays.hashCode(customKeywords));
    }

    @Override
    public String toString() {
      return "LoopingParameters["
          + "loopingFunction=" + loopingFunction + ", "
          + "evalPath=" + evalPath + ", "
          + "evaluable=" + evaluable + ", "
          + "list=" + list + ", "
          + "numIterations=" + numIterations + ", "
          + "listTypeOf=" + listTypeOf + ", "
          + "loopingFunctionContext=" + loopingFunctionContext + ", "
          + "numLoopingArguments=" + numLoopingArguments + ", "
          + "valueParameters=" + valueParameters + ", "
          + "customKeywords=" + customKeywords + ']';
    }

  }

  /**
   * Resolves the id of the function to apply.
   *
   * @param function
   *          an id reference, a type or a datatype id
   * @param ts
   * @return an IdReference object OR an id representation of an Appian type (<code>null</code> if not a representation of a type or IdReference)
   */
  public static Id toIdReference(Value<?> function, TypeService ts) {
    // A null function gives null, as does any type other than the three handled below.
    if (function == null) {
      return null;
    }

    final Long instanceType = function.getLongType();
    if (AppianTypeLong.ID_REFERENCE.equals(instanceType)) {
      return (Id) function.getValue();
    }
    else if (AppianTypeLong.TYPE.equals(instanceType)) {
      final Type<?> type = (Type<?>) function.getValue();
      final PortableDatatype datatype = type.getDatatype();
      // Builds the name as the namespace in braces followed by the local name; for example,
      // namespace ns and name Item give {ns}Item.
      return new Id(Domain.TYPE, "{" + datatype.getNamespace() + "}" + datatype.getNameWithinNamespace());
    }
    else if (AppianTypeLong.DATATYPE.equals(instanceType)) {
      final Long datatypeId = (Long) function.getValue();
      // A datatype id is looked up through the TypeService, and its name is used as is.
      final Datatype datatype = ts.getType(datatypeId);
      return new Id(Domain.TYPE, datatype.getName());
    }
    return null;
  }
}
