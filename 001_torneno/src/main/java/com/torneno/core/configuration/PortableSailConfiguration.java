package com.torneno.core.configuration;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Every method has a default, so an implementation overrides only the settings it actually reads
 * from configuration. The bodies below are the fallbacks used otherwise.
 */
public interface PortableSailConfiguration {

    /**
     * Gets the value from booleanPlatformConfiguration for the given key if the key exists.
     *
     * @param key the key of the property being retrieved.
     *
     * @param defaultValue the default value to return if the parameter was not able to be retrieved from
     * platform configuration.
     */
    default  boolean hasConfig(String key, boolean defaultValue) {
        return defaultValue;
    }

    /**
     * Gets the value from booleanPlatformConfiguration to determine if debugger should be enabled.
     *
     * @return boolean value for debugger enabled.
     */
    default  boolean getDebuggerEnabled() {
        return true;
    }

    /**
     * Logic to return {@link com.torneno.sail.SailConstants#SAIL_CONTEXT_EXPIRATION_IN_MILLIS}.
     */
    default  long getSailContextExpirationInMillis() {
        // 12 hours is 12 × 3,600,000 = 43,200,000 ms.
        return TimeUnit.HOURS.toMillis(12);
    }

    /**
     * Logic to return {@link com.torneno.sail.SailConstants#DATABASE_CONTEXT_CLEANUP_TIME_IN_MILLIS}.
     */
    default  long getDatabaseContextCleanupIntervalInMillis() {
        // 1 hour is 3,600,000 ms.
        return TimeUnit.HOURS.toMillis(1);
    }

    /**
     * Retrieves the configured maximum number of {@link com.torneno.core.expr.port.portal.cache.StatefulSailCache}
     * entries.
     *
     * @param cacheName the cache name for logging
     * @return the configured maximum number of {@link com.torneno.core.expr.port.portal.cache.StatefulSailCache}
     *     entries, or Optional.empty() if no maximum is configured
     */
    default  Optional<Integer> getMaxStatefulSailCacheSize(String cacheName) {
        // Empty means no maximum, so the cache is not capped by count.
        return Optional.empty();
    }

    /**
     * Retrieves the maximum number of entries into a stateful sail cache that should be tracked for sizing metrics.
     * Note that this should only affect telemetry, and should avoid causing OOM errors based on a large number of
     * entries.
     * Entries beyond this size will still be stored in the cache, and included in the cache's size.
     * This prevents the metrics from impacting performance as a cache grows.
     *
     * @param cacheName the cache name for logging
     * @return the maximum number of entries to track for a stateful sail cache, or Optional.empty() for no maximum
     */
    default  Optional<Integer> maxCacheSingleEntrySize(String cacheName) {
        // Empty means every entry is tracked for sizing metrics. This only affects telemetry, not
        // what the cache stores.
        return Optional.empty();
    }

    /**
     * Configuration for whether full metrics (including a full entry size metric) should be captured for a stateful
     * sail cache. Full metric capture may be specified by either
     * {@link com.torneno.sail.SailConstants#CACHE_SIZE_METRICS_ENABLED_PLATFORM_CONFIGURATION} or
     * {@link com.torneno.sail.SailConstants#PORTAL_CACHE_SIZE_METRICS_ENABLED_PLATFORM_CONFIGURATION}.
     *
     * If they are both specified, the values are ANDed together, and only if both specify true will the full metrics
     * be collected.
     *
     * @param cacheName The name of the cache for logging
     * @param globalValue the value configured in {@link com.torneno.sail.SailConstants
     * #CACHE_SIZE_METRICS_ENABLED_PLATFORM_CONFIGURATION}.
     * @return true if full metrics should be enabled for a cache - this is AND(global, as configured for the
     *     specific cache)
     */
    default Boolean collectFullCacheMetrics(String cacheName, boolean globalValue) {
        // With no per-cache setting, the AND described above reduces to the global value. The
        // boxed result is never null here.
        return globalValue;
    }

    /**
     * Exposed metrics endpoints that should be handled by sail for injecting gauges.
     *
     * @return set of endpoint paths.
     */
    default  Set<String> getSailMetricsEndpoints() {
        // An empty set means sail handles no metrics endpoints for gauge injection.
        return Collections.emptySet();
    }

