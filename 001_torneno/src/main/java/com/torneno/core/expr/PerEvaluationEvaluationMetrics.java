/*
 * Tracks memory weight and threading statistics for one expression evaluation, keyed by a context
 * id, and passes every persisted and temporary weight change and plugin call count change on to a
 * shared GlobalEvaluationMetrics. Each weight increment runs a circuit-breaker check. When the
 * total weight reaches the abort threshold, the breaker opens: it either logs the abort and throws
 * InsufficientResourceException, or, when feature toggles exempt the evaluation type, only records
 * the state. Threading figures collect in LongAccumulators and EvaluationThreadMetric fields that
 * callers read back through getters. cleanup hands this evaluation's remaining weights back to the
 * global totals, and checkTimeout passes the evaluation's timeout status to the timeout monitor.
 */
package com.torneno.core.expr;

import com.torneno.common.monitoring.ProductMetricsPortableUtils;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.evaluationstatus.ESMemorySnapshot;
import com.torneno.core.evaluationstatus.EvaluationStatusService;
import com.torneno.core.evaluationstatus.EvaluationTimeoutStatus;
import com.torneno.core.evaluationstatus.EvaluationType;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.looping.HofParallelState;
import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.monitoring.EvaluationTimeoutMonitor;
import com.torneno.core.expr.monitoring.ExpressionsMonitor;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.exceptions.InsufficientResourceException;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAccumulator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerEvaluationEvaluationMetrics extends EvaluationMetrics {
    /**
     * Static and shared by all instances; only the static register method uses it.
     */
    private static final ReferenceTracker REFERENCE_TRACKER = ReferenceTracker.get();
    /**
     * Named logger that receives one comma-separated line for each evaluation actually aborted,
     * not for exempt ones.
     */
    private static final Logger EXPRESSIONS_ABORTED_LOG = LoggerFactory.getLogger("com.appian.internal.expressions-aborted-internal");
    private static final Logger LOG = LoggerFactory.getLogger(PerEvaluationEvaluationMetrics.class);

    private final IllegalStatesMetricsObserver illegalStatesMetricsObserver;
    private final GlobalEvaluationMetrics globalEvaluationMetrics;

    private final boolean abortExpressionsOnHighMemory;
    /**
     * Raw weight converted from the configured AMU value by the inherited amuToRawMemoryWeight. A
     * negative value turns the circuit-breaker check off, while zero does not.
     */
    private final long abortThreshold;
    /**
     * Compared against a single increment rather than the total, so crossing it only reports a
     * high-memory variable and never aborts by itself.
     */
    private final long variableHighMemoryThreshold;

    private final EvaluationStatusService evaluationStatusService;
    private final EvaluationTimeoutMonitor evaluationTimeoutMonitor;

    /**
     * CLOSED means not tripped. OPEN means aborted, which is the only state isAborted reports.
     * OPEN_BUT_EXEMPT means the threshold was reached but toggles exempt the evaluation. Both open
     * states make later checks return at once.
     */
    private enum CircuitBreakerState {
        CLOSED,
        OPEN,
        OPEN_BUT_EXEMPT
    }

    private final Long contextId;
    private final boolean forceErrorOnUnexpectedLoggingState;
    private final boolean abortExpressionsForProcessNodes;
    private final boolean abortExpressionsForOther;

    /**
     * Starts CLOSED and is only ever moved from CLOSED to one of the open states inside
     * abortExpression; nothing here sets it back.
     */
    private CircuitBreakerState circuitBreakerState;

    /**
     * Summing accumulators; the count goes up only for waits that round to at least one
     * millisecond.
     */
    private final LongAccumulator syncStateWaitMillis = new LongAccumulator(Long::sum, 0);
    private final LongAccumulator syncStateWaitCount = new LongAccumulator(Long::sum, 0);

    /**
     * Maximum accumulators with an identity of 0, so they read 0 until a positive bloom or depth
     * is recorded.
     */
    private final LongAccumulator maxHofBloom = new LongAccumulator(Long::max, 0);
    private final LongAccumulator maxHofDepth = new LongAccumulator(Long::max, 0);

    /**
     * Each EvaluationThreadMetric below is fed through increment and handed out by its getter as
     * the same live object rather than a snapshot.
     */
    private final EvaluationThreadMetric parallelEvaluationMillis = new EvaluationThreadMetric();

    private final EvaluationThreadMetric parallelThreads = new EvaluationThreadMetric();

    private final EvaluationThreadMetric parallelLatency = new EvaluationThreadMetric();

    private final EvaluationThreadMetric revertToSerial = new EvaluationThreadMetric();

    private final EvaluationThreadMetric parentWaitMillis = new EvaluationThreadMetric();

    private final EvaluationThreadMetric parallelWaitInstances = new EvaluationThreadMetric();

    private final EvaluationThreadMetric parallelWorkInstances = new EvaluationThreadMetric();

    private final EvaluationThreadMetric asyncThreads = new EvaluationThreadMetric();

    private final EvaluationThreadMetric asyncRevertToSerial = new EvaluationThreadMetric();

    private final EvaluationThreadMetric asyncThreadLatencyMs = new EvaluationThreadMetric();

    private final EvaluationThreadMetric asyncRevertToSyncDueToCacheException = new EvaluationThreadMetric();

    /**
     * Toggle and threshold values are copied into final primitive fields here, so later changes to
     * the toggles or configuration do not reach this instance.
     */
    public PerEvaluationEvaluationMetrics(final Long contextId,
                                          final EvaluatorFeatureToggles featureToggles,
                                          final PortableSailConfiguration portableSailConfiguration,
                                          final ExpressionsMonitor expressionsMonitor,
                                          final EvaluationStatusService evaluationStatusService,
                                          final GlobalEvaluationMetrics globalEvaluationMetrics,
                                          final EvaluationTimeoutMonitor evaluationTimeoutMonitor) {
        this.contextId = contextId;
        this.abortExpressionsOnHighMemory = featureToggles.shouldExpressionsAbortOnHighMemory();
        this.abortThreshold = amuToRawMemoryWeight(portableSailConfiguration.getExpressionsAbortThreshold());
        this.variableHighMemoryThreshold = amuToRawMemoryWeight(portableSailConfiguration.getVariableHighMemoryWeightThreshold());
        this.abortExpressionsForProcessNodes = featureToggles.shouldExpressionsAbortForProcessNodes();
        this.abortExpressionsForOther = featureToggles.shouldExpressionsAbortForOther();
        this.forceErrorOnUnexpectedLoggingState = featureToggles.forceErrorOnUnexpectedLoggingState();
        this.illegalStatesMetricsObserver = expressionsMonitor.getIllegalStatesMetricsObserver();
        this.evaluationStatusService = evaluationStatusService;
        this.circuitBreakerState = CircuitBreakerState.CLOSED;
        this.globalEvaluationMetrics = globalEvaluationMetrics;
        this.evaluationTimeoutMonitor = evaluationTimeoutMonitor;
    }

    @Override
    protected void onInitializePersistedBindingsMemoryWeight(final long sum) {
        // Only passed through; initialization is not an increment, so no abort check runs.
        this.globalEvaluationMetrics.initializePersistedBindingsMemoryWeight(sum);
    }

    @Override
    protected void onIncrementPersistedBindingsMemoryWeight(final long delta, final CallSiteInfo callSiteInfo) {
        // The global total is updated before the check, so it already includes delta if the check
        // below throws.
        this.globalEvaluationMetrics.incrementPersistedBindingsMemoryWeight(delta, callSiteInfo);
        checkWeightAbortIfNecessary(callSiteInfo, delta);
    }

    @Override
    protected void onDecrementPersistedBindingsMemoryWeight(final long delta) {
        // Decrements never run the check and never close an open breaker.
        this.globalEvaluationMetrics.decrementPersistedBindingsMemoryWeight(delta);
    }

    @Override
    protected void onIncrementTemporaryMemoryWeight(final long delta, final CallSiteInfo callSiteInfo) {
        this.globalEvaluationMetrics.incrementTemporaryMemoryWeight(delta, callSiteInfo);
        checkWeightAbortIfNecessary(callSiteInfo, delta);
    }

    @Override
    protected void onDecrementTemporaryMemoryWeight(final long delta) {
        this.globalEvaluationMetrics.decrementTemporaryMemoryWeight(delta);
    }

    @Override
    protected void onIncrementActivePluginCallCount() {
        this.globalEvaluationMetrics.incrementActivePluginCallCount();
    }

    @Override
    protected void onDecrementActivePluginCallCount() {
        this.globalEvaluationMetrics.decrementActivePluginCallCount();
    }

    /**
     * Exempt evaluations stay false here even though their breaker has opened.
     */
    public boolean isAborted() {
        return circuitBreakerState == CircuitBreakerState.OPEN;
    }

    /**
     * Called after each weight increment with that increment as variableWeight. Because the
     * comparison is strict less-than, an abortThreshold of 1000 lets a total of 999 return early,
     * while a total of exactly 1000 goes on to abort.
     */
    public void checkWeightAbortIfNecessary(final CallSiteInfo callSiteInfo, final long variableWeight) {
        // Once the breaker is open, whether aborted or exempt, or once the threshold is negative,
        // nothing below runs again for this instance.
        if (circuitBreakerState != CircuitBreakerState.CLOSED || abortThreshold < 0) {
            return;
        }

        // Runs before the total check, so with a threshold of 500 an increment of 600 is reported
        // even when the total stays under the abort threshold.
        if (variableWeight >= variableHighMemoryThreshold) {
            illegalStatesMetricsObserver
                    .observe(IllegalStateMetric.MEMORY_CIRCUIT_BREAKER_HIGH_MEMORY_VARIABLE, callSiteInfo,
                             "memoryWeight=" + variableWeight);
        }

        final long totalWeight = getCurrentTotalMemoryWeight();
        if (totalWeight < abortThreshold) {
            return;
        }

        // Counts every time the threshold is reached, including exempt evaluations and ones whose
        // snapshot cannot be found.
        ProductMetricsPortableUtils.recordData("expressionCircuitBreaker.abortThresholdReached");

        // Null when the context id has no evaluation status mapped, in which case the snapshot
        // lookup is skipped.
        final String esId = evaluationStatusService.getEsIdByContextId(contextId);
        final ESMemorySnapshot memorySnapshot = esId != null ?
                getMemorySnapshot(esId, callSiteInfo) :
                null;

        // UNKNOWN matches neither PROCESS_NODE nor OTHER, so for it only the global abort toggle
        // decides exemption.
        final EvaluationType evaluationType = memorySnapshot != null ?
                memorySnapshot.getEvaluationType() :
                EvaluationType.UNKNOWN;

        // Covers both a null esId and an esId the service rejects. The forced error is thrown
        // before the breaker state changes, so the next increment reaches this point again.
        if (memorySnapshot == null) {
            //No snapshot means the evaluation could not be identified, e.g. it started before its esId was set
            if (forceErrorOnUnexpectedLoggingState) {
                throw new AppianScriptException("Illegal State: Expect evaluation to have started at this point. Contact SAIL & Expressions team to fix this issue.");
            }

            illegalStatesMetricsObserver.observe(IllegalStateMetric.MISSING_ESID_ON_CIRCUIT_BREAKER, callSiteInfo);

            // The new exception is only logged to capture a stack trace and is never thrown.
            LOG.error("A high-memory expression evaluation was logged, but the evaluation was not identified. The expressions aborted log will not contain all evaluation info.", new Exception());
        }

        // Reached with or without a snapshot, so the aborted log line can show a null esId and the
        // UNKNOWN type.
        abortExpression(esId, evaluationType, callSiteInfo);
    }

    /**
     * Always records the trigger metric first, then either marks the breaker exempt and returns,
     * or opens it, logs and throws.
     */
    private void abortExpression(final String esId, final EvaluationType evaluationType, final CallSiteInfo callSiteInfo) {
        illegalStatesMetricsObserver.observe(IllegalStateMetric.MEMORY_CIRCUIT_BREAKER_TRIGGERED, callSiteInfo);

        // For example, with high-memory abort on and process-node abort off, a PROCESS_NODE
        // evaluation is exempt, moves to OPEN_BUT_EXEMPT and carries on without an exception.
        final boolean exempt = !abortExpressionsOnHighMemory
                || (EvaluationType.PROCESS_NODE.equals(evaluationType) && !abortExpressionsForProcessNodes)
                || (EvaluationType.OTHER.equals(evaluationType) && !abortExpressionsForOther);

        if (exempt) {
            circuitBreakerState = CircuitBreakerState.OPEN_BUT_EXEMPT;
        } else {
            // Set before logging and throwing, so isAborted reports true and later checks return
            // early even if a caller catches the exception.
            circuitBreakerState = CircuitBreakerState.OPEN;
            //Log format is esId,Evaluation type,Total Memory,Persisted Memory,Temporary Memory
            EXPRESSIONS_ABORTED_LOG.info("{},{},{},{},{}",
                                         esId,
                                         evaluationType.getLogName(),
                                         getCurrentTotalMemoryWeightForLogging(),
                                         getCurrentPersistedBindingsMemoryWeightForLogging(),
                                         getCurrentTemporaryMemoryWeightForLogging());

            ProductMetricsPortableUtils.recordData("expressionCircuitBreaker.aborted");
            // Adds a per-type counter alongside the overall abort counter, keyed by the evaluation
            // type's metric name.
            ProductMetricsPortableUtils.recordData("expressionCircuitBreaker.type." + evaluationType.getMetricName());

            // Thrown out of the increment hook, which ends the weight update that crossed the
            // threshold.
            throw new InsufficientResourceException();
        }
    }

    /**
     * Turns the service's IllegalArgumentException for an unknown esId into null plus a metric;
     * any other exception propagates.
     */
    private ESMemorySnapshot getMemorySnapshot(final String esId, final CallSiteInfo callSiteInfo) {
        try {
            return this.evaluationStatusService.getMemorySnapshot(esId);
        } catch (final IllegalArgumentException e) {
            //happens when esId does not exist
            illegalStatesMetricsObserver.observe(IllegalStateMetric.ESID_NOT_FOUND, callSiteInfo);
            return null;
        }
    }

    public void recordSyncStateWait(long lockWaitStartNanos, long lockWaitStopNanos) {
        // toMillis truncates, so a 1.9 ms wait counts as 1 and a 0.9 ms wait becomes 0 and is
        // skipped; a stop time before the start also gives a non-positive value and is ignored.
        long millis = TimeUnit.NANOSECONDS.toMillis(lockWaitStopNanos - lockWaitStartNanos);
        if (millis <= 0) {
            return;
        }

        syncStateWaitMillis.accumulate(millis);
        syncStateWaitCount.accumulate(1);
    }

    public long getSyncStateWaitMillis() {
        return syncStateWaitMillis.get();
    }

    public long getSyncStateWaitCount() {
        return syncStateWaitCount.get();
    }

    public void recordHofBloom(final HofParallelState hofState) {
        // Bloom and depth are maximized separately, so the two reported maxima may come from
        // different HofParallelState calls.
        maxHofBloom.accumulate(hofState.getBloom());
        maxHofDepth.accumulate(hofState.getDepth());
    }

    public long getMaxHofBloom() {
        return maxHofBloom.get();
    }

    public long getMaxHofDepth() {
        return maxHofDepth.get();
    }

    public void recordParallelEvaluationMillis(final long futureEvaluationTime) {
        parallelEvaluationMillis.increment(futureEvaluationTime);
    }

    public EvaluationThreadMetric getParallelEvaluationMillis() {
        return parallelEvaluationMillis;
    }

    public void recordParentWaitMillis(final long waitMillis) {
        parentWaitMillis.increment(waitMillis);
    }

    public EvaluationThreadMetric getParentWaitMillis() {
        return parentWaitMillis;
    }

    public void recordParallelThreads(final int numThreads) {
        parallelThreads.increment(numThreads);
    }

    public EvaluationThreadMetric getParallelThreadsCount() {
        return parallelThreads;
    }

    public void recordParallelLatency(final long parallelLatencyMs) {
        parallelLatency.increment(parallelLatencyMs);
    }

    public EvaluationThreadMetric getParallelLatencyMs() {
        return parallelLatency;
    }

    public void incrementParallelWaitInstances() {
        // Each call adds 1, so this counts occurrences rather than a duration.
        parallelWaitInstances.increment(1);
    }

    public EvaluationThreadMetric getParallelWaitInstances() {
        return parallelWaitInstances;
    }

    public void incrementParallelWorkInstances() {
        // Each call adds 1, one per parallel work instance recorded.
        parallelWorkInstances.increment(1);
    }

    public EvaluationThreadMetric getParallelWorkInstances() {
        return parallelWorkInstances;
    }

    public void incrementParallelRevertToSerial() {
        // Each call adds 1, one for each time parallel evaluation reverted to serial.
        revertToSerial.increment(1);
    }

    public EvaluationThreadMetric getParallelThreadRevertToSerialCount() {
        return revertToSerial;
    }

    public void incrementAsyncThreadRevertToSerial() {
        // Each call adds 1, one for each time an async thread reverted to serial.
        asyncRevertToSerial.increment(1);
    }

    public EvaluationThreadMetric getAsyncThreadRevertToSerialCount() {
        return asyncRevertToSerial;
    }

    public void recordAsyncThread() {
        // Counts async threads one call at a time, unlike recordParallelThreads, which adds a
        // whole batch size.
        asyncThreads.increment(1);
    }

    public EvaluationThreadMetric getAsyncThreadsCount() {
        return asyncThreads;
    }

    public void recordAsyncLatency(final long asyncLatencyMs) {
        asyncThreadLatencyMs.increment(asyncLatencyMs);
    }

    public EvaluationThreadMetric getAsyncLatencyMs() {
        return asyncThreadLatencyMs;
    }

    public void incrementAsyncRevertToSyncDueToCacheException() {
        // Each call adds 1, one for each time an async evaluation went synchronous because of a
        // cache exception.
        asyncRevertToSyncDueToCacheException.increment(1);
    }

    public EvaluationThreadMetric getAsyncRevertToSyncDueToCacheException() {
        return asyncRevertToSyncDueToCacheException;
    }

    @Override
    public Optional<Long> getContextId() {
        // Optional.of throws NullPointerException when the instance was built with a null context
        // id.
        return Optional.of(contextId);
    }

    public static void register(final AppianScriptContextTop context) {
        // Static and independent of any instance; it registers the context with the shared
        // tracker.
        REFERENCE_TRACKER.register(context);
    }

    /**
     * Changes only the global totals. The persisted weight is subtracted unconditionally, even
     * when it is zero, while the temporary weight is subtracted and warned about only when it is
     * nonzero.
     */
    public void cleanup() {
        globalEvaluationMetrics.decrementPersistedBindingsMemoryWeight(getCurrentPersistedBindingsMemoryWeight());

        final long currentTemporaryMemoryWeight = getCurrentTemporaryMemoryWeight();
        // Any nonzero value, negative included, is handed back to the global totals.
        if (currentTemporaryMemoryWeight != 0L) {
            globalEvaluationMetrics.decrementTemporaryMemoryWeight(currentTemporaryMemoryWeight);
            //This should only hit in cases where we've missed decrementing the temporary memory weight in our traversal, we need to log when hit
            LOG.warn("Temporary memory weight was not cleaned up as expected -- cleaning up");
        }
    }

    /**
     * Returns silently whenever the status service, the esId or the timeout status is missing; the
     * monitor runs only when all three are present.
     */
    public void checkTimeout(final boolean isSailEvaluation, final CallSiteInfo callSiteInfo) {
        if (evaluationStatusService == null) {
            return;
        }

        final String esId = evaluationStatusService.getEsIdByContextId(contextId);
        if (esId == null) {
            return;
        }

        final EvaluationTimeoutStatus timeoutStatus = evaluationStatusService.getEvaluationTimeoutStatus(esId);
        if (timeoutStatus == null) {
            return;
        }

        evaluationTimeoutMonitor.check(timeoutStatus, isSailEvaluation, esId, callSiteInfo);
    }
}
