/*
 * Evaluates a function whose leading arguments each define one local variable and whose last
 * argument is the result. eval00 first resolves every definition to a local-domain Id.
 * processBindings then builds a chain of contexts, each adding one binding backed by a
 * PlaceholderFuture, and runs the assignments serially or partly in parallel as the schedule
 * decides. The result tree is evaluated in the innermost context, and every future is awaited
 * before eval00 returns or rethrows. When the eval path carries load storage, a bucket under the
 * managed storage key is created or repaired under a shared lock first. Subclasses supply the
 * function name and the assignment objects, and discover walks the same shape for static analysis.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.SetValueResult;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianRuntimeExceptionExceptionHandler;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalPathSegmentEncoder;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.Schedule;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.UndeclaredExceptionFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExecutorProvider;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public abstract class AbstractLetFunction extends PublicSpecialFunction {
  /**
   * Public constant fixed at false; the evaluation in this class does not read it.
   */
  public static final boolean LAZY_EVALUATION_ENABLED = false;

  private static final Domain DEFAULT_DOMAIN = Domain.LOCAL;
  /**
   * Unmodifiable set of the three lower-case function names listed here; the class itself does not
   * consult it.
   */
  public static final Set<String> LOCAL_DEFINITION_FUNCTIONS =
    Collections.unmodifiableSet(
      new HashSet<>(
        Arrays.asList(
          "with",
          "load",
          "localvariables"
        )
      )
    );

  /**
   * Cache filled by the first getKeywordsAsIds call with two or more arguments. Later calls return
   * it and ignore the body they are passed.
   */
  private List<Id> keywordsAsIds;

  public AbstractLetFunction(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Copy constructors delegate to the superclass, which produces a variant with a different cast
   * type or a different body.
   */
  protected AbstractLetFunction(AbstractLetFunction copy, Type castType) {
    super(copy, castType);
  }

  protected AbstractLetFunction(AbstractLetFunction copy, Tree[] body) {
    super(copy, body);
  }

  /**
   * The final argument is the result, so a keyword at index body.length - 1 means the caller wrote
   * it as a named definition. For example, with three arguments, a keyword at index 2 raises a
   * parse error naming that keyword.
   */
  private void validateNoKeywordForResult(Tree[] body) {
    if (keywords == null) {
      return;
    }
    int length = body.length - 1;
    String resultKeyword = keywords[length];
    if (resultKeyword != null) {
      throw new ParseTreeException(
        getFunctionName(true) + " expects final parameter to be its result value, not a definition of local variable '" + resultKeyword + "'.")
        .inSpan(this)
        .inFunction(new Id(getFunctionName(false)));
    }
  }

  /**
   * The body length is checked before anything else, so that an empty call produces a parse error
   * before any keyword array is indexed.
   */
  final Value eval00(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    if (body == null || body.length == 0) {
      throw new ParseTreeException("Too few parameters for " + getFunctionName(false) + " function; expected 1 or more parameters.").inSpan(this)
        .inFunction(new Id(getFunctionName(false)));
    }
    validateNoKeywordForResult(body);
    // Number of definitions. For example, with four arguments there are three bindings, and
    // body[3] is the result.
    int length = body.length - 1;
    @SuppressWarnings("unchecked")
    PlaceholderFuture<Value>[] placeholderFutures = new PlaceholderFuture[length];
    // Resolved with a handler that rethrows, so the first bad or duplicate definition aborts
    // evaluation here.
    Id[] keywordIds = getKeywords(body);
    EvalPath updatedEvalPath;
    AppianScriptContext contextWithLetBindings;

    // The tracker is created before the bindings run and is popped in the outer finally, so it is
    // released even when binding or body evaluation throws.
    MemoryWeightTracker memoryWeightTracker = new MemoryWeightTracker(context.getAppianTopParent(), evalPath);
    try {
      ProcessedBindings processedBindings = processBindings(evalPath, context, keywordIds, body, placeholderFutures, memoryWeightTracker);
      contextWithLetBindings = processedBindings.getContextWithBindings();
      updatedEvalPath = processedBindings.getUpdatedEvalPath();

      try {
        Type outputType = getCastType();
        Tree returnTree = body[length];
        // In parallel mode a failure may be stored in a future rather than thrown. Surfacing
        // pending exceptions here keeps the body from running on a failed binding.
        for (PlaceholderFuture<Value> placeholderFuture : placeholderFutures) {
          if (placeholderFuture != null) {
            placeholderFuture.handlePendingException();
          }
        }
        Value letReturnValue = evaluateLetBody(updatedEvalPath, length, contextWithLetBindings, outputType, returnTree);
        // The body may finish without reading every binding, so futures still running in parallel
        // are joined before the value is returned.
        waitForFutureCompletion(placeholderFutures);
        return letReturnValue;
      } catch (Throwable t) {
        // Futures are joined on failure too, so no worker is still writing into these contexts
        // after the exception leaves this method.
        waitForFutureCompletion(placeholderFutures);
        throw UndeclaredExceptionFactory.throwPending(t);
      } finally {
        // Runs on success and failure alike, so the parent metrics always reflect this call's
        // bindings.
        addSnapshotsToParentMetrics(placeholderFutures, context.getExpressionEnvironment().getReevaluationMetrics());
      }
    } finally {
      memoryWeightTracker.pop();
    }
  }

  /* Blocks until every spawned future has completed. */
  private void waitForFutureCompletion(PlaceholderFuture<Value>[] placeholderFutures) {
    for (PlaceholderFuture<Value> placeholderFuture : placeholderFutures) {
      if (placeholderFuture != null) {
        placeholderFuture.get();
      }
    }
  }

  /* Collect the children's snapshot metrics. */
  private void addSnapshotsToParentMetrics(PlaceholderFuture[] placeholderFutures, ReevaluationMetrics parentMetrics) {
    // Clear the parent's params.
    parentMetrics.clearParams();
    for (PlaceholderFuture placeholderFuture : placeholderFutures) {
      if (placeholderFuture != null) {
        parentMetrics.addParam(placeholderFuture.getMetricsSnapshot());
      }
    }
  }

  /**
   * The result tree is evaluated with the function's cast type, under an eval path keyed by
   * function name and index length. For example, with three arguments the result path gets key
   * index 2, just after the binding indices 0 and 1.
   */
  private Value evaluateLetBody(EvalPath evalPath, int length, AppianScriptContext contextWithLetBindings, Type outputType, Tree returnTree)
    throws ScriptException {
    ReevaluationMetrics reevaluationMetrics = contextWithLetBindings.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      return returnTree.withCastType(outputType).eval(evalPath.addKeyword(getFunctionName(false), length), contextWithLetBindings);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  @Override
  public boolean supportsDynamicKeywords() {
    return true;
  }

  /**
   * Private form that rethrows every reported problem instead of collecting it.
   */
  private Id[] getKeywords(Tree[] body) {
    return getKeywords(body, (pte) -> {
      throw pte;
    });
  }

  // Gets the keywords, but represented as Id objects
  public List<Id> getKeywordsAsIds(Tree[] body, AppianRuntimeExceptionExceptionHandler pstExceptionHandler) {
    if (keywordsAsIds == null) {
      int length = body.length - 1;
      if (length < 1) {
        return Collections.emptyList();
      }
      List<Id> keywordIds = new ArrayList<>(length);
      for (int i = 0; i < length; i++) {
        String keyword = (keywords != null && i < keywords.length) ? keywords[i] : null;
        try {
          Id id = getId(body, i, keyword);
          keywordIds.add(id);
        } catch (ParseTreeException pte) {
          pstExceptionHandler.accept(pte);
          keywordIds.add(null);/* placeholder -we reported the error, but this fills in a null.
                The loop makes an attempt to resolve as many as possible. */
        }
      }
      keywordsAsIds = Collections.unmodifiableList(keywordIds);
    }
    return keywordsAsIds;
  }

  public Id[] getKeywords(Tree[] body, AppianRuntimeExceptionExceptionHandler exceptionHandler) {
    // Copies the cached list into a fresh array, so the domain rewrites below never touch the
    // cached Ids.
    Id[] keywordIds = getKeywordsAsIds(body, exceptionHandler).toArray(new Id[0]);
    Set<Id> keywordsUsed = new HashSet<>();
    for (int i = 0; i < keywordIds.length; i++) {
      try {
        String keyword = (keywords != null && i < keywords.length) ? keywords[i] : null;
        Id id = keywordIds[i];
        if (id != null) {
          try {
            // If the domain is rejected and the handler returns, the Id keeps its original domain
            // and still goes through the duplicate check.
            id = localDomain(id);
          } catch (ParseTreeException pte) {
            exceptionHandler.accept(pte.inSpan(this).inFunction(new Id(getFunctionName(false))));
          }
        }
        // The check runs after domain normalisation, so a and local!a count as the same name. For
        // example, with(local!a: 1, a: 2, x) reports KEYWORD_DUPLICATE_LOCAL on the second
        // definition.
        boolean uniqueKeyword = keywordsUsed.add(id);
        if (!uniqueKeyword) {
          throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE_LOCAL, keyword).inSpan(this).inFunction(new Id(getFunctionName(false)));
        }
        keywordIds[i] = id;
      } catch (ExpressionRuntimeException e) {
        exceptionHandler.accept(e);
        // The handler may swallow the error. Nulling the slot then marks this definition as
        // unusable while the loop goes on to check the rest.
        keywordIds[i] = null;
      }
    }
    return keywordIds;
  }

  /*
   * Validates that the specified variable id exists in the expected domain, and replaces the default domain with a literal reference for consistency.
   */
  protected Id localDomain(Id id) {
    // A bare name takes the default local domain, so a becomes an Id in Domain.LOCAL with the same
    // original key.
    if (id.isDefaultDomain()) {
      return new Id(DEFAULT_DOMAIN, id.getOriginalKey());
    }

    // Ids in any other standard domain pass through unchanged. A non-standard domain raises a
    // parse error that has no span yet, and callers attach the span.
    if (id.getDomain().isStandard()) {
      return id;
    }

    throw new ParseTreeException("Cannot define variable in domain [" + id.getDomain() + "]");
  }

  private Id getId(Tree[] body, int bodyIndex, String keyword) {
    // An explicit keyword wins over the argument tree. In a: 10 the name comes from the keyword
    // and the 10 is its value.
    if (keyword != null) {
      return new Id(keyword);
    }
    Tree potentialIdTree = body[bodyIndex];
    if (potentialIdTree instanceof IsVariable) {
      Id id = potentialIdTree.getId();
      if (id != null) {
        return id;
      }
    }
    // The parameter number in the message is one-based. For example, a bad first argument at
    // bodyIndex 0 reports "Parameter: 1".
    throw new ParseTreeException("A variable is incorrectly defined. " + "Parameter: " + (bodyIndex + 1) + ". "
      + "Expected syntax: " + getFunctionName(false) + "(local!a, ..., expr) or " + getFunctionName(false) + "(local!a:10, ..., expr)").inSpan(this)
      .inFunction(new Id(getFunctionName(false)));
  }

  /**
   * Returns a split point config for the function
   */
  protected SplitPointConfig getSplitPointConfig(
    EvalPath splitPointEvalPath,
    AppianScriptContext scriptContext,
    AbstractLetAssignment[] letAssignments,
    EvalPath[] childEvalPaths) {
    // Overridable hook. By default the decision whether, and which, assignments run in parallel is
    // delegated to Schedule.
    return Schedule.isParallelScheduled(splitPointEvalPath, scriptContext, letAssignments, childEvalPaths, this);
  }

  /**
   * Carries two results out of processBindings: the innermost context, which sees every binding,
   * and the eval path, which may have been replaced by one pointing at initialised load storage.
   */
  private static final class ProcessedBindings {

    private final AppianScriptContext contextWithBindings;
    private final EvalPath updatedEvalPath;
    private final MemoryWeightTracker memoryWeightTracker;

    public ProcessedBindings(AppianScriptContext contextWithBindings, EvalPath updatedEvalPath, MemoryWeightTracker memoryWeightTracker) {
      this.contextWithBindings = contextWithBindings;
      this.updatedEvalPath = updatedEvalPath;
      this.memoryWeightTracker = memoryWeightTracker;
    }

    public AppianScriptContext getContextWithBindings() {
      return contextWithBindings;
    }

    public EvalPath getUpdatedEvalPath() {
      return updatedEvalPath;
    }

    public MemoryWeightTracker getMemoryWeightTracker() {
      return memoryWeightTracker;
    }
  }

  private ProcessedBindings processBindings(
    EvalPath originalEvalPath,
    AppianScriptContext context,
    Id[] keywordIds,
    Tree[] body,
    PlaceholderFuture<Value>[] placeholderFutures,
    MemoryWeightTracker memoryWeightTracker) {
    // May rewrite the eval path. Storage that was just created or repaired gets a new reference,
    // and each binding's path must be built from it.
    LoadStorageInfo loadStorageInfo = getLoadStorageInfo(originalEvalPath, keywordIds, context);
    EvalPath evalPath = loadStorageInfo != null ? loadStorageInfo.getEvalPath() : originalEvalPath;
    ContextReference managedStorageRef = evalPath.getLoadStorage();

    AppianScriptContext letContext = context;
    AppianScriptContext newLetContext;
    String contextName = getFunctionName(true);
    String parseId = getParseId(evalPath, context);

    int length = body.length - 1;
    AbstractLetAssignment[] letAssignments = new AbstractLetAssignment[length];
    AppianScriptContext[] newLetContexts = new AppianScriptContext[length];
    EvalPath[] evalPaths = new EvalPath[length];
    for (int i = 0; i < length; i++) {
      Id id = keywordIds[i];
      // True when a position has no keyword, which means it was written as a bare variable with no
      // value. This flag is passed in generateLet's isRequired position.
      boolean useNullInitializer = (keywords == null) || (keywords[i] == null);
      // The callback charges time spent blocked on this future to the top context, as parent wait
      // time plus one wait instance.
      PlaceholderFuture<Value> placeholderFuture = new PlaceholderFuture<>(id, waitTime -> {
        AppianScriptContextTop topContext = context.getAppianTopParent();
        topContext.recordParentWaitMs(waitTime);
        topContext.recordParallelWaitInstance();
      });
      placeholderFutures[i] = placeholderFuture;
      AppianBindings newLetBindings = createLetBindings(id, placeholderFuture);
      // Each new context's parent is the previous binding's context, so the value expression of
      // binding i can see bindings 0 through i-1 but not later ones.
      newLetContext = AppianScriptContextBuilder.init().parent(letContext).bindings(newLetBindings).domain(DEFAULT_DOMAIN).name(contextName).build();
      newLetContexts[i] = newLetContext;
      evalPaths[i] = evalPath.addLoadBindingKey(id, i);
      // generateLet receives both the context that holds this binding and the context before it,
      // because the value must be computed without its own binding in scope.
      letAssignments[i] = generateLet(
        evalPaths[i],
        newLetContext,
        this,
        context,
        loadStorageInfo,
        managedStorageRef,
        letContext,
        id,
        body[i],
        i,
        useNullInitializer,
        placeholderFuture,
        memoryWeightTracker,
        parseId
      );

      letContext = newLetContext;
    }
    // The scheduler is given the innermost context and every assignment, so it can judge
    // dependencies between bindings before any of them runs.
    SplitPointConfig scheduleConfig = getSplitPointConfig(evalPath, letContext, letAssignments, evalPaths);
    if (scheduleConfig.isSerial()) {
      executeSerial(evalPaths, length, letAssignments, newLetContexts, placeholderFutures);
    } else {
      ExecutorProvider executorProvider = context.getExpressionEnvironment().getExecutorProvider();
      executeParallel(evalPaths, length, letAssignments, newLetContexts, placeholderFutures, scheduleConfig, executorProvider, context,
        originalEvalPath);
    }
    // letContext is now the last context in the chain, which is the one the result expression
    // needs.
    return new ProcessedBindings(letContext, evalPath, memoryWeightTracker);
  }

  /**
   * Each binding object holds a single Id mapped to its future. Readers of the variable therefore
   * go through the future, which is what lets parallel bindings be read safely.
   */
  protected AppianBindings createLetBindings(Id id, PlaceholderFuture<Value> placeholderFuture) {
    return new AppianBindings(id, placeholderFuture);
  }

  /**
   * Evaluates the assignments strictly in index order. On the first failure, every future from the
   * failing index to the end is cancelled with that throwable, so anything reading them sees the
   * cause, and then the exception is rethrown.
   */
  private void executeSerial(
    EvalPath[] evalPaths,
    int length,
    AbstractLetAssignment[] letAssignments,
    AppianScriptContext[] newLetContexts,
    PlaceholderFuture<Value>[] placeholderFutures) {
    int i = 0;
    while (i < length) {
      try {
        letAssignments[i].eval(evalPaths[i], newLetContexts[i]);
        i++;
      } catch (Throwable t) {
        for (int j = i; j < length; j++) {
          if (placeholderFutures[j] != null) {
            placeholderFutures[j].cancel(t);
          }
        }
        throw UndeclaredExceptionFactory.throwPending(t);
      }
    }
  }

  private void executeParallel(
    EvalPath[] evalPaths,
    int length,
    AbstractLetAssignment[] letAssignments,
    AppianScriptContext[] newLetContexts,
    PlaceholderFuture<Value>[] placeholderFutures,
    SplitPointConfig scheduleConfig,
    ExecutorProvider executorProvider,
    AppianScriptContext originalLetContext,
    EvalPath originalEvalPath) {
    // The thread budget is the smaller of what the schedule wants and the per-evaluation cap. For
    // example, if the schedule proposes 5 and the cap is 3, only the first 3 parallel-eligible
    // assignments are submitted.
    int potentialParallelCount = scheduleConfig.getParallelCount();
    int perEvaluationParallelThreadLimit =
      originalLetContext.getMaxAllowedParallelThreadCount(createCallSiteInfo(originalLetContext, evalPaths[0]));
    int parallelLimit = Math.min(potentialParallelCount, perEvaluationParallelThreadLimit);
    originalLetContext.getAppianTopParent().recordParallelThreads(parallelLimit, createCallSiteInfo(originalLetContext, originalEvalPath));
    long before = System.nanoTime();
    try {
      // The active-thread count is raised before the loop and lowered in finally by the same
      // parallelLimit, so the count stays balanced whatever happens.
      originalLetContext.getAppianTopParent().incrementActiveParallelThreadsForEvaluation(parallelLimit);
      int parallelCount = 0;
      for (int i = 0; i < length; i++) {
        AppianScriptContext newLetContext = newLetContexts[i];
        AbstractLetAssignment letAssignment = letAssignments[i];
        final boolean parallel = scheduleConfig.isParallel(i);
        try {
          // Assignments over the budget, and those not marked parallel, run inline on this thread
          // in index order.
          if (parallel && (parallelCount < parallelLimit)) {

            // Direct value setting is blocked before submission, so the executor's Future becomes
            // the only source of this binding's value.
            placeholderFutures[i].disallowSetValue();
            Future<Value> futureResult = executorProvider.submit(letAssignment, originalLetContext.getAppianTopParent());
            placeholderFutures[i].setFutureValue(futureResult);
            parallelCount++;
          } else {
            letAssignment.eval(evalPaths[i], newLetContext);
          }
        } catch (Throwable t) {
          for (int j = i; j < length; j++) {
            if (placeholderFutures[j] != null) {
              placeholderFutures[j].cancel(t);
            }
          }
          // Unlike serial mode, the error is not rethrown here. The cancelled futures carry it,
          // and eval00 raises it through handlePendingException or get.
          break;
        }
      }
    } finally {
      originalLetContext.decrementActiveParallelThreadsForEvaluation(parallelLimit);
      long elapsedNs = System.nanoTime() - before;
      AppianScriptContextTop topContext = originalLetContext.getAppianTopParent();
      // The whole loop's elapsed time is recorded as parent wait time, including any inline
      // evaluations.
      topContext.recordParentWaitMs(TimeUnit.NANOSECONDS.toMillis(elapsedNs));
      topContext.recordParallelWaitInstance();
    }

  }

  /**
   * Returns null when the eval path has no load storage. Otherwise the read-modify-write of the
   * storage runs while holding the top context's shared sync object, and the time spent waiting
   * for that lock is recorded.
   */
  public static LoadStorageInfo initLoadStorage(EvalPath evalPath, Value<String> managedStorageKey, AppianScriptContext context) {
    ContextReference managedStorageRef = evalPath.getLoadStorage();
    if (managedStorageRef == null) {
      return null;
    }
    AppianScriptContextTop appianTopParent = context.getAppianTopParent();
    Object loadStorageSyncObject = appianTopParent.getLoadStorageSyncState();
    long lockWaitStart = System.nanoTime();
    synchronized (loadStorageSyncObject) {
      appianTopParent.recordSyncStateWait(lockWaitStart, System.nanoTime());
      return getLoadStorageInfoWithLock(evalPath, managedStorageKey, context, managedStorageRef);
    }
  }

  private static LoadStorageInfo getLoadStorageInfoWithLock(
    EvalPath evalPath,
    Value<String> managedStorageKey,
    AppianScriptContext context,
    ContextReference managedStorageRef) {

    Value loadStorage;
    try {
      loadStorage = managedStorageRef.dereference();
    } catch (Exception ignore) {
      loadStorage = null;
    }

    boolean hasLoadStorageChanged = false;
    boolean isNewlyInitialized = false;

    if (loadStorage == null || loadStorage.isNull()) {
      hasLoadStorageChanged = true;
      isNewlyInitialized = true;
      // Storage that sits inside a select target needs its base list prepared before the new
      // dictionary is written into it.
      if (managedStorageRef.getReferable() instanceof Select.SelectReferable) {
        initializeSelectStorage(managedStorageRef);
      }
      // The new storage is a dictionary with one entry, mapping the managed storage key to an
      // empty dictionary.
      loadStorage = Type.DICTIONARY.valueOf(Dictionary.createForSyncState(new String[] {managedStorageKey.getValue()}, new Value[] {Dictionary.empty()}));
    } else {
      // Strips nested Variant wrappers one layer at a time until the real type is exposed, so the
      // dictionary check below sees the underlying value.
      while (loadStorage.getValue() instanceof Variant) {
        Variant variant = (Variant) loadStorage.getValue();
        loadStorage = variant.getType().valueOf(variant.getValue());
      }

      Type loadStorageType = loadStorage.getType();
      if (!Type.DICTIONARY.equals(loadStorageType)) {
        throw new ExpressionRuntimeException(ErrorCode.INVALID_LOAD_STATE, loadStorageType + " [loadStorage=" + loadStorage + "]");
      }

      Dictionary loadStorageDictionary = ((Dictionary) loadStorage.getValue());
      // Storage whose keys may be shared is rebuilt from its keys and values. It is marked changed
      // so that the rebuilt copy is the one written back.
      if (loadStorageDictionary.keys().isKeySharingAllowed()) {
        // Recreate the load storage dictionary directly from the key strings so that its keys are not shared.
        loadStorageDictionary = Dictionary.createForSyncState(loadStorageDictionary.getKeys(), loadStorageDictionary.getFieldStorageValuesAsArray());
        loadStorage = Type.DICTIONARY.valueOf(loadStorageDictionary);
        hasLoadStorageChanged = true;
      }

      Value stateBucket = loadStorage.select(new Value[] {managedStorageKey}, context);
      // Storage exists but has no bucket for this key yet, so an empty dictionary is inserted and
      // the bindings count as newly initialised.
      if (stateBucket.isNull()) {
        loadStorage = loadStorage.update(context, Dictionary.empty(), new Value[] {managedStorageKey});
        hasLoadStorageChanged = true;
        isNewlyInitialized = true;
      }
    }

    // Nothing was modified, so the original path is kept and no write happens.
    if (!hasLoadStorageChanged) {
      return new LoadStorageInfo(managedStorageKey, evalPath, false);
    }

    // Writing back may transform the reference. The returned referable is put into the eval path,
    // so later bindings address the stored copy.
    SetValueResult<ContextReference> managedStorageSetValueResult = managedStorageRef.setValue(loadStorage, false, null, null);
    ContextReference initializedManagedStorageReferable = managedStorageSetValueResult.getTransformedReferable();

    return new LoadStorageInfo(managedStorageKey, evalPath.loadStorage(initializedManagedStorageReferable), isNewlyInitialized);
  }

  /**
   * Prepares the base variable of a select target. Null, absent or list-of-null values become an
   * empty variant list. A variant list with bare null slots is copied, the nulls are replaced by
   * Variant-wrapped nulls, and the copy is written back; other values are left alone.
   */
  private static void initializeSelectStorage(ContextReference managedStorageRef) {
    Select.SelectReferable select = (Select.SelectReferable) managedStorageRef.getReferable();
    IdReferable idReferable = new IdReferable(select.getId(), select.getContext());
    Value baseValue = idReferable.dereference();
    if (baseValue != null && !baseValue.isNull() && Type.LIST_OF_NULL != baseValue.getType()) {
      // base value is not null - if it's a LIST_OF_VARIANT with a null value in one of its spots, convert to variant null
      if (Type.LIST_OF_VARIANT.equals(baseValue.getType())) {
        Variant[] values = (Variant[]) baseValue.getValue();
        int length = values.length;
        boolean foundBareNull = false;
        for (int i = 0; i < length; i++) {
          if (values[i] == null) {
            foundBareNull = true;
            break;
          }
        }
        if (foundBareNull) {
          // The array is cloned before patching, so the dereferenced value itself is not changed
          // in place; only the copy is written back.
          Variant[] clonedValues = values.clone();
          for (int i = 0; i < length; i++) {
            if (clonedValues[i] == null) {
              clonedValues[i] = new Variant(Type.NULL.nullValue());
            }
          }
          idReferable.setValue(Type.LIST_OF_VARIANT.valueOf(clonedValues), false, null, null);
        }
      }
    } else {
      // base value is null - initialize storage with an empty list
      idReferable.setValue(Type.LIST_OF_VARIANT.valueOf(new Variant[] {}), false, null, null);
    }
  }

  /**
   * The plural flag selects the wording; eval00 uses the plural form in the result-keyword error
   * and as the context name.
   */
  protected abstract String getFunctionName(boolean plural);

  /**
   * Default has no parse id; subclasses may derive one from the path and encoder, and it is passed
   * unchanged to every generateLet call.
   */
  protected String getParseId(EvalPath evalPath, EvalPathSegmentEncoder encoder) {
    return null;
  }

  protected abstract AbstractLetAssignment generateLet(
    EvalPath evalPath,
    AppianScriptContext bindingContext,
    ExpressionRuntimeException.SpanProvider spanProvider,
    AppianScriptContext loadInputAppianScriptContext,
    LoadStorageInfo loadStorageInfo,
    ContextReference managedStorageRef,
    AppianScriptContext context,
    Id id,
    Tree tree,
    int index,
    boolean isRequired,
    PlaceholderFuture<Value> placeholderFuture,
    MemoryWeightTracker memoryWeightTracker,
    String parseId);

  /**
   * The storage key comes from the eval path for this context, so each call site gets its own
   * bucket inside the shared storage dictionary.
   */
  protected LoadStorageInfo getLoadStorageInfo(EvalPath evalPath, Id[] keywordIds, AppianScriptContext context) {
    if (evalPath.getLoadStorage() == null) {
      return null;
    }
    Value<String> managedStorageKey = Type.STRING.valueOf(evalPath.getManagedLoadStorageKeyString(context));
    return initLoadStorage(evalPath, managedStorageKey, context);
  }

  /**
   * Rejects load and local definitions when the FLOW-domain binding loadVariablesDisallowed is
   * present with a non-null value; that value is placed in the error.
   */
  protected void assertLoadVariablesAllowed(AppianScriptContext context) {
    Value loadVariablesDisallowedBinding = context.getBindings().get(new Id(Domain.FLOW, "loadVariablesDisallowed"));
    if (loadVariablesDisallowedBinding != null && loadVariablesDisallowedBinding.getValue() != null) {
      throw new ExpressionRuntimeException(ErrorCode.CANNOT_HAVE_LOAD_OR_LOCAL_VARIABLES, loadVariablesDisallowedBinding.getValue());
    }
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Static counterpart of eval00. Empty calls contribute nothing, and the result expression is
    // discovered in child bindings that already hold every definition.
    Tree[] args = getBody();

    if (args == null || args.length == 0) {
      return;
    }

    bindings.treeEvaluable(id);

    int length = args.length - 1;
    Tree valueExpression = args[length];

    DiscoveryBindings localBindings = Discovery.createChildBindings(bindings, DEFAULT_DOMAIN);
    // Definitions are registered before the result expression is discovered, so references to them
    // in the result resolve as locals.
    discoverLocalBindings(bindings, args, length, localBindings);

    valueExpression.discover(localBindings);
  }

  private void discoverLocalBindings(DiscoveryBindings bindings, Tree[] args, int length, DiscoveryBindings localBindings) throws ScriptException {
    for (int i = 0; i < length; i++) {
      Tree parseTree = args[i];
      Id id = null;
      if (keywords == null || keywords[i] == null) {
        // A position without a keyword must be a bare variable; any other tree gets the same
        // incorrect-definition parse error as in getId, raised by either branch.
        if (parseTree instanceof Variable) {
          Variable variable = (Variable) parseTree;
          id = variable.getId();
        } else {
          if (keywords != null && keywords[i] == null) {
            throw new ParseTreeException("A variable is incorrectly defined. " + "Parameter: " + (i + 1) + ". "
              + "Expected syntax: " + getFunctionName(false) + "(local!a, ..., expr) or " + getFunctionName(false) + "(local!a:10, ..., expr)").inSpan(
              this).inFunction(new Id(getFunctionName(false)));
          }
          throw new ParseTreeException("A variable is incorrectly defined. " + "Parameter: " + (i + 1) + ". "
            + "Expected syntax: " + getFunctionName(false) + "(local!a, ..., expr) or " + getFunctionName(false) + "(local!a:10, ..., expr)").inSpan(
            this).inFunction(new Id(getFunctionName(false)));
        }
      } else {
        // The value is discovered before its name is added, so a definition cannot see itself,
        // only earlier ones.
        parseTree.discover(localBindings);
        id = new Id(keywords[i]);
      }

      try {
        if (id.isDefaultDomain()) {
          // Bare names are reported to the outer bindings, so analysis can note that they took the
          // default domain.
          bindings.bindingWithDefaultDomain(id);
        }
        localBindings.set(localDomain(id), Structure.local());
      } catch (ParseTreeException pte) {
        throw pte.inSpan(this).inFunction(new Id(getFunctionName(false)));
      }
    }
  }

  @Override
  public final Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    throw new ParseTreeException("Cannot evaluate the '" + getFunctionName(false) + "' function with pre-evaluated parameters");
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  @Override
  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }

}