    /**
     * Gets minimum milliseconds between logging all deployed plugins.
     *
     * @return configured {@link com.torneno.core.expr.port.portal.metrics.PluginMetricsLogger
     * #ALL_PLUGINS_LOG_INTERVAL} or {@link com.torneno.core.expr.port.portal.metrics.PluginMetricsLogger
     * #ALL_PLUGINS_LOG_INTERVAL_DEFAULT}
     */
    default int getAllPluginsLogIntervalMs() {
        return -1;
    }

    /**
     * Gets minimum heap usage (used/max) required to perform all plugin logging. If heap use is below this level,
     * logging will be skipped. Expressed as an integer value representing usage percentage. e.g. 90 is 90%
     *
     * @return configured {@link com.torneno.core.expr.port.portal.metrics.PluginMetricsLogger
     *     #ALL_PLUGINS_LOG_HEAP_PERCENT_THRESHOLD} or {@link com.torneno.core.expr.port.portal.metrics
     * .PluginMetricsLogger#ALL_PLUGINS_LOG_HEAP_PERCENT_THRESHOLD_DEFAULT}
     */
    default int getAllPluginsLogHeapPercentThreshold() {
        // -1 is below any used/max percentage from 0 to 100. By the rule above, heap level then
        // never causes logging to be skipped.
        return -1;
    }

    /**
     * Gets the timeout value for evaluations running in an interactive context.
     *
     * @return configured evaluation timeout for an interactive context (in seconds).
     */
    default int getInteractiveEvaluationTimeoutInSeconds() {
        // Interactive evaluations get a shorter limit than background ones: 10 s here against 30
        // s.
        return 10;
    }

    /**
     * Gets the timeout value for evaluations running in a non-interactive context (background evaluations).
     *
     * @return configured evaluation timeout for a non-interactive context (in seconds).
     */
    default int getNoninteractiveEvaluationTimeoutInSeconds() {
        return 30;
    }

    /**
     * Gets the logging threshold for long-running evaluations.
     *
     * @return Configured value to determine whether to log execution duration of long-running evaluations (in
     * seconds).
     */
    default int getSlowEvaluationMaxLogThresholdInSeconds() {
        // 3600 s is one hour.
        return 3600;
    }

    /**
     * Gets the threshold of expressions to evaluate before deciding to abort an evaluation.
     */
    default long getExpressionsAbortThreshold() {
        return 100_000;
    }

    /**
     * Gets the threshold of variable weight that's considered to be large enough to signal
     * high memory usage.
     */
    default long getVariableHighMemoryWeightThreshold() {
        return 5_000;
    }

    /**
     * Gets the lower limit used for checking the used/max heap threshold when sampling evaluation metrics.
     *
     * @return configured evaluation metrics sampling heap percent.
     */
    default  int getEvaluationMetricsSummaryHeapPercentThreshold() {
        return -1;
    }

    /**
     * Gets the factor used for performing a sampling calculation for evaluation metrics sampling.
     *
     * @return configured evaluation metrics sampling factor.
     */
    default  double getEvaluationMetricsSummarySamplingFactor() {
        return 1.0;
    }

    /**
     * Gets the minimum duration for plugin execution so that the plugin execution metrics should be logged
     *
     * @return configured {@link com.torneno.core.expr.port.portal.metrics.PluginMetricsLogger#SLOW_PLUGIN_LOG_THRESHOLD_MS}
     *         or {@link com.torneno.core.expr.port.portal.metrics.PluginMetricsLogger#SLOW_PLUGIN_LOG_THRESHOLD_MS_DEFAULT}
     */
    default long getSlowPluginsLogThresholdMs() {
        return -1;
    }

    /**
     * Gets the minimum result size for plugin execution so that the plugin execution metrics should be logged
     *
     * @return configured {@link com.torneno.core.expr.port.portal.metrics.PluginMetricsLogger#LARGE_PLUGIN_RESULT_SIZE_THRESHOLD}
     *         or {@link com.torneno.core.expr.port.portal.metrics.PluginMetricsLogger#LARGE_PLUGIN_RESULT_SIZE_THRESHOLD_DEFAULT}
     */
    default long getSlowPluginsLogResultSizeThreshold() {
        return -1;
    }

