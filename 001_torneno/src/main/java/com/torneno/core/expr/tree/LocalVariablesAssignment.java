/*
 * Evaluates one local-variable binding of a let-style expression and, during interface evaluation,
 * keeps its value across evaluations in a per-variable container map. The container lives either
 * as an attribute of the load-assignment target context or under the managed storage reference.
 * evalLet reads the previous container and builds a VariableConfig, then evalLetConfigured decides
 * whether to reuse the stored value or re-evaluate it. That decision compares hashes of dependency
 * values and checks timer activations, refresh-after options and async state. The new container is
 * written back and returned as a context reference to its "value" entry, while with-like variables
 * are recomputed every pass. Writes to shared storage and to the requested-timer map synchronize
 * on objects owned by the top-level context.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.monitoring.ProductMetricsPortableUtils;
import com.torneno.core.data.AsyncValue;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.ReadOnlyContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.SerializableContextReference;
import com.torneno.core.data.SetValueResult;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.LetAssignmentHandler;
import com.torneno.core.expr.LocalVariableInfo;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.AsyncValueSignal;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.dynamic.EffectiveInputsOfTree;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.util.DigestingByteArrayOutputStream;
import com.torneno.exceptions.InvalidIndexException;
import com.torneno.exceptions.OperationNullException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the per-binding state that lets evalLet find the previous container, evaluate the value
 * tree and write the new container back for the same binding.
 */
final class LocalVariablesAssignment extends AbstractLetAssignment {
  /**
   * Supplies the managed storage key, and says whether the storage was just created, in which case
   * no previous container is read.
   */
  private final LoadStorageInfo loadStorageInfo;
  /**
   * Selects the configuration-tree branch of getVariableConfig; set only for a non-null
   * initializer whose parse tree is a let configuration.
   */
  private final boolean isVariableConfiguration;
  /**
   * Collects hidden dependencies met while the value tree is evaluated with the listener attached,
   * which happens only for non-with evaluations; read after evaluation so they can be persisted.
   */
  private final LocalVariablesAssignmentDependencyListener dependencyListener;

  private static final int MILLISECONDS_PER_SECOND = 1000;
  private static final int SECONDS_PER_MINUTE = 60;
  /**
   * Written into the dependency digest in place of a value hash when a dependency cannot be read,
   * so the digest still differs from one built from a real value.
   */
  private static final String MISSING_DEP = "MISSING";
  /**
   * Written into the digest when a dependency signals an async value, alongside setting
   * ASYNC_VALUE_DEPENDENCY_KEY in the new container.
   */
  private static final String ASYNC_VALUE_DEP = "ASYNC_VALUE";

  /**
   * Client feature name read by isAsyncGridEnabled and passed on to TimerInterval.get.
   */
  public static final String ASYNC_GRIDS_FEATURE_NAME = "ASYNC_GRIDS";

  /**
   * Keys of the container map; the "value" entry is the one the returned context reference
   * selects.
   */
  private static final String STORE_VALUE_KEY = "value";
  private static final String TIMER_KEY = "timer";
  private static final String IMPLICIT_DEPENDENCIES_KEY = "implicit";
  private static final String EXPLICIT_DEPENDENCIES_KEY = "explicit";
  private static final String HIDDEN_DEPENDENCIES_KEY = "hidden";
  private static final String HIDDEN_DEPENDENCY_DATA_KEY = "hidden_dependency_data";
  /**
   * Present in the new container only when some dependency raised AsyncValueSignal during hashing;
   * its presence blocks reuse of the stored value.
   */
  private static final String ASYNC_VALUE_DEPENDENCY_KEY = "pending_async_value_dependency";

  /**
   * Eval-state entry holding a context reference to a map of the timer names already requested in
   * the current pass.
   */
  private static final EvalState.Key<Value> TIMER_REQUEST_KEY = EvalState.generateNameKey("localVariablesRequestedTimers");

  LocalVariablesAssignment(
        EvalPath evalPath,
        AppianScriptContext newLetContext,
        ExpressionRuntimeException.SpanProvider spanProvider,
        AppianScriptContext letFunctionContext,
        LoadStorageInfo loadStorageInfo,
        ContextReference managedStorageRef,
        AppianScriptContext previousLetContext,
        Id id,
        Tree parseTree,
        int bindingPosition,
        boolean useNullInitializer,
        PlaceholderFuture<Value> placeholderFuture,
        MemoryWeightTracker memoryWeightTracker) {
    super(evalPath, newLetContext, spanProvider, letFunctionContext, managedStorageRef, previousLetContext, id, parseTree, bindingPosition, useNullInitializer, placeholderFuture, memoryWeightTracker);
    this.loadStorageInfo = loadStorageInfo;
    this.dependencyListener = new LocalVariablesAssignmentDependencyListener();
    // A null initializer always takes precedence, so such a binding never evaluates a
    // configuration tree.
    this.isVariableConfiguration = !useNullInitializer && parseTree.isLetConfiguration();
  }

  @Override
  final protected Value evalLet(EvalPath evalPath, AppianScriptContext newLetContext, MemoryWeightTracker memoryWeightTracker) throws ScriptException {
    // The coded eval path plus ":lv" gives a stable attribute id, which is how the container
    // written on one evaluation is found again on the next.
    String parseIdString = evalPath.toCodedString(newLetContext);
    Id parseIdAlias = new Id(Domain.PARSE, parseIdString + ":lv");

    // The load-assignment target is both where the previous container is read and where
    // attribute-based state is written and cleared.
    AppianScriptContext rootContext = letFunctionContext.getLoadAssignmentTarget();
    ImmutableDictionary previousVariableContainer = getPreviousVariableContainer(parseIdAlias, rootContext);
    VariableConfig config = getVariableConfig(evalPath, previousVariableContainer);

    return evalLetConfigured(evalPath, newLetContext, parseIdAlias, memoryWeightTracker, config, previousVariableContainer, rootContext);
  }

