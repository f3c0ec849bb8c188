/*
 * Top of a chain of evaluation contexts: getAppianTopParent and getLoadAssignmentTarget return
 * this instance, and it holds the state that one evaluation shares. That state includes the object
 * and literal-reference caches, the rule cache, the parallel-thread budget, form factors and async
 * keys, plus the timestamp, random generator, service match and delayed-write context, which are
 * created lazily. The constructor reads settings and toggles from the expression environment,
 * derives the parallel flags, seeds form factors from the existing bindings and sets up the
 * bindings' eval-path encoder before anything uses them. Internal and external function calls go
 * through one shared delegate, and external calls are first served from a preload array when one
 * is set. The metric-recording methods forward to a per-evaluation metrics object and do nothing
 * when metrics are disabled.
 */
package com.torneno.core.expr;

import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.configuration.ParallelKeys;
import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.calendar.PortableWorkingCalendar;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ConstantModeRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.info.Cache;
import com.torneno.core.expr.fn.looping.HofParallelState;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.EvaluationCounterMetric;
import com.torneno.core.expr.monitoring.EvaluationMetricsObserver;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.DefaultExpressionEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.validation.ValidationLifeCycle;
import com.torneno.core.expr.reaction.ExternalSideEffect;
import com.torneno.core.expr.reaction.ExternalSideEffectListener;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.performancelog.PagePerformanceLogRowHolder;
import com.torneno.core.monitoring.Diagnostics;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.type.Cast;
import com.torneno.services.ServiceContext;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppianScriptContextTop extends AppianScriptContext implements ServiceMatch, Session, EvaluationThreadMetricsRecorder {
  private static final Logger LOG = LoggerFactory.getLogger(AppianScriptContextTop.class);
  /**
   * Object-cache key under which getWorkingCalendar keeps its name-to-calendar map, so calendars
   * live in the same cache as other per-context objects.
   */
  private static final ObjectCacheKey<Map<String, PortableWorkingCalendar>> CALENDARS = ObjectCacheKey.of("WorkingCalendars");
  private static final Charset charset = StandardCharsets.UTF_8;
  /**
   * These default streams are static, so every context shares them until a setter replaces them on
   * that instance; the print writers are built with autoflush on, so println output is flushed at
   * once.
   */
  private static final Reader DEFAULT_READER = new InputStreamReader(System.in, charset);
  private static final Writer DEFAULT_WRITER = new PrintWriter(new OutputStreamWriter(System.out, charset), true);
  private static final Writer DEFAULT_ERROR_WRITER = new PrintWriter(new OutputStreamWriter(System.err, charset), true);
  /**
   * Serves both as the type witness for List.toArray and as the listener array when the builder
   * supplies no list, in which case the notification loops run zero times.
   */
  private static final ExternalSideEffectListener[] EMPTY_EXTERNAL_SIDE_EFFECT_LISTENER = new ExternalSideEffectListener[0];

  /**
   * Key looked up in the client features map; only a non-null true value counts as client support
   * for dynamic offline.
   */
  public static final String DYNAMIC_OFFLINE_KEY = "DYNAMIC_OFFLINE";
  private static final String OFFLINE_BATCHED_REQUESTS_OPTIMIZATION_KEY = "OFFLINE_BATCHED_REQUESTS_OPTIMIZATION";

  /**
   * OutputStream for writing lines of text to be printed. A value of System.out is used by default.
   */
  private volatile Writer writer = DEFAULT_WRITER;
  /**
   * OutputStream for writing lines of error text. A value of System.err is used by default.
   */
  private volatile Writer errorWriter = DEFAULT_ERROR_WRITER;
  /**
   * InputStream for reading lines of text. A value of System.in is used by default.
   */
  private volatile Reader reader = DEFAULT_READER;

  /**
   * Both evalInternalFunction and evalExternalFunction call through this delegate, and
   * clearExternalFunctionCallCache clears its cache.
   */
  private final FunctionCallDelegate functionCallDelegate = new FunctionCallDelegate();
  /**
   * Keyed by the lowercased rule uuid so lookups that differ only in case share one entry; only
   * rules that were found are stored.
   */
  private final Map<String, Rule> evaluationCachedRules = new ConcurrentHashMap<>();

  /**
   * Static, so ids are unique across every context in the process that does not get an id from its
   * builder.
   */
  private static final AtomicLong nextContextId = new AtomicLong();

  /**
   * Returned by getId and handed to the per-evaluation metrics.
   */
  private final Long effectiveContextId;
  /**
   * When true, any call to disallowConstantMode throws, so timestamp and random access fail in
   * this mode.
   */
  private final boolean constantMode;

  private final AppianScriptContextObjectCache objectCache;
  /**
   * Keyed by the stored form of a literal object reference; emptied together with the object cache
   * in clearObjectCache.
   */
  private final Map<String, Value> literalObjectReferenceCache;
  private final Diagnostics diagnostics;

  /**
   * Fixed at construction; each notification method walks it in the order the builder's list gave.
   */
  private final ExternalSideEffectListener[] externalSideEffectListeners;
  private final transient ValidationLifeCycle validationLifeCycle;
  private final transient PagePerformanceLogRowHolder pagePerformanceLogRowHolder;

  /**
   * Starts true and is set to false by the first disallowConstantMode call, whether or not
   * constant mode is on; nothing sets it back.
   */
  private volatile boolean evaluationWasConstantModeCompatible = true;
  /**
   * An identity map, so two distinct exceptions that compare equal are still tracked apart; it is
   * only touched inside the synchronized hasExceptionBeenEnriched.
   */
  private volatile Map<Throwable, Boolean> enrichedExceptions = new IdentityHashMap<>();
  private String performanceLogContext;

  /**
   * Thread lock to synchronize loads and storage operations within the context of an evaluation.
   */
  private final Object loadStorageSyncState = new Object();
  /**
   * Taken from the builder and returned unchanged by getSaveEncryptionSalt.
   */
  private final String saveEncryptionSalt;

  /**
   * Form factors from which the expression has been evaluated within the lifecycle of the evaluator.
   */
  private final Set<String> formFactors;

  /**
   * Last form factor from which the expression has been evaluated within the lifecycle of the evaluator.
   */
  private final String lastEvaluatedFormFactor;
  /**
   * Sorted concurrent sets: duplicates collapse and the getters return the keys in natural string
   * order.
   */
  private final Set<String> asyncEventStreams;
  private final Set<String> currentAsyncInFlightKeys;

  /**
   * Both flags are copied from the builder and only read afterwards.
   */
  private final boolean epex;
  private final boolean annotation;

  /**
   * Created on first fallback lookup in findServiceMatchInner; volatile so the double-checked
   * creation there publishes a complete object.
   */
  private volatile ServiceMatch serviceMatch;
  /**
   * Bitmask of capabilities used so far; bits are only ever added, never cleared.
   */
  private volatile int capabilities;

  private final ExpressionEnvironment expressionEnvironment;

  /**
   * Built lazily by getDelayedExecutionContext under a lock on this instance; volatile so the
   * unlocked first check sees a fully built object.
   */
  private transient volatile DelayedWriteContext delayedWriteContext;

  // May be null if EvalMetrics is disabled
  private final PerEvaluationEvaluationMetrics evaluationMetrics;
  /**
   * Kept separately from evaluation metrics and always created, so literal reference cache hits
   * and misses are counted even when evaluation metrics are off.
   */
  private final LiteralObjectReferenceMetrics literalObjectReferenceMetrics;
  /**
   * Read once from the evaluator feature toggles in the constructor, so a later toggle change does
   * not affect this context.
   */
  private final boolean areFunctionCallProductMetricsEnabled;
  private final String actorInvocationSuffix;
  /**
   * Computed once at construction from the UI binding, client features and the feature toggle; see
   * the end of the constructor.
   */
  private final boolean isDynamicOfflineSupportedAndEnabled;
  /**
   * Built lazily from the first supplier passed to the feature toggle methods; later suppliers are
   * ignored.
   */
  private volatile AppianScriptContextFeatureToggles featureToggles;

  /**
   * Filled once in the constructor and only read afterwards; the derived parallel flags overwrite
   * the raw values read from the environment.
   */
  private final Map<ParallelKeys, Object> parallelConfigurationProperties;
  /**
   * Number of parallel threads currently counted against this evaluation;
   * getMaxAllowedParallelThreadCount compares it with the per-evaluation maximum.
   */
  private final AtomicInteger activeParallelThreadsPerEvaluation; /* AtomicInteger is a thread safe counter */

  /**
   * May be supplied by the builder; when null, getRandom creates a generator seeded from the
   * evaluation start time.
   */
  private volatile Random random;
  /**
   * Set to -1 by disableExceptionEnrichment; otherwise holds the configured heap threshold.
   */
  private volatile int enrichExceptionMaxHeapThreshold;

  /** Serialized bindings supplied by the builder. */
  private Object sourceSerializedBindings;

  /**
   * Order matters here: the expression environment is set before anything reads settings or
   * toggles from it, evaluation metrics exist before the bindings attach their memory listener,
   * and the dynamic offline flag is computed last because it reads both the environment and the
   * bindings.
   */
  AppianScriptContextTop(AppianScriptContextBuilder builder) {
    super(builder.getParent(), builder.getBindings(), builder.getDomain(), builder.getServiceContext(), builder.getCastFactory(),
        builder.areBindingsScoped(), builder.isForceStatelessMode());

    // Falls back to a default environment when the builder has none, so the field is never null
    // after construction.
    this.expressionEnvironment = builder.getExpressionEnvironment() != null
        ? builder.getExpressionEnvironment()
        : new DefaultExpressionEnvironment();


    // An id from the builder wins; otherwise the shared counter is used, so two contexts built
    // without ids in a fresh process get 0 and then 1.
    final Long contextId = builder.getEffectiveContextId();
    this.effectiveContextId = contextId != null
        ? contextId.longValue()
        : nextContextId.getAndIncrement();

    this.constantMode = builder.isConstantMode();

    this.random = builder.getRandom();
    this.sourceSerializedBindings = builder.getSourceSerializedBindings();

    final EvaluatorFeatureToggles featureToggles = expressionEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles();
    final PortableSailConfiguration sailConfiguration = expressionEnvironment.getSettingsProvider().getSailConfiguration();

    this.objectCache = builder.getObjectCache() == null
        ? new AppianScriptContextObjectCache()
        : builder.getObjectCache();

    this.literalObjectReferenceCache = builder.getLiteralObjectReferenceCache() == null
        ? new ConcurrentHashMap<>()
        : builder.getLiteralObjectReferenceCache();

    // With metrics disabled the field stays null, and every record method below checks for null
    // before forwarding.
    if (builder.isNoEvaluationMetrics()) {
      this.evaluationMetrics = null;
    } else {
      this.evaluationMetrics = new PerEvaluationEvaluationMetrics(
          effectiveContextId, featureToggles, sailConfiguration, expressionEnvironment.getExpressionsMonitor(),
          expressionEnvironment.getEvaluationStatusService(), expressionEnvironment.getGlobalEvaluationMetrics(),
          expressionEnvironment.getExpressionsMonitor().getEvaluationTimeoutMonitor());
      // Registration and the bindings listener both happen only when metrics exist, so memory
      // weight tracking is also skipped when metrics are off.
      PerEvaluationEvaluationMetrics.register(this);
      bindings.initializeMemoryWeightAndAttachListener(evaluationMetrics);
    }

    this.literalObjectReferenceMetrics = new LiteralObjectReferenceMetrics();
    this.diagnostics = builder.getDiagnostics();

    List<ExternalSideEffectListener> externalSideEffectListenersList = builder.getExternalSideEffectListeners();
    // A null list from the builder becomes the shared empty array, so the listener loops never see
    // null.
    ExternalSideEffectListener[] externalSideEffectListenersArray = externalSideEffectListenersList != null
        ? externalSideEffectListenersList.toArray(EMPTY_EXTERNAL_SIDE_EFFECT_LISTENER) :
        EMPTY_EXTERNAL_SIDE_EFFECT_LISTENER;
    this.externalSideEffectListeners = externalSideEffectListenersArray;

    this.validationLifeCycle = builder.getValidationLifeCycle();
    this.pagePerformanceLogRowHolder = builder.getPagePerformanceLogRowHolder();

    this.activeParallelThreadsPerEvaluation = new AtomicInteger(0);

    this.parallelConfigurationProperties = new EnumMap<>(ParallelKeys.class);

    // Each key is first loaded with its raw value from the environment; the next lines then
    // overwrite three of them with derived values.
    for (ParallelKeys key : ParallelKeys.values()) {
      this.parallelConfigurationProperties.put(key, key.getPropertyValue(expressionEnvironment));
    }

    // Forced serial evaluation overrides the configured flag: if PARALLEL_ENABLED is true but the
    // builder forces serial, the result is false, and looping and dynamic threshold then become
    // false regardless of their own settings. The raw values must be non-null Booleans for these
    // casts to unbox.
    boolean isParallelEnabled = !builder.shouldForceSerialEvaluation() &&
        (Boolean) ParallelKeys.PARALLEL_ENABLED.getPropertyValue(expressionEnvironment);

    parallelConfigurationProperties.put(ParallelKeys.PARALLEL_ENABLED, isParallelEnabled);
    parallelConfigurationProperties.put(ParallelKeys.PARALLEL_LOOPING_ENABLED,
        isParallelEnabled && (Boolean) parallelConfigurationProperties.get(
                                                                  ParallelKeys.PARALLEL_LOOPING_ENABLED));
    parallelConfigurationProperties.put(ParallelKeys.PARALLEL_DYNAMIC_THRESHOLD_ENABLED,
        isParallelEnabled && (Boolean) parallelConfigurationProperties.get(
                                                                  ParallelKeys.PARALLEL_DYNAMIC_THRESHOLD_ENABLED));

    this.areFunctionCallProductMetricsEnabled = featureToggles.areFunctionCallProductMetricsEnabled();
    this.actorInvocationSuffix = builder.getActorInvocationSuffix();

    // Form factors accumulate across evaluations: the set is seeded from the FLOW_FORM_FACTORS
    // binding and grows through addFormFactors.
    this.formFactors = new ConcurrentSkipListSet<>();
    Value<?> previousFormFactorsValue = bindings.get(UiSourceBindings.FLOW_FORM_FACTORS);

    if (!Value.isNull(previousFormFactorsValue)) {
      String[] previousFormFactors = Type.LIST_OF_STRING.castStorage(previousFormFactorsValue, this);
      this.formFactors.addAll(Arrays.asList(previousFormFactors));
    }

    // Read once from the client form factor binding; the field is final, so addFormFactors never
    // changes it.
    Value<?> previousLastEvaluatedFormFactorValue = bindings.get(UiSourceBindings.ENV_CLIENT_FORM_FACTOR);
    if (!Value.isNull(previousLastEvaluatedFormFactorValue)) {
      lastEvaluatedFormFactor = Type.STRING.castStorage(previousLastEvaluatedFormFactorValue, this);
    } else {
      lastEvaluatedFormFactor = null;
    }
    this.asyncEventStreams = new ConcurrentSkipListSet<>();
    this.currentAsyncInFlightKeys = new ConcurrentSkipListSet<>();

    // The encoder and the resource bound category have to be set on the bindings before any eval
    // path is encoded; setBindings repeats both steps for replacement bindings.
    bindings.initializeEvalPathEncoder(buildSegmentInterner());
    bindings.initializeDynamicResourceBoundCategory();

    this.saveEncryptionSalt = builder.getSaveEncryptionSalt();
    this.epex = builder.isEPExSupported();
    this.annotation = builder.isAnnotationContext();
    this.enrichExceptionMaxHeapThreshold = sailConfiguration.getSAILErrorEnrichmentMaxHeapThreshold();
    // All three conditions are required, and the && chain stops early, so client features and
    // toggles are not read when the UI is not offline-enabled.
    this.isDynamicOfflineSupportedAndEnabled = isOfflineEnabledUi() && clientSupportsDynamicOffline() && isDynamicOfflineFeatureEnabled();
  }

  /**
   * A negative configured length turns interning off and returns the identity function. Otherwise
   * strings up to maxLength are interned and longer ones pass through and are counted as
   * ineligible. With maxLength 10, a 3-character code is interned and a 12-character code is
   * returned as is; with maxLength 0 only the empty string is eligible.
   */
  private Function<String, String> buildSegmentInterner() {
    int maxLength = expressionEnvironment.getSettingsProvider().getSailConfiguration().getCodedEvalPathInterningMaxLength();
    EvaluationMetricsObserver evaluationMetricsObserver = expressionEnvironment.getExpressionsMonitor().getEvaluationMetricsObserver();

    if (maxLength < 0) {
      return Function.identity();
    }

    return codedString -> {
      if (codedString.length() <= maxLength) {
        String interned = codedString.intern();
        // If intern returns the same reference, this string is now the pooled copy and no
        // duplicate was dropped, which is counted as not interned. A different reference means an
        // equal string was already pooled and replaces this one, so it is counted as interned and
        // its length is added.
        if (intentionalStringReferenceEqualityCheck(interned, codedString)) {
          evaluationMetricsObserver.increment(EvaluationCounterMetric.EVAL_PATH_CODED_STRING_NOT_INTERNED);
        } else {
          evaluationMetricsObserver.increment(EvaluationCounterMetric.EVAL_PATH_CODED_STRING_INTERNED);
          evaluationMetricsObserver.increment(EvaluationCounterMetric.EVAL_PATH_CODED_STRING_INTERNED_LENGTH, interned.length());
        }
        return interned;
      } else {
        evaluationMetricsObserver.increment(EvaluationCounterMetric.EVAL_PATH_CODED_STRING_INELIGIBLE);
        return codedString;
      }
    };
  }

  /**
   * Identity comparison is the intended check here, so it sits in a helper with the
   * static-analysis warning suppressed rather than using equals.
   */
  @SuppressFBWarnings(value = "ES_COMPARING_PARAMETER_STRING_WITH_EQ")
  private static final boolean intentionalStringReferenceEqualityCheck(String left, String right) {
    return left == right;
  }

  @Override
  public AppianScriptContextTop getAppianTopParent() {
    return this;
  }

  @Override
  public AppianScriptContext getLoadAssignmentTarget() {
    return this;
  }

  @Override
  public Object getSourceSerializedBindings() {
    return sourceSerializedBindings;
  }

  /**
   * Listeners are called in array order, and an exception from one listener stops the rest from
   * being notified.
   */
  @Override
  public void onNewExternalSideEffectStart() {
    for (ExternalSideEffectListener externalSideEffectListener : externalSideEffectListeners) {
      externalSideEffectListener.onExternalSideEffectStart();
    }
  }

  @Override
  public void onExternalSideEffectSuccess(ExternalSideEffect sideEffect) {
    for (ExternalSideEffectListener externalSideEffectListener : externalSideEffectListeners) {
      externalSideEffectListener.onExternalSideEffectSuccess(sideEffect);
    }
  }

  @Override
  public String getActorInvocationSuffix() {
    return actorInvocationSuffix;
  }

  /**
   * Shared monitor that callers synchronize on around loads and storage in one evaluation;
   * recordSyncStateWait records how long they waited for it.
   */
  public Object getLoadStorageSyncState() {
    return loadStorageSyncState;
  }

  public void recordSyncStateWait(long startNanoTime, long endNanoTime) {
    if (evaluationMetrics != null) {
      evaluationMetrics.recordSyncStateWait(startNanoTime, endNanoTime);
    }
  }

  /**
   * A null state is ignored; nothing is recorded when metrics are disabled either.
   */
  public void recordHofState(HofParallelState hofParallelState) {
    if (evaluationMetrics != null) {
      if (hofParallelState == null) {
        return;
      }

      evaluationMetrics.recordHofBloom(hofParallelState);
    }
  }

  /**
   * Non-positive counts are dropped. Counts above the per-split-point threshold are still recorded
   * and are also reported as an illegal state: with a threshold of 8, 10 threads are recorded and
   * flagged, while 8 are only recorded.
   */
  @Override
  public void recordParallelThreads(int threadCount, CallSiteInfo callSiteInfo) {
    if (evaluationMetrics != null) {
      if (threadCount <= 0) {
        return;
      }

      evaluationMetrics.recordParallelThreads(threadCount);

      if (threadCount > (int) getParallelEvalProperty(
          ParallelKeys.PARALLEL_PER_EVALUATION_EXCESSIVE_THREADS_PER_SPLITPOINT_THRESHOLD)) {
        expressionEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
            IllegalStateMetric.EXCESSIVE_PARALLEL_THREADS_PER_SPLITPOINT, callSiteInfo);
      }
    }
  }

  /**
   * Zero or negative durations are dropped here and in the other millisecond recorders, so only
   * positive timings reach the metrics.
   */
  @Override
  public void recordParallelFutureEvaluationMs(long evalMs) {
    if (evaluationMetrics != null) {
      if (evalMs <= 0) {
        return;
      }
      evaluationMetrics.recordParallelEvaluationMillis(evalMs);
    }
  }

  @Override
  public void recordParentWaitMs(long evalMs) {
    if(evaluationMetrics != null){
      if (evalMs <= 0) {
        return;
      }
      evaluationMetrics.recordParentWaitMillis(evalMs);
    }
  }

  @Override
  public void recordParallelThreadLatencyMs(long parallelThreadExecutionLatencyMs) {
    if (evaluationMetrics != null) {
      if (parallelThreadExecutionLatencyMs <= 0) {
        return;
      }

      evaluationMetrics.recordParallelLatency(parallelThreadExecutionLatencyMs);
    }
  }

  @Override
  public void recordParallelRevertToSerial() {
    if (evaluationMetrics != null) {
      evaluationMetrics.incrementParallelRevertToSerial();
    }
  }

  @Override
  public void recordParallelWorkInstance() {
    if (evaluationMetrics != null) {
      evaluationMetrics.incrementParallelWorkInstances();
    }
  }

  @Override
  public void recordParallelWaitInstance() {
    if (evaluationMetrics != null) {
      evaluationMetrics.incrementParallelWaitInstances();
    }
  }

  @Override
  public void recordAsyncThreadRevertToSerial() {
    if (evaluationMetrics != null) {
      evaluationMetrics.incrementAsyncThreadRevertToSerial();
    }
  }

  @Override
  public void recordAsyncThread() {
    if (evaluationMetrics != null) {
      evaluationMetrics.recordAsyncThread();
    }
  }

  @Override
  public void recordAsyncLatency(long asyncLatencyMs) {
    if (evaluationMetrics != null) {
      if (asyncLatencyMs <= 0) {
        return;
      }

      evaluationMetrics.recordAsyncLatency(asyncLatencyMs);
    }
  }

  @Override
  public void recordAsyncRevertToSyncDueToCacheException() {
    if (evaluationMetrics != null) {
      evaluationMetrics.incrementAsyncRevertToSyncDueToCacheException();
    }
  }

  /**
   * Same fan-out as the start and success notifications: every listener in array order.
   */
  @Override
  public void onExternalSideEffectFailure(ExternalSideEffect sideEffect) {
    for (ExternalSideEffectListener externalSideEffectListener : externalSideEffectListeners) {
      externalSideEffectListener.onExternalSideEffectFailure(sideEffect);
    }
  }

  @Override
  public void onSaveRequest() {
    for (ExternalSideEffectListener externalSideEffectListener : externalSideEffectListeners) {
      externalSideEffectListener.onSaveRequest();
    }
  }

  /**
   * The top context never overrides the literal reference cache; it owns the map itself.
   */
  @Override
  public boolean hasLiteralObjectReferenceCacheOverride() {
    return false;
  }

  @Override
  public boolean isEPExEnabled() {
    return epex;
  }

  @Override
  public boolean isAnnotationContext() {
    return annotation;
  }

  /**
   * Besides answering, this marks the exception and each cause as enriched. It returns true as
   * soon as any link was already marked. If A is caused by B, the first call on A returns false
   * and marks both, and a later call on a new C wrapping B marks C and then returns true at B. The
   * loop stops at a cause that is its own cause.
   */
  @Override
  public synchronized boolean hasExceptionBeenEnriched(Throwable t) {
    // Check whether the exception that was thrown has been enriched.
    if (enrichedExceptions.put(t, Boolean.TRUE) != null) {
      return true;
    }

    // Follow the cause chain and mark each exception as enriched
    while (t.getCause() != null && t.getCause() != t) {
      t = t.getCause();
      if (enrichedExceptions.put(t, Boolean.TRUE) != null) {
        return true;
      }
    }
    // If we didn't find an enriched exception, we haven't enriched the exception traceback.
    return false;
  }

  /**
   * The hit/miss metric and the supplier run inside compute, so with the default concurrent map
   * the supplier runs at most once at a time per stored form. If the supplier returns null,
   * compute stores nothing and the next call is a miss again.
   */
  @Override
  public Value getCachedLiteralObjectReference(LiteralObjectReference reference, String storedForm, Supplier<Value> ifAbsent) {
    return literalObjectReferenceCache.compute(storedForm, (key, existingValue) -> {
      if (existingValue == null) {
        literalObjectReferenceMetrics.onCacheMiss(reference.getMetricKey());
        return ifAbsent.get();
      } else {
        literalObjectReferenceMetrics.onCacheHit(reference.getMetricKey());
        return existingValue;
      }
    });
  }

  @Override
  public <T> void cacheObject(final ObjectCacheKey<T> key, Object object) {
    objectCache.put(key, object);
  }

  @Override
  public void cacheObject(final Object key, Object object) {
    objectCache.put(key, object);
  }

  @Override
  public <T> T getCachedObject(final ObjectCacheKey<T> key) {
    return objectCache.get(key);
  }

  @Override
  public Object getCachedObject(final Object key) {
    return objectCache.get(key);
  }

  /**
   * Cache an object with the specified key computing it first if absent with a mapping function.
   */
  @Override
  public <T> T cacheObjectComputeIfAbsent(final ObjectCacheKey<T> key, final Function<ObjectCacheKey<T>, T> mappingFunction) {
    return objectCache.computeIfAbsent(key, mappingFunction);
  }

  /**
   * Both caches are emptied first. The reaction is reported and the epoch recorded only when the
   * bindings give a session cache key; with an external reaction, the current
   * FLOW_EVALUATION_EPOCH value is copied into FLOW_REFRESH_AFTER_EXTERNAL_REACTION.
   */
  @Override
  public void clearObjectCache(boolean externalReactionActivated) {
    objectCache.clearObjectCache();
    literalObjectReferenceCache.clear();
    final String sessionCacheKey = getCacheKey();
    if (sessionCacheKey != null) {
      Cache.reactionTriggered(sessionCacheKey, externalReactionActivated);

      // record the evaluation epoch at which the external reaction happened
      if (externalReactionActivated) {
        AppianBindings bindings = getBindings();
        bindings.set(UiSourceBindings.FLOW_REFRESH_AFTER_EXTERNAL_REACTION,
            bindings.get(UiSourceBindings.FLOW_EVALUATION_EPOCH));
      }
    }
  }

  /**
   * Bits are ORed in: using capabilities with masks 1 and 4 leaves 5, after which isCapabilityUsed
   * returns true for mask 4 and false for mask 2.
   */
  @Override
  public void useCapability(Capability cap) {
    capabilities |= cap.getBitmask();
  }

  @Override
  public boolean isCapabilityUsed(Capability cap) {
    return (capabilities & cap.getBitmask()) != 0;
  }

  @Override
  public boolean isConstantMode() {
    return constantMode;
  }

  /**
   * The compatibility flag is cleared before the check, so it reads false even when this call
   * throws.
   */
  @Override
  public void disallowConstantMode(String detail) {
    evaluationWasConstantModeCompatible = false;
    if (isConstantMode()) {
      throw new ConstantModeRuntimeException(detail);
    }
  }

  /**
   * Returns false once {@link #disallowConstantMode(String)} has been called for this context.
   */
  public boolean evaluationWasConstantModeCompatible() {
    return evaluationWasConstantModeCompatible;
  }

  /**
   * The new bindings are prepared the same way as in the constructor before the superclass
   * installs them, so encoding works on them from the first use.
   */
  @Override
  public void setBindings(AppianBindings bindings, int bindingsScope) {
    bindings.initializeEvalPathEncoder(buildSegmentInterner());
    bindings.initializeDynamicResourceBoundCategory();
    super.setBindings(bindings, bindingsScope);
  }

  @Override
  public Diagnostics getDiagnostics() {
    return diagnostics;
  }

  @Override
  public Writer getWriter() {
    return writer;
  }

  @Override
  public Reader getReader() {
    return reader;
  }

  @Override
  public Writer getErrorWriter() {
    return errorWriter;
  }

  /**
   * A null argument is ignored and the current stream is kept; the same holds for both writer
   * setters.
   */
  @Override
  public void setReader(Reader reader) {
    if (reader != null) {
      this.reader = reader;
    }
  }

  @Override
  public void setWriter(Writer writer) {
    if (writer != null) {
      this.writer = writer;
    }
  }

  @Override
  public void setErrorWriter(Writer writer) {
    if (writer != null) {
      this.errorWriter = writer;
    }
  }

  /**
   * The parameter's value is cast to String; a null parameter yields a null name, which goes on to
   * the name-based lookup.
   */
  @Override
  public PortableWorkingCalendar getWorkingCalendar(Value param) {
    String name = param != null ? (String) param.getValue() : null;
    return getWorkingCalendar(name);
  }

  @Override
  public PortableWorkingCalendar getWorkingCalendar(String name) {
    // The per-context map is created once under the CALENDARS key and reused by later lookups.
    Map<String, PortableWorkingCalendar> nameToCalendar = cacheObjectComputeIfAbsent(CALENDARS, k -> new ConcurrentHashMapSupportingNull<>());
    PortableWorkingCalendar calendar = nameToCalendar.get(name);
    // Two threads can both miss and both load; putIfAbsent keeps the first stored calendar and the
    // loser switches to it, so callers share one instance per name.
    if (calendar == null) {
      calendar = expressionEnvironment.getCalendarProvider().getCalendarByName(getServiceContext(), name);
      PortableWorkingCalendar putResult = nameToCalendar.putIfAbsent(name, calendar);
      if (putResult != null) {
        calendar = putResult;
      }
    }
    return calendar;
  }

  @Override
  public AppianScriptContextObjectCache getObjectCache() {
    return objectCache;
  }

  @Override
  protected Map<String, Value> getLiteralObjectReferenceCache() {
    return literalObjectReferenceCache;
  }

  /**
   * Both notification hooks do nothing in this class.
   */
  public void notifyInitialEvaluation() {
  }

  public void notifySubsequentReevaluation() {
  }

  /**
   * Allows the cache of external function calls to be cleared.
   */
  @Override
  public void clearExternalFunctionCallCache() {
    functionCallDelegate.clearFunctionCallCache();
  }

  @Override
  public DelayedWriteContext getDelayedExecutionContext() {
    // Double-checked creation: the unlocked read covers the common case, and the second check
    // under the lock prevents two instances from being created.
    if (delayedWriteContext == null) {
      synchronized (this) {
        if (delayedWriteContext == null) {
          delayedWriteContext = new DelayedWriteContext();
        }
      }
    }
    return delayedWriteContext;
  }

  /**
   * Final, so subclasses cannot bypass the delegate; the call details and this top context are
   * bundled into one call object for the delegate.
   */
  @Override
  public final Value evalInternalFunction(
      EvalPath evalPath, Id id, String[] keywords, Value[] body, AppianScriptContext acx, Evaluable evaluable, int stackPosition)
      throws AppianScriptException, ScriptException {
    return functionCallDelegate.evalFunctionCall(
        new FunctionCallDelegate.InternalFunctionCallWithContext(evalPath, acx, id, keywords, body, evaluable, stackPosition), this);
  }

  /**
   * Array of preset external call results and the index of the next one to hand out.
   */
  private Value[] preload;
  private int preloadCount;

  /**
   * Results handed to the next external function calls, in order, in place of evaluating them.
   * Replacing the preload discards any values not yet consumed and restarts the count at zero.
   */
  public void preload(Value[] preloadResults) {
    this.preload = preloadResults;
    preloadCount = 0;
  }

  @Override
  public final Value evalExternalFunction(EvalPath evalPath, Id id, String[] keywords, Value[] body, AppianScriptContext acx, int stackPosition)
      throws AppianScriptException, ScriptException {
    Value value;
    // Preloaded values are used in order until they run out: with two preloaded values, the first
    // two external calls return them and the third is evaluated through the delegate.
    if (preload != null && preloadCount < preload.length) {
      value = preload[preloadCount++];
    } else {
      value = functionCallDelegate.evalFunctionCall(
          new FunctionCallDelegate.ExternalFunctionCallWithContext(evalPath, acx, id, keywords, body, stackPosition), this);
    }
    // Runs for both preloaded and evaluated results, so both get a UI component id assigned.
    return TypeEvaluable.assignUiComponentId(evalPath, value, acx);
  }

  @Override
  public ValidationLifeCycle getValidationLifeCycle() {
    return validationLifeCycle;
  }

  @Override
  protected <T> T findServiceMatchInner(final ServiceContext serviceContext, final String name, final Class<T> serviceInterface) {
    // Try the inherited lookup first
    T match = super.findServiceMatchInner(serviceContext, name, serviceInterface);
    if (match != null) {
      return match;
    }

    // Otherwise fall back to the environment's service match, created lazily
    if (serviceMatch == null) {
      synchronized (this) {
        if (serviceMatch == null) {
          serviceMatch = expressionEnvironment.getServiceMatchGenerator().newServiceMatch();
        }
      }
    }
    return serviceMatch.findServiceMatch(serviceContext, name, serviceInterface);
  }

  @Override
  public PagePerformanceLogRowHolder getPagePerformanceLogRowHolder() {
    return pagePerformanceLogRowHolder;
  }

  /**
   * Returns null when no bindings are set, which also makes clearObjectCache skip the reaction
   * notification.
   */
  @Override
  public String getCacheKey() {
    return bindings != null
        ? bindings.getCacheKey()
        : null;
  }

  /**
   * These eval-path methods and the resource bound category methods further down forward to the
   * current bindings.
   */
  @Override
  public String encodeEvalPathSegment(String segment) {
    return bindings.encodeEvalPathSegment(segment);
  }

  @Override
  public String internCodedString(String segment) {
    return bindings.internCodedString(segment);
  }

  @Override
  public String decodeEvalPathSegmentCode(int evalPathSegmentCode) {
    return bindings.decodeEvalPathSegmentCode(evalPathSegmentCode);
  }

  @Override
  public Value<Dictionary> evalPathSegmentCodesAsValue() {
    return bindings.evalPathSegmentCodesAsValue();
  }

  @Override
  public String[] evalPathSegmentsAsStringArray() {
    return bindings.evalPathSegmentsAsStringArray();
  }

  public final void addTimers(final String[] keys, final Value[] values) {
    // Locking on this instance makes the read-merge-write of the timers dictionary one step, so
    // timers added at the same time from two threads are both kept. The first call builds a new
    // dictionary; later calls merge the keys into the stored one with setAll.
    synchronized (this) {
      Value timersInContext = getAttributeOrNull(UiSourceBindings.FLOW_TIMERS);
      ImmutableDictionary timersMap;
      if (Value.isNull(timersInContext)) {
        timersMap = new ImmutableDictionary(keys, values);
      } else {
        timersMap = Type.MAP.castStorage(timersInContext, this).setAll(keys, values);
      }
      setAttribute(UiSourceBindings.FLOW_TIMERS, Type.MAP.valueOf(timersMap));
    }
  }

  @Override
  public Rule getCachedRuleForEvaluation(String uuid) {
    // The lowercased uuid is only the cache key; the repository is still queried with the uuid as
    // given.
    final String qualifiedRuleUuid = uuid.toLowerCase();
    Rule cachedRule = evaluationCachedRules.get(qualifiedRuleUuid);
    if (cachedRule != null) {
      return cachedRule;
    }

    synchronized (evaluationCachedRules) {
      // double-check locking
      cachedRule = evaluationCachedRules.get(qualifiedRuleUuid);
      if (cachedRule != null) {
        return cachedRule;
      }

      Rule rule = expressionEnvironment.getRuleRepository().getRuleByUuid(uuid);
      // A missing rule is logged and null is returned but nothing is cached, so each later lookup
      // for that uuid queries the repository again.
      if (rule == null) {
        LOG.error("Rule with uuid [{}] was not found in the system", uuid);
      } else {
        evaluationCachedRules.put(qualifiedRuleUuid, rule);
      }
      return rule;
    }
  }

  @Override
  public String getSaveEncryptionSalt() {
    return saveEncryptionSalt;
  }

  @Override
  public ExpressionEnvironment getExpressionEnvironment() {
    return expressionEnvironment;
  }

  @Override
  public boolean areFunctionCallProductMetricsEnabled() {
    return areFunctionCallProductMetricsEnabled;
  }

  /**
   * Empty when evaluation metrics were disabled by the builder.
   */
  public Optional<PerEvaluationEvaluationMetrics> getEvaluationMetrics() {
    return Optional.ofNullable(evaluationMetrics);
  }

  @Override
  public LiteralObjectReferenceMetrics getLiteralObjectReferenceMetrics() {
    return literalObjectReferenceMetrics;
  }

  @Override
  public Long getId() {
    return effectiveContextId;
  }

  @Override
  public Object getParallelEvalProperty(ParallelKeys key) {
    return parallelConfigurationProperties.get(key);
  }

  /**
   * Returns the remaining thread budget, or -1 to mean run serially. With a maximum of 16 and 10
   * active threads it returns 6; with 16 active it reports an illegal state and returns -1.
   */
  @Override
  public int getMaxAllowedParallelThreadCount(CallSiteInfo callSiteInfo) {
    int maxThreadsPerEvaluation = (int) getParallelEvalProperty(ParallelKeys.PARALLEL_PER_EVALUATION_MAX_THREADS_KEY);
    int currentParallelThreadsCurrentEvaluation = activeParallelThreadsPerEvaluation.get();

    // Only allow parallelism if we haven't exceeded the max allowed threads per evaluation
    if (currentParallelThreadsCurrentEvaluation >= maxThreadsPerEvaluation) {
      expressionEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver()
          .observe(IllegalStateMetric.PER_EVALUATION_PARALLEL_LIMIT_REACHED, callSiteInfo,
              IllegalStatesMetricsObserver.StackTraces.SAIL,
              "Max per evaluation parallel thread limit reached. Defaulting to serial.");
      return -1;
    }

    return maxThreadsPerEvaluation - currentParallelThreadsCurrentEvaluation;
  }

  /**
   * Callers pair this with decrementActiveParallelThreadsForEvaluation so the budget in
   * getMaxAllowedParallelThreadCount reflects threads still running.
   */
  @Override
  public void incrementActiveParallelThreadsForEvaluation(int numThreads) {
    activeParallelThreadsPerEvaluation.addAndGet(numThreads);
  }

  @Override
  public void decrementActiveParallelThreadsForEvaluation(int numThreads) {
    // Clamp at zero so the active thread count never goes negative.
    if ((activeParallelThreadsPerEvaluation.get() - numThreads) < 0) {
      activeParallelThreadsPerEvaluation.set(0);
    } else {
      activeParallelThreadsPerEvaluation.addAndGet(-numThreads);
    }
  }

  public Value[] getDynamicResourceBoundCategoriesAsValue() {
    return bindings.getDynamicResourceBoundCategoriesAsValue();
  }

  @Override
  public void updateDynamicResourceBoundCategory(ResourceBoundCategory category, int resourceNameAndParentEvalPathHashCode) {
    bindings.updateDynamicResourceBoundCategory(category, resourceNameAndParentEvalPathHashCode);
  }

  @Override
  public Optional<ResourceBoundCategory> getExistingDynamicResourceBoundCategory(int resourceNameAndParentEvalPathHashCode) {
    return bindings.getExistingDynamicResourceBoundCategory(resourceNameAndParentEvalPathHashCode);
  }

  /**
   * The set drops duplicates, so adding a form factor already seeded from the bindings has no
   * effect.
   */
  @Override
  public void addFormFactors(String[] formFactors) {
    this.formFactors.addAll(Arrays.asList(formFactors));
  }

  @Override
  public void addAsyncEventStreams(String... processUuid) {
    this.asyncEventStreams.addAll(Arrays.asList(processUuid));
  }

  @Override
  public String[] getAsyncEventStreams() {
    return asyncEventStreams.toArray(new String[0]);
  }

  @Override
  public void addCurrentAsyncInFlightTaskKeys(String... asyncInFlightKeys) {
    this.currentAsyncInFlightKeys.addAll(Arrays.asList(asyncInFlightKeys));
  }

  @Override
  public String[] getCurrentAsyncInFlightKeys() {
    return currentAsyncInFlightKeys.toArray(new String[0]);
  }

  /**
   * Clears only the in-flight keys; the async event streams are kept.
   */
  protected void clearAsyncKeys(){
    this.currentAsyncInFlightKeys.clear();
  }

  /**
   * Returns a new array in sorted order each time, so callers cannot change the set through it.
   */
  @Override
  public String[] getFormFactors() {
    return new ArrayList<>(formFactors).toArray(new String[0]);
  }

  @Override
  public String getLastEvaluatedFormFactor() {
    return lastEvaluatedFormFactor;
  }

  /**
   * Only the first supplier ever passed to either feature toggle method is used; it builds the
   * instance that all later calls share.
   */
  public Map<String, Boolean> getAllFeatureToggles(Supplier<Map<String, Boolean>> featureToggleSupplier) {
    AppianScriptContextFeatureToggles instance = getFeatureTogglesInstance(featureToggleSupplier);
    return instance.getAllFeatureToggles();
  }

  public boolean isFeatureEnabled(String feature, Supplier<Map<String, Boolean>> featureToggleSupplier) {
    AppianScriptContextFeatureToggles instance = getFeatureTogglesInstance(featureToggleSupplier);
    return instance.isFeatureEnabled(feature);
  }

  @Override
  public boolean isDynamicOfflineSupportedAndEnabled() {
    return isDynamicOfflineSupportedAndEnabled;
  }

  /**
   * A missing key or a null value means no support; only a true value counts. The two methods
   * below follow the same rule.
   */
  private boolean clientSupportsDynamicOffline() {
    Value dynamicOfflineSupport =
        getExpressionEnvironment().getSettingsProvider().getClientFeatures(this)
            .get(DYNAMIC_OFFLINE_KEY);
    return !Value.isNull(dynamicOfflineSupport) &&
        dynamicOfflineSupport.booleanValue();
  }

  @Override
  public boolean isFeatureFlagEnabled(String featureFlag) {
    Value featureFlagSupport =
        getExpressionEnvironment().getSettingsProvider().getClientFeatures(this)
            .get(featureFlag);
    return !Value.isNull(featureFlagSupport) &&
        featureFlagSupport.booleanValue();
  }

  public boolean isOfflineBatchedRequestsOptimizationEnabled() {
    Value offlineBatchedRequestsOptimizationEnabled =
        getExpressionEnvironment().getSettingsProvider().getClientFeatures(this)
            .get(OFFLINE_BATCHED_REQUESTS_OPTIMIZATION_KEY);
    return !Value.isNull(offlineBatchedRequestsOptimizationEnabled) &&
        offlineBatchedRequestsOptimizationEnabled.booleanValue();
  }

  private boolean isDynamicOfflineFeatureEnabled() {
    return getExpressionEnvironment().getEvaluatorFeatureTogglesProvider().getFeatureToggles().isDynamicOfflineEnabled();
  }

  private boolean isOfflineEnabledUi() {
    final Value uiOfflineEnabled = getBindings().get(UiSourceBindings.ENV_UI_OFFLINE_ENABLED);
    return !Value.isNull(uiOfflineEnabled) &&
        uiOfflineEnabled.booleanValue();
  }

  /**
   * Double-checked creation with a local copy, so the volatile field is read once on the fast
   * path.
   */
  private AppianScriptContextFeatureToggles getFeatureTogglesInstance(Supplier<Map<String, Boolean>> featureToggleSupplier) {
    AppianScriptContextFeatureToggles instance = featureToggles;
    if (instance == null) {
      synchronized (this) {
        instance = featureToggles;
        if (instance == null) {
          featureToggles = new AppianScriptContextFeatureToggles(featureToggleSupplier.get());
          instance = featureToggles;
        }
      }
    }

    return instance;
  }

  @Override
  public final double getCurrentTimestamp() {
    // Throws before anything is read when constant mode is on, and always marks the evaluation as
    // not constant-mode compatible.
    disallowConstantMode("current timestamp");
    Value ts = getVariableOrNull(UiSourceBindings.EVAL_START_TIME);
    // The first caller stores the start time in the EVAL_START_TIME binding, so every later call
    // in the evaluation returns that same instant instead of the current clock.
    if (ts == null) { // for performance, this is an un-synchronized fast path
      synchronized (this) {
        ts = getVariableOrNull(UiSourceBindings.EVAL_START_TIME);
        if (ts == null) {
          // Wall-clock milliseconds are converted by Cast.toKTimestamp, and the same double is
          // stored and returned.
          double currentTime = Cast.toKTimestamp(System.currentTimeMillis());
          setAttribute(UiSourceBindings.EVAL_START_TIME, Type.TIMESTAMP.valueOf(Double.valueOf(currentTime)));
          return currentTime;
        }
      }
    }
    return ts.doubleValue();
  }

  @Override
  public final Random getRandom() {
    // A generator supplied by the builder is returned as is, without the constant-mode check
    // below.
    if (random == null) {
      synchronized (this) {
        if (random == null) {
          disallowConstantMode("random");
          // Seed from the evaluation start timestamp so the sequence is replayable
          long replayableSeed = Double.doubleToLongBits(getCurrentTimestamp());
          random = new Random(replayableSeed);
        }
      }
    }
    return random;
  }

  public int getEnrichExceptionMaxHeapThreshold() {
    return enrichExceptionMaxHeapThreshold;
  }

  /**
   * The threshold becomes -1, and it stays that way because nothing in this class restores the
   * configured value.
   */
  public void disableExceptionEnrichment() {
    this.enrichExceptionMaxHeapThreshold = -1;
  }

  public String getPerformanceLogContext() {
    return performanceLogContext;
  }

  /**
   * Overrides the existing performance log context, and returns the old one.
   * @param performanceLogContext the new performance log context
   * @return the previous performance log context
   */
  public String setPerformanceLogContext(String performanceLogContext) {
    // Not synchronized or volatile; returning the previous value lets a caller put it back after a
    // nested section.
    String previousPerformanceLogContext = this.performanceLogContext;
    this.performanceLogContext = performanceLogContext;
    return previousPerformanceLogContext;
  }
}