    /**
     * Gets the row limit for evaluation results logged when local variable persistence is enabled.
     *
     * @return configured evaluation results logging row limit for local variable persistence
     */
    default int getLocalVariableValuesRowLimit() {
        return 500;
    }

    /**
     * Gets the max heap usage target for the current instance.
     *
     * @return configured max heap usage target for the current instance
     */
    default  Optional<Double> getTargetMaxHeapUsage() {
        // Empty means no heap usage target is set for this instance.
        return Optional.empty();
    }

    /**
     * Gets the max percentage of time in GC target for the current instance.
     *
     * @return configured max percentage of time in GC target for the current instance
     */
    default Optional<Double> getTargetMaxGCTime() {
        // Empty means no GC time target is set for this instance.
        return Optional.empty();
    }

    /**
     * Gets the number of user function evaluations during a single evaluation before issuing a warning to the AuditLog.
     *
     * @return the number of user function evaluations during a single evaluation before issuing a warning
     */
    default int getSlowEvaluationSplitPointThreshold() {
        // Integer.MAX_VALUE means no realistic evaluation reaches the count, so no warning is
        // issued under this default.
        return Integer.MAX_VALUE;
    }

    /**
     * Gets the number of user function evaluations during a single evaluation before issuing a warning to the AuditLog,
     * if it takes less than one second.
     *
     * @return the number of user function evaluations during a single evaluation before issuing a warning for fast evaluations
     */
    default int getFastEvaluationSplitPointThreshold() {
        return -1;
    }

    /**
     * Gets the number of minutes that need to pass before the function product metric aggregate is logged and reset.
     *
     * @return minutes between metric aggregate logs
     */
    default int getFunctionProductMetricRecordingPeriodMinutes() {
        // 60 minutes means the aggregate is logged and reset hourly.
        return 60;
    }

    /**
     * Gets the IO threshold for applying threading to a higher order looping function, as these functions can
     * execute in a serial or a threaded fashion depending on the size and callout behavior of the function.
     *
     * NOTE: The logic guarded by this checks if "I/O is detected AND n>Serial", then parallelism. It takes into account
     * if the query is over a heavy-H2-side variable or an IO callout, but does not check if it is an H2 or IO callout.
     *
     * @return configured IO threshold for applying threading
     */
    default int getHigherOrderLoopingIOThreshold() {
        // Both thresholds must hold for threading: I/O detected and n > the serial threshold. With
        // the defaults, a loop runs in parallel only when it has 12 or more items.
        return 2;
    }

    /**
     * Gets the Serial threshold for applying threading to a higher order looping function, as these functions can
     * execute in a serial or a threaded fashion depending on the size and callout behavior of the function.
     *
     * NOTE: The logic guarded by this checks if "I/O is detected AND n>Serial", then parallelism. It takes into account
     * if the query is over a heavy-H2-side variable or an IO callout, but does not check if it is an H2 or IO callout.
     *
     * @return configured Serial threshold for applying threading
     */
    default int getHigherOrderLoopingSerialThreshold() {
        // The test is strictly greater than. A loop of exactly 11 items therefore stays serial.
        return 11;
    }

    /**
     * Gets the max number of threads allowed to be created by any higher order looping function at any point in time.
     * Each function is allowed to spawn up to this many threads, but since there's no state
     * shared across functions, a second spawned function is still allowed to spawn to enter its parallel loop
     * regardless of how many threads are consumed already by previous levels of nested higher order looping functions.
     *
     * @return the max number of threads allowed to be created by any higher order looping function at any point
     * in time.
     */
    default int getHigherOrderLoopingMaxThreads() {
        // This is a per-function cap, not a global one. Each nested looping function may add up to
        // 3 more threads. The evaluation-wide cap is getPerEvaluationParallelEvalMaxThreads.
        return 3;
    }

    /**
     * Gets the max number of threads allowed to be created by any evaluation at any point in time.
     *
     * @return the max number of threads allowed to be created by any evaluation
     */
    default int getPerEvaluationParallelEvalMaxThreads() {
        // Caps threads for a whole evaluation, across all nested looping functions.
        return 50;
    }

    /**
     * Gets the size of the thread pool that's provided by each node to execute user functions in parallel via
     * G1ExecutionThreadService.
     *
     * @return the size of the thread pool that's provided by each current node
     */
    default int getThreadPoolSize() {
        // This is a per-node pool size, separate from the per-evaluation and per-function caps
        // above.
        return 10;
    }