  /**
   * Builds the config in one of three ways: evaluate the configuration body, return the null
   * config, or wrap the parse tree with its effective inputs as implicit dependencies. The first
   * and last also restore hidden dependencies saved by the previous pass.
   */
  private VariableConfig getVariableConfig(EvalPath evalPath, ImmutableDictionary previousVariableContainer) throws ScriptException {
    if (isVariableConfiguration) {
      // Records the current path depth under EVAL_DEPTH_KEY before the configuration body is
      // evaluated in the previous let context.
      EvalPath newEvalPath = evalPath.putEvalState(LocalVariables.EVAL_DEPTH_KEY, evalPath.size());
      Value<VariableConfig> variableConfigValue = parseTree.eval(
              newEvalPath, previousLetContext, parseTree.getBody());

      // Hidden dependencies are only discovered while the value tree runs, so they come from data
      // persisted in the previous container; without them the next pass could not detect their
      // changes.
      List<ContextReference> hiddenDependencies = getHiddenDependencies(previousVariableContainer, previousLetContext);

      return VariableConfig.builder(variableConfigValue.getValue())
              .hiddenDependencies(hiddenDependencies)
              .buildValue()
              .getValue();
    }

    if (useNullInitializer) {
      return VariableConfig.nullValue();
    }

    // Implicit dependencies are the context references the parse tree reads from the previous let
    // context.
    List<ContextReference> implicitDependencies = EffectiveInputsOfTree.findEffectiveInputs(previousLetContext, parseTree);
    List<ContextReference> hiddenDependencies = getHiddenDependencies(previousVariableContainer, previousLetContext);

    return VariableConfig.builder()
        .valueTree(parseTree)
        .implicitDependencies(implicitDependencies)
        .hiddenDependencies(hiddenDependencies)
        .buildValue()
        .getValue();
  }

  /**
   * Rebuilds context references from the list of maps stored under hidden_dependency_data, one per
   * LocalVariableDependency, resolved against the given context; returns an empty list when the
   * entry is absent or null.
   */
  private List<ContextReference> getHiddenDependencies(Map<String, Value> variableContainer, AppianScriptContext context){
    List<ContextReference> dependencies = new ArrayList<>();
    Value<?> hiddenDependencyData = variableContainer.get(HIDDEN_DEPENDENCY_DATA_KEY);
    if(Value.isNull(hiddenDependencyData) ){
      return dependencies;
    }

    // Relies on the entry having been written as an ImmutableDictionary array, as the
    // discovered-dependency step below does.
    for(ImmutableDictionary map : (ImmutableDictionary[]) hiddenDependencyData.getValue()){
      LocalVariableDependency dependency = LocalVariableDependency.buildLocalVariableDependency(map);
      dependencies.add(dependency.buildContextReference(context));
    }
    return dependencies;
  }

  private Value evalLetConfigured(
          EvalPath evalPath,
          AppianScriptContext newLetContext,
          Id parseIdAlias,
          MemoryWeightTracker memoryWeightTracker,
          VariableConfig config,
          ImmutableDictionary previousVariableContainer,
          AppianScriptContext rootContext) throws ScriptException {
    Tree underlyingValueTree = config.getValueTree();

    // A lambda binding is evaluated with with-semantics and returned without any stored state or
    // recorded assignment.
    if (parseTree instanceof IsLambda) {
      return evaluateTree(evalPath, underlyingValueTree, newLetContext, previousLetContext, true).dereference().getRuntimeValue();
    }

    // Outside interface evaluation no state is kept; the value is recomputed on every evaluation
    // and recorded as with-like.
    if (!(newLetContext.isSailEvaluation())) {
      Value value = evaluateAsWith(underlyingValueTree, evalPath, newLetContext, memoryWeightTracker, config);
      recordLocalVariableAssignment(evalPath, parseIdAlias, true, value);
      return value;
    }

    boolean refreshAlways = config.getRefreshAlways();
    Integer refreshIntervalSeconds = config.getRefreshIntervalSeconds();
    // refreshAlways with a zero interval is handled the same way, returning before any container
    // is built or cleared.
    if(refreshAlways && (refreshIntervalSeconds != null && refreshIntervalSeconds.equals(0))){
      Value<?> withLikeValue = evaluateAsWith(underlyingValueTree, evalPath, newLetContext, memoryWeightTracker, config);
      recordLocalVariableAssignment(evalPath, parseIdAlias, true, withLikeValue);
      return withLikeValue;
    }

    Value newStoreValue;
    boolean shouldReturnAsyncValue = false;
    Map<String, Value> newVariableContainer = new HashMap<>();
    // Null when the previous container holds no positive timer value; in that case no timer
    // trigger is checked.
    TimerInterval previousTimerInterval = getConfiguredTimerInterval(previousVariableContainer, rootContext);
    boolean wasTriggeredByTimer = previousTimerInterval != null && checkForTimerTrigger(previousTimerInterval, rootContext);
    // Save handling applies only inside a system rule; it gates both the with-like choice on the
    // save path and the clearing on SaveCompleted.
    boolean supportSaves = evalPath.isInsideSysRule();

    try {
      // With-like evaluation applies to a lambda value tree, to refreshAlways with a non-zero
      // interval, or to the save path inside a system rule.
      boolean shouldEvaluateAsWith = underlyingValueTree instanceof IsLambda || refreshAlways
          || (supportSaves && evalPath.isOnSavePath());

      boolean notInSaveMode = evalPath.isFinalEvalPass();
      if (shouldEvaluateAsWith) {
        try {
          newStoreValue = evaluateAsWith(underlyingValueTree, evalPath, newLetContext, memoryWeightTracker, config);
        } catch (AsyncValueSignal signal) {
          newStoreValue = new AsyncValue();
        }
      } else {
        // Stored variables cannot run inside looping functions unless managed storage is used.
        assertNotInsideLoopingFunction();

        boolean alwaysRefreshExceptInSaveMode = config.getRefreshAlwaysExceptSaveMode();
        // processDependencies also writes the new dependency hashes into newVariableContainer;
        // when it is skipped, no hashes are saved for the next pass.
        boolean dependenciesChanged = !alwaysRefreshExceptInSaveMode && config.hasDependencies() &&
            processDependencies(config, previousVariableContainer, newVariableContainer, rootContext);

        Value previousStoredValue = previousVariableContainer.get(STORE_VALUE_KEY);
        // The previous stored value is bound only inside a system rule whose config uses it;
        // otherwise the previous let context is used as is.
        AppianScriptContext contextWithPreviousValue = addPreviousValueToScriptContext(evalPath.isInsideSysRule(), previousStoredValue, config);
        // Example: with dependencies unchanged and no timer fired, refreshAlwaysExceptSaveMode
        // forces a refresh on the final pass, while a non-final pass reuses the stored value.
        boolean refreshNeeded = dependenciesChanged || wasTriggeredByTimer ||
            (alwaysRefreshExceptInSaveMode && notInSaveMode);
        boolean hasPendingAsyncDependencies = newVariableContainer.containsKey(ASYNC_VALUE_DEPENDENCY_KEY);
        boolean evaluateAsyncVariable = false;
        if (config.isAsyncVariable()) {
          // Async variables are evaluated when nothing has been stored yet
          evaluateAsyncVariable = Value.isNull(previousStoredValue);
          AsyncVariableValueTree asyncTree = (AsyncVariableValueTree) underlyingValueTree;
          if (dependenciesChanged) {
            // The async tree is told to refresh only when a dependency hash changed, not when the
            // timer fired.
            asyncTree.triggerRefresh();
          }
        }

        // Reuse needs an existing entry and no refresh, no first async evaluation and no pending
        // async dependency; the reused value is put back so the rebuilt container keeps it.
        if (previousStoredValue != null && !refreshNeeded && !evaluateAsyncVariable && !hasPendingAsyncDependencies) {
          newStoreValue = previousStoredValue;
          newVariableContainer.put(STORE_VALUE_KEY, newStoreValue);
        } else {
          try {
            // An async variable whose inputs are still pending is not evaluated; the signal routes
            // it to the placeholder branch below.
            if (config.isAsyncVariable() && hasPendingAsyncDependencies) {
              throw new AsyncValueSignal();
            }

            // Passing alwaysRefreshExceptInSaveMode as the with flag means such variables get no
            // dependency listener and skip the id-reference check.
            newStoreValue = evaluateTree(evalPath, underlyingValueTree, newLetContext, contextWithPreviousValue, alwaysRefreshExceptInSaveMode)
                .dereference().getRuntimeValue();
            newVariableContainer.put(STORE_VALUE_KEY, newStoreValue);

            if (refreshNeeded) {
              // After a real refresh, the context is told to update its dynamic resource bound
              // category, keyed by the eval path hash.
              newLetContext.updateDynamicResourceBoundCategory(null, evalPath.hashCode());
            }
          } catch (AsyncValueSignal signal) {
            newStoreValue = new AsyncValue();
            // The key is kept with a null value, so storeStateAndCreateContextReference still
            // finds it and the next pass sees no stored value.
            newVariableContainer.put(STORE_VALUE_KEY, null);
            shouldReturnAsyncValue = true;
          }
        }
      }
      // Recorded only when a handler exists and this is the final pass.
      recordLocalVariableAssignment(evalPath, parseIdAlias, shouldEvaluateAsWith, newStoreValue);

      // A non-dynamic value made only of lambdas is returned directly, and the container built so
      // far, including dependency hashes, is not written.
      if (!newStoreValue.isDynamicValue() && newStoreValue.containsOnlyLambdas()) {
        return newStoreValue;
      }

      // On the final pass a fresh interval is computed and requested. On other passes the previous
      // interval is carried forward unless it just fired, so a stored 60000 ms timer survives a
      // non-final pass.
      if (notInSaveMode) {
        TimerInterval timerInterval = getTimerInterval(config, rootContext, newStoreValue);

        if (timerInterval != TimerInterval.NONE) {
          requestLocalVariableTimer(timerInterval, evalPath, letFunctionContext);
          newVariableContainer.put(TIMER_KEY, timerInterval.getMillisValue());
        }
      } else if (!wasTriggeredByTimer && previousTimerInterval != null) {
        newVariableContainer.put(TIMER_KEY, previousTimerInterval.getMillisValue());
      }

      // In this branch only a timer entry can make the container non-empty; without one, any
      // previous state is cleared so stale values and hashes are not reused later.
      if (shouldEvaluateAsWith) {
        if (!newVariableContainer.isEmpty()) {
          storeState(parseIdAlias, rootContext, newVariableContainer);
          return newStoreValue;
        }

        if (!previousVariableContainer.isEmpty()) {
          clearState(evalPath, rootContext, parseIdAlias);
        }
        return newStoreValue;
      }

      // Hidden dependencies found by the listener during this evaluation are persisted; when the
      // value was reused nothing is discovered, so the previous data is carried over instead.
      Set<LocalVariableDependency> discoveredHiddenDependencies = dependencyListener.getHiddenDependencies();
      if(!discoveredHiddenDependencies.isEmpty()) {
        ImmutableDictionary[] hiddenDependencyData = discoveredHiddenDependencies.stream()
                .map(LocalVariableDependency::toImmutableDictionary)
                .toArray(ImmutableDictionary[]::new);
        newVariableContainer.put(HIDDEN_DEPENDENCY_DATA_KEY, Type.LIST_OF_MAP.valueOf(hiddenDependencyData));

        // Without a baseline hash the next pass would treat the missing old hash as a change, so
        // the hash is computed now if processDependencies did not already write it.
        if (!newVariableContainer.containsKey(HIDDEN_DEPENDENCIES_KEY)) {
          List<ContextReference> hiddenDependencies= getHiddenDependencies(newVariableContainer, newLetContext);
          String hash = calculateHashOfDependencies(hiddenDependencies, newVariableContainer);
          newVariableContainer.put(HIDDEN_DEPENDENCIES_KEY, Type.STRING.valueOf(hash));
        }
      } else if(previousVariableContainer.containsKey(HIDDEN_DEPENDENCY_DATA_KEY)){
        newVariableContainer.put(HIDDEN_DEPENDENCY_DATA_KEY, previousVariableContainer.getValue(HIDDEN_DEPENDENCY_DATA_KEY));
      }

      Value storedValue = storeStateAndCreateContextReference(parseIdAlias, rootContext, newVariableContainer);
      // An async result returns the placeholder rather than a reference to the null "value" entry.
      return shouldReturnAsyncValue ? newStoreValue : storedValue;
    } catch (SaveCompleted e) {
      // A completed save clears state only when saves are supported and the config asks to refresh
      // on save, so the next pass re-evaluates.
      if (supportSaves && config.shouldRefreshOnSave()) {
        clearState(evalPath, rootContext, parseIdAlias);
      }
      throw e;
    } catch (ExpressionRuntimeException e) {
      // Any runtime failure wipes the stored state, so the next evaluation starts without a reused
      // value or stale hashes.
      clearState(evalPath, rootContext, parseIdAlias);
      throw e;
    }
  }