    /**
     * Gets the threshold above which to advise users to reduce the amount of work they do in parallel, i.e.
     * by using a "runNow". Based on an approximation of the number of threads needed as a high-water mark for the
     * number of threads executing in the at any time.
     *
     * @return the threshold for a given "split point" where a warning will be saved to the AuditLog
     */
    default int getPerSplitPointExcessiveThreadThreshold() {
        // The per-split-point warning threshold (50) sits well below the per-evaluation one
        // (1000). A single runNow can therefore be flagged without the whole evaluation being
        // flagged.
        return 50;
    }

    /**
     * Gets the threshold above which to advise users to reduce the amount of work they do in parallel. Based on an
     * approximation of the number of threads needed as a high-water mark for the
     * number of threads executing in the entire evaluation.
     *
     * @return the threshold for a given evaluation where a warning will be saved to the AuditLog
     */
    default int getPerEvaluationExcessiveThreadThreshold() {
        return 1000;
    }

    /**
     * Gets the latency target in milliseconds
     *
     * @return the latency target in ms
     */
    default long getLatencyTargetMillis() {
        return 50;
    }

    /**
     * Gets the upper limit in milliseconds for the latency throttle limit
     *
     * @return the latency throttle limit in ms
     */
    default long getLatencyThrottleLimitMillis() {
        // With the defaults, the throttle limit is 100 times the 50 ms latency target.
        return 5000;
    }
    /**
     * Gets the maximum length for {@link com.torneno.core.expr.PathRef} values that should be interned on the
     * coded evaluation path.
     *
     * @return maximum length for {@link com.torneno.core.expr.PathRef} values that should be interned on the coded
     * evaluation path
     */
    default int getCodedEvalPathInterningMaxLength() {
      // No string length is at most -1, so no PathRef value qualifies for interning under this
      // default.
      return -1;
    }

    /**
     * Gets the maximum stack depth allowed on the SAIL runtime stack -- this is the SAIL equivalent to the
     * {@link SafeRecursionControl#getStackLimit()} call that avoids Java failing with {@link StackOverflowError}.
     * Instead, an Evaluation exception is thrown and the error handled gracefully.
     *
     * @return The maximum SAIL stack depth, or {@link Integer#MAX_VALUE} if no configuration is provided.
     */
    default int getSailStackLimit() {
      // Integer.MAX_VALUE leaves the SAIL stack effectively unbounded when nothing is configured.
      // Deep recursion then reaches the Java stack limit first.
      return Integer.MAX_VALUE;
    }

    /**
     * Gets the maximum Java stack depth allowed during evaluation.
     *
     * @return The maximum Java stack depth, or {@link Integer#MAX_VALUE} if no configuration is provided.
     */
    default int getJavaStackLimit() {
      // Integer.MAX_VALUE means no configured Java depth check. A StackOverflowError remains
      // possible in that case.
      return Integer.MAX_VALUE;
    }

    /**
     * Gets the maximum number of times that the pending rule (#pending) should be retried.
     *
     * @return The maximum number of times that the pending rule should be retried.
     */
    default int getPendingRuleRetryLimit() {
        return 5;
    }

    /**
     * Gets the timeout for waiting for local context to be rebuilt after using the #pending rule.
     *
     * @return The time for a background process to evaluate variables and retrieve the state of local context after
     *     a component evaluates the #pending rule.
     */
    default long getPendingRuleTimeout() {
        // This value is only meaningful together with getPendingRuleTimeoutUnit. The defaults give
        // 10 ms. Overriding the unit alone rescales it, for example SECONDS turns it into 10 s.
        return  10;
    }

    /**
     * Gets the time unit for {@link #getPendingRuleTimeout}
     */
    default TimeUnit getPendingRuleTimeoutUnit() { return TimeUnit.MILLISECONDS; }

    /**
     * Gets the max heap usage threshold that disables SAIL error message enrichment methods (e.g. line number and expression snippet)
     *
     * @return configured max heap usage threshold for SAIL error message enrichment
     */
    default int getSAILErrorEnrichmentMaxHeapThreshold() { return 85; }

}