  /**
   * Maps the computed interval in milliseconds to a TimerInterval and rejects intervals that have
   * no match, and system-only intervals outside a system rule, with an IssuedException.
   */
  private TimerInterval getTimerInterval(
      VariableConfig config,
      AppianScriptContext rootContext,
      Value<?> newStoreValue) throws ScriptException {
    // Async values always use the async timer.
    if (newStoreValue instanceof AsyncValue) {
      return TimerInterval.ASYNC_TIMER;
    }

    int refreshIntervalMs = computeRefreshIntervalMilliseconds(config, evalPath, newStoreValue);
    TimerInterval interval = TimerInterval.get(refreshIntervalMs, isAsyncGridEnabled(rootContext));
    if (interval == null || (interval.isSystemOnly() && !evalPath.isInsideSysRule())) {
      throw incorrectIntervalException();
    }

    return interval;
  }

  /**
   * Example: a missing, null or zero timer entry becomes a value of zero or below and returns
   * null; a positive stored value is looked up with the async-grid flag.
   */
  private TimerInterval getConfiguredTimerInterval(ImmutableDictionary previousVariableContainer, AppianScriptContext rootContext) {
    Value<?> configuredIntervalValue = previousVariableContainer.get(TIMER_KEY);

    int configuredIntervalMillis = !Value.isNull(configuredIntervalValue)
        ? configuredIntervalValue.intValue()
        : -1;

    if (configuredIntervalMillis <= 0) {
      return null;
    }

    return TimerInterval.get(configuredIntervalMillis, isAsyncGridEnabled(rootContext));
  }

  private boolean isAsyncGridEnabled(AppianScriptContext rootContext) {
    Value<?> includeAsyncGridsValue = rootContext.getExpressionEnvironment()
        .getSettingsProvider()
        .getClientFeatures(rootContext)
        .get(ASYNC_GRIDS_FEATURE_NAME);
    // True only when the feature value exists and is boolean true.
    return includeAsyncGridsValue != null && includeAsyncGridsValue.booleanValue();
  }

  /**
   * Adds the timer name once per pass to a map shared through eval state; when eval state has no
   * such entry, no timer is requested at all.
   */
  private void requestLocalVariableTimer(TimerInterval timerInterval, EvalPath evalPath, AppianScriptContext context) {
    String timerName = timerInterval.getName();
    Value requestedTimersValue = evalPath.getEvalStateOrNull(TIMER_REQUEST_KEY);
    if (Value.isNull(requestedTimersValue)) {
      return;
    }

    ContextReference requestedTimersContextReference = (ContextReference) requestedTimersValue.getValue();
    ImmutableDictionary requestedTimersMap = (ImmutableDictionary) requestedTimersContextReference.dereference().getValue();
    // A first check without the lock avoids synchronizing when the name is already present.
    if (requestedTimersMap != null && requestedTimersMap.containsKey(timerName)) {
      return;
    }

    // The value of the requestedTimersReference is a map where the keys correspond to the timer interval names
    // the keys represent timers that have already been registered in the current pass.
    // Use the existing map if it exists; otherwise, create a new one
    // The actual time interval values are stored elsewhere in the variable container map where
    // we store the set local variable storage state values
    // Synchronize on the values that are shared across parallel script contexts (i.e. the top-level script context)
    synchronized (context.getAppianTopParent()) {
      // The map is read again under the lock, because another context may have written it after
      // the first check.
      requestedTimersMap = (ImmutableDictionary) requestedTimersContextReference.dereference().getValue();
      if (requestedTimersMap == null) {
        requestedTimersMap = ImmutableDictionary.of(timerName, Value.TRUE);
      } else {
        if (requestedTimersMap.containsKey(timerName)) {
          return;
        }
        requestedTimersMap = requestedTimersMap.set(timerName, Value.TRUE);
      }

      requestedTimersContextReference.setValue(
          Type.MAP.valueOf(requestedTimersMap),
          evalPath.getCurrentSaveRequestNotNull(),
          evalPath.getLocalSideEffectListener(),
          evalPath.getSaveRequest());
    }
  }

  /**
   * Looping functions only notify the handler that an assignment happened; other cases pass a
   * LocalVariableInfo with the value and source position.
   */
  private void recordLocalVariableAssignment(EvalPath evalPath, Id parseIdAlias, boolean skipWritingToContext, Value<?> newStoreValue) {
    if (evalPath.hasLetAssignmentHandler() && evalPath.isFinalEvalPass()) {
      LetAssignmentHandler handler = evalPath.getLetAssignmentHandler();
      if (evalPath.insideLoopingFunction()) {
        handler.onLoopingFnLocalVariableAssignment();
      } else {
        LocalVariableInfo info = createLocalVariableInfo(parseIdAlias, newStoreValue, parseTree, id, skipWritingToContext);

        handler.onLocalVariableAssignment(info, parseIdAlias);
      }
    }
  }

  /**
   * A timer counts as fired only when the top parent's activated-timer map contains its name; a
   * metric is logged for that interval in that case.
   */
  private boolean checkForTimerTrigger(TimerInterval timerInterval, AppianScriptContext context) {
    Value activatedTimersValue = context.getAppianTopParent()
        .getAttributeOrNull(UiSourceBindings.FLOW_LV_TIMER_ACTIVATED);

    if (Value.isNull(activatedTimersValue)) {
      return false;
    }

    ImmutableDictionary activatedTimers = Type.MAP.castStorage(activatedTimersValue, context);
    if (!activatedTimers.containsKey(timerInterval.getName())) {
      return false;
    }

    timerInterval.logProductMetricForInterval();
    return true;
  }

  /**
   * Reads the previous container from the root context attribute, or from managed storage at the
   * managed storage key and then the binding key. Returns an empty dictionary for new storage or a
   * null result, so callers can call get without null checks.
   */
  private ImmutableDictionary getPreviousVariableContainer(Id parseIdAlias, AppianScriptContext rootContext) {
    Value<ImmutableDictionary> previousVariableContainerValue;
    if (managedStorageRef == null) {
      previousVariableContainerValue = rootContext.getAttributeOrNull(parseIdAlias);
    } else if (loadStorageInfo.isNewlyInitialized()) {
      previousVariableContainerValue = null;
    } else {
      final Referable base = managedStorageRef.getReferable();
      Value<?> bindingKey = getBindingKey(id);
      // This path is the same one getLoadBindingManagedStorageRef builds for writes and clears.
      Select.SelectReferable referable = Select.SelectReferable.composeReferable(base, new Value[]{loadStorageInfo.getManagedStorageKey(), bindingKey});
      try {
        previousVariableContainerValue = referable.dereference().getRuntimeValue();
      } catch (Exception e) {
        // A dereference failure on the storage path is wrapped with the referable's description
        // instead of being treated as empty.
        throw new IllegalStateException("Failed to dereference " + referable + ". Is the load storage being manually manipulated?", e);
      }
    }

    if (Value.isNull(previousVariableContainerValue)) {
      return ImmutableDictionary.empty();
    }

    return previousVariableContainerValue.getValue();
  }

  /**
   * Returns 0 without a refresh interval tree. A precomputed seconds value is scaled, so 30 gives
   * 30000. Otherwise the tree is evaluated and its result read as minutes, so 0.5 gives 30000.
   */
  private int computeRefreshIntervalMilliseconds(VariableConfig config, EvalPath evalPath, Value<?> newValue) throws ScriptException {
    Tree tree = config.getRefreshIntervalTree();
    if (tree == null) {
      return 0;
    }

    Integer refreshIntervalSeconds = config.getRefreshIntervalSeconds();
    if (refreshIntervalSeconds != null) {
      return refreshIntervalSeconds * MILLISECONDS_PER_SECOND;
    }

    Value<?> refreshIntervalValue;
    if (tree.isLiteral()) {
      refreshIntervalValue = tree.eval(evalPath, previousLetContext);
    } else {
      // A non-literal interval is evaluated with the new value bound under FV_VALUE_ID, so the
      // interval can depend on that value.
      AppianBindings fvBindings = new AppianBindings(RefreshVariable.FV_VALUE_ID, newValue);
      AppianScriptContext fvContext = AppianScriptContextBuilder.init()
          .parent(previousLetContext)
          .bindings(fvBindings)
          .build();
      refreshIntervalValue = tree.eval(evalPath.addKeyword("refreshInterval"), fvContext);
    }

    int returnValue;
    if (Value.isNull(refreshIntervalValue)) {
      returnValue = 0;
    } else {
      Value<Double> refreshIntervalDoubleValue = Type.DOUBLE.cast(refreshIntervalValue, previousLetContext);
      // A value that casts to a null double is treated like a missing interval and yields 0.
      returnValue = Value.isNull(refreshIntervalDoubleValue) ?
          0 :
          convertMinutesToMilliseconds(refreshIntervalDoubleValue.getValue());
    }

    return returnValue;
  }

  /**
   * Takes the source position from the first prepended token when one exists, otherwise from the
   * parse tree source. An AsyncValue is reported with the null type and value and the async flag
   * set.
   */
  private static LocalVariableInfo createLocalVariableInfo(
      Id parseIdAlias,
      Value<?> newStoreValue,
      Tree parseTree,
      Id id,
      boolean isWithlikeVariable) {
    TokenText keywordTokenText = parseTree.getPrependSourceAsDeque() == null || parseTree.getPrependSourceAsDeque().isEmpty()
        ? parseTree.getSource()
        : parseTree.getPrependSourceAsDeque().peekFirst();
    int lexicalIndex = keywordTokenText.getLexicalIndex();
    int lineNumber = keywordTokenText.getLine();
    if (newStoreValue instanceof AsyncValue) {
      return new LocalVariableInfo(
          id,
          Type.NULL,
          Type.NULL.nullValue(),
          parseIdAlias,
          lexicalIndex,
          lineNumber,
          isWithlikeVariable,
          true);
    } else {
      // With-like variables are reported with their dereferenced value.
      Value value = isWithlikeVariable
          ? newStoreValue.dereference()
          : newStoreValue;
      return new LocalVariableInfo(
          id,
          value.getType(),
          value,
          parseIdAlias,
          lexicalIndex,
          lineNumber,
          isWithlikeVariable,
          false);
    }
  }

  /**
   * Requires the "value" key, stores the container, then returns a reference selecting "value"
   * inside it. When a timer entry is present, the reference is wrapped read-only with
   * INVALID_SAVE_INTO_INTERVAL_LOCAL_VAR, so saves into interval-refreshed variables fail.
   */
  private Value storeStateAndCreateContextReference(Id parseIdAlias, AppianScriptContext rootContext, Map<String, Value> newVariableContainer) {
    if (!newVariableContainer.containsKey(STORE_VALUE_KEY)) {
      throw new IllegalStateException("Value does not exist, unable to create context reference.");
    }

    Referable variableContainerReference = storeState(parseIdAlias, rootContext, newVariableContainer);

    Select.SelectReferable storeValueReference = Select.SelectReferable.composeReferable(variableContainerReference, new Value[]{Type.STRING.valueOf(STORE_VALUE_KEY)});
    ContextReference storeValueContextReference = SerializableContextReference.create(storeValueReference, storeValueReference.getContext(), super.id);
    Value<Referable> storeValueContextReferenceValue = Type.CONTEXT_REFERENCE.valueOf(storeValueContextReference);

    boolean isUsingRefreshInterval = newVariableContainer.containsKey(TIMER_KEY);
    if (isUsingRefreshInterval) {
      return Type.CONTEXT_REFERENCE.valueOf(
          new ReadOnlyContextReference(
              super.id,
              storeValueContextReferenceValue,
              newLetContext,
              ErrorCode.INVALID_SAVE_INTO_INTERVAL_LOCAL_VAR));
    } else {
      return storeValueContextReferenceValue;
    }
  }

  /**
   * Without managed storage, the container is set as an attribute under the alias and referenced
   * by id. With managed storage, it is written under the top-level load storage lock, recording
   * lock wait time, and the referable transformed by the set is returned.
   */
  private Referable storeState(Id parseIdAlias, AppianScriptContext rootContext, Map<String, Value> newVariableContainer) {
    ImmutableDictionary variableContainer = ImmutableDictionary.of(newVariableContainer);
    Value<ImmutableDictionary> variableContainerValue = Type.MAP.valueOf(variableContainer);
    if (managedStorageRef == null) {
      rootContext.setAttribute(parseIdAlias, variableContainerValue, Tree.createCallSiteInfo(parseTree, newLetContext, evalPath));
      return new IdReferable(parseIdAlias, rootContext);
    } else {
      ContextReference loadBindingManagedStorageRef = getLoadBindingManagedStorageRef();
      Type<?> cast = variableContainerValue.getType();
      AppianScriptContextTop appianTopParent = newLetContext.getAppianTopParent();
      Referable transformedReferable;
      Object loadStorageSyncObject = appianTopParent.getLoadStorageSyncState();
      long lockWaitStart = System.nanoTime();
      synchronized (loadStorageSyncObject) {
        appianTopParent.recordSyncStateWait(lockWaitStart, System.nanoTime());
        // The reference is aliased to the container's MAP type before the value is set.
        ContextReference loadBindingManagedStorageRefWithProperCast = loadBindingManagedStorageRef.alias(cast, false);
        SetValueResult<ContextReference> setValueResult = loadBindingManagedStorageRefWithProperCast.setValue(variableContainerValue, evalPath.getCurrentSaveRequestNotNull(),
            evalPath.getLocalSideEffectListener(), evalPath.getSaveRequest());
        transformedReferable = setValueResult.getTransformedReferable();
      }
      return transformedReferable;
    }
  }

  /**
   * Mirrors storeState: it removes the attribute, or overwrites non-null managed storage with an
   * empty dictionary under the same lock, so a concurrent store is not overwritten mid-read.
   */
  private void clearState(EvalPath evalPath, AppianScriptContext rootContext, Id parseIdAlias) {
    if (managedStorageRef == null) {
      rootContext.removeAttributeWithoutReturningValue(parseIdAlias);
    } else {
      ContextReference loadBindingManagedStorage = getLoadBindingManagedStorageRef();

      // make sure this doesn't get overwritten
      // Synchronize on the values that are shared across parallel script contexts (i.e. the top-level script context)
      AppianScriptContextTop appianTopParent = newLetContext.getAppianTopParent();
      Object loadStorageSyncObject = appianTopParent.getLoadStorageSyncState();
      long lockWaitStart = System.nanoTime();
      synchronized (loadStorageSyncObject) {
        appianTopParent.recordSyncStateWait(lockWaitStart, System.nanoTime());
        Value loadBindingManagedStorageValue = loadBindingManagedStorage.getValue();
        if (!Value.isNull(loadBindingManagedStorageValue)) {
          loadBindingManagedStorage.setValue(ImmutableDictionary.emptyValue(), evalPath.getCurrentSaveRequestNotNull(), evalPath.getLocalSideEffectListener(), evalPath.getSaveRequest());
        }
      }
    }
  }

  /**
   * Runs all four checks without short-circuiting, so each writes its new hash or value into the
   * new container and records its own metric; any change triggers a refresh.
   */
  private boolean processDependencies(
      VariableConfig config,
      ImmutableDictionary previousVariableContainer,
      Map<String, Value> newVariableContainer,
      AppianScriptContext rootContext) {
    boolean implicitDependenciesChanged = didDependenciesChange(config.getImplicitDependencies(),
            previousVariableContainer, newVariableContainer, IMPLICIT_DEPENDENCIES_KEY);
    ProductMetricsPortableUtils.recordProductMetricIfTrue(implicitDependenciesChanged, "localVariables.refresh.varChange.referencedVarChange");

    boolean explicitDependenciesChanged = didDependenciesChange(config.getExplicitDependencies(),
            previousVariableContainer, newVariableContainer, EXPLICIT_DEPENDENCIES_KEY);
    ProductMetricsPortableUtils.recordProductMetricIfTrue(explicitDependenciesChanged, "localVariables.refresh.varChange.varChange");

    boolean hiddenDependenciesChanged = didDependenciesChange(config.getHiddenDependencies(),
            previousVariableContainer, newVariableContainer, HIDDEN_DEPENDENCIES_KEY);
    ProductMetricsPortableUtils.recordProductMetricIfTrue(hiddenDependenciesChanged, "localVariables.varChange.hiddenDependencyChange");

    boolean refreshAfterDependenciesChanged = checkRefreshAfterDependencies(config.getRefreshAfterDependencies(), previousVariableContainer,
        newVariableContainer, rootContext);

    return implicitDependenciesChanged || explicitDependenciesChanged || hiddenDependenciesChanged || refreshAfterDependenciesChanged;
  }

  /**
   * An empty list returns false and writes no hash. Otherwise the new hash is always stored.
   * Example: the first pass has no old hash and returns true, and a later pass with equal values
   * returns false.
   */
  private boolean didDependenciesChange(
          List<ContextReference> dependencies,
          ImmutableDictionary previousVariableContainer,
          Map<String, Value> newVariableContainer,
          String dependenciesKey) {
    if (dependencies.isEmpty()) {
      return false;
    }

    boolean hasOldDependencies = !Value.isNull(previousVariableContainer.get(dependenciesKey));

    String newHash = calculateHashOfDependencies(dependencies, newVariableContainer);
    newVariableContainer.put(dependenciesKey, Type.STRING.valueOf(newHash));

    if (!hasOldDependencies) {
      // No previous dependency hash is treated as a change
      return true;
    }

    String oldDependenciesHash = (String) previousVariableContainer.getAtKey(dependenciesKey);
    return !newHash.equals(oldDependenciesHash);
  }

  /**
   * Feeds each dependency's 64-bit value hash into one digest in list order, so the same values in
   * another order give a different hash. Invalid variables still propagate, and async or
   * unreadable dependencies contribute a marker string instead.
   */
  private String calculateHashOfDependencies(List<ContextReference> dependencies, Map<String, Value> newVariableContainer) {
    try (DigestingByteArrayOutputStream dbaos = new DigestingByteArrayOutputStream()) {
      for (ContextReference d : dependencies) {
        try {
          long hash = d.dereference().getRuntimeValue().calculate64BitHash();
          dbaos.writeLong(hash);
        } catch (InvalidVariableException | InvalidVariableScriptException e) {
          // Invalid variable script exceptions will be thrown when referencing an invalid local variable.
          throw e;
        } catch (AsyncValueSignal e) {
          dbaos.writeString(ASYNC_VALUE_DEP);
          newVariableContainer.put(ASYNC_VALUE_DEPENDENCY_KEY, Value.TRUE);
        } catch (IndexOutOfBoundsException | IllegalArgumentException
            | OperationNullException | InvalidIndexException | NullPointerException e) {
          dbaos.writeString(MISSING_DEP);
        }
      }
      return Long.toHexString(dbaos.getDigest());
    }
  }

  /**
   * For each non-null option, stores the current value under the option name. A change counts only
   * when a previous value existed and differs, so the first pass just sets a baseline; every
   * option is processed so all baselines are updated.
   */
  private boolean checkRefreshAfterDependencies(Set<RefreshVariable.RefreshAfterOption> refreshAfterDependencies, ImmutableDictionary previousVariableContainer,
                                      Map<String, Value> newVariableContainer, AppianScriptContext rootContext) {
    if (refreshAfterDependencies.isEmpty()) {
      return false;
    }

    boolean foundRefresh = false;

    for (RefreshVariable.RefreshAfterOption option : refreshAfterDependencies) {
      if(option != null) {
        Value oldRefreshAfterValue = previousVariableContainer.get(option.name());
        Value newRefreshAfterValue = ContextReference.createFor(option.getId(), rootContext).dereference();

        newVariableContainer.put(option.name(), newRefreshAfterValue);
        if (!Value.isNull(oldRefreshAfterValue) && !newRefreshAfterValue.getValue().equals(oldRefreshAfterValue.getValue())) {
          // The option's metric, when it has one, is recorded for each changed option.
          option.getMetric().ifPresent(metricKey -> ProductMetricsPortableUtils.recordData(metricKey));
          foundRefresh = true;
        }
      }
    }

    return foundRefresh;
  }

  private static IssuedException incorrectIntervalException() {
    return new IssuedException(
        "Invalid value for \"refreshInterval\". \"refreshInterval\" must be null or one of the following values: 0.5, 1, 2, 3, 4, 5, 10, 30, or 60.");
  }

  private static int convertMinutesToMilliseconds(double minutes) {
    // Example: 0.5 minutes times 60 times 1000 gives 30000 ms; the cast truncates any fractional
    // milliseconds.
    return (int) (minutes * SECONDS_PER_MINUTE * MILLISECONDS_PER_SECOND);
  }

  /**
   * Evaluates with no previous value and no dependency listener, then adds the result's memory
   * weight to the tracker at this tree's call site.
   */
  private Value evaluateAsWith(
      Tree tree,
      EvalPath evalPath,
      AppianScriptContext newLetContext,
      MemoryWeightTracker memoryWeightTracker,
      VariableConfig config) throws ScriptException {
    Value<?> underlyingValue = evaluateTree(evalPath, tree, newLetContext, addPreviousValueToScriptContext(
            evalPath.isInsideSysRule(), null, config), true);
    memoryWeightTracker.add(underlyingValue.getMemoryWeight(), Tree.createCallSiteInfo(tree, newLetContext, evalPath));
    return underlyingValue;
  }

  /**
   * A null tree yields a null value. Non-literal trees get the "value" keyword added to the path
   * and, unless evaluated as with, the dependency listener. Dynamic results are always rejected,
   * and id references are rejected for stored variables.
   */
  private Value evaluateTree(
      EvalPath evalPath,
      Tree tree,
      AppianScriptContext context,
      AppianScriptContext newContextToEvalIn,
      boolean isEvaluatingAsWith) throws ScriptException {
    if (tree == null) return Type.NULL.nullValue();
    EvalPath newEvalPath = evalPath;
    if (!tree.isLiteral()) {
      newEvalPath = newEvalPath.addKeyword(LocalVariablesAssignment.STORE_VALUE_KEY);
      if (!isEvaluatingAsWith) {
        newEvalPath = newEvalPath.localVariablesAssignmentDependencyListener(dependencyListener);
      }
    }

    Value<?> storeValue = tree.eval(newEvalPath, newContextToEvalIn, context);

    if (storeValue.dereference().isDynamicValue()) {
      throw new ExpressionRuntimeException(ErrorCode.BIND_ONLY_ALLOWED_IN_LOAD_FUNCTION);
    } else if (!isEvaluatingAsWith && isIdReference(storeValue)) {
      throw new ExpressionRuntimeException(ErrorCode.CANNOT_USE_ID_REFERABLE_AS_LOCAL_VAR, id);
    }

    return storeValue;
  }

  private ContextReference getLoadBindingManagedStorageRef() {
    return getLoadBindingManagedStorageRef(null);
  }

  /**
   * Builds a serializable reference into managed storage at the managed storage key, the binding
   * key and an optional index; both storeState and clearState use the form without an index.
   */
  private ContextReference getLoadBindingManagedStorageRef(Value index) {
    Referable base = managedStorageRef.getReferable();
    Value<?> bindingKey = getBindingKey(id);
    Referable referable;
    if (index == null) {
      referable = Select.SelectReferable.composeReferable(base, new Value[]{loadStorageInfo.getManagedStorageKey(), bindingKey});
    } else {
      referable = Select.SelectReferable.composeReferable(base, new Value[]{loadStorageInfo.getManagedStorageKey(), bindingKey, index});
    }
    return SerializableContextReference.create(referable, base.getContext(), null, false, id);
  }

  private boolean isIdReference(Value<?> storeValue) {
    // True for a scalar or a list of ID_REFERENCE.
    return storeValue != null && Type.isListOrScalarOf(storeValue.getType(), Type.ID_REFERENCE);
  }

  private void assertNotInsideLoopingFunction() {
    // Managed storage skips the looping-function check, and system rules get their own error code.
    if (managedStorageRef != null) {
      return;
    }

    if (evalPath.isInsideSysRule()) {
      evalPath.assertNotInsideLoopingFunction(ErrorCode.CANNOT_USE_THIS_RULE_INSIDE_LOOPING_FUNCTION);
    } else {
      evalPath.assertNotInsideLoopingFunction(ErrorCode.INVALID_LOCAL_VARIABLE_INSIDE_LOOPING_FUNCTION, id);
    }
  }

  private static Value<?> getBindingKey(Id id) {
    return Type.STRING.valueOf(id.getOriginalKey());
  }

  /**
   * The previous value is bound under FV_PREVIOUS_VALUE_ID only inside a system rule whose config
   * uses it, with a missing value replaced by a typed null; otherwise the previous let context is
   * returned unchanged.
   */
  private AppianScriptContext addPreviousValueToScriptContext(boolean inSysRule, Value<?> previousValue, VariableConfig config) {
    if (inSysRule && config.usesPreviousValue()) {
      Value finalPreviousValue = previousValue == null ? Type.NULL.nullValue() : previousValue;
      AppianBindings fvBindings = new AppianBindings(RefreshVariable.FV_PREVIOUS_VALUE_ID, finalPreviousValue);
      return AppianScriptContextBuilder.init()
          .parent(previousLetContext)
          .bindings(fvBindings)
          .build();
    }

    return previousLetContext;
  }
}
