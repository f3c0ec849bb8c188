/*
 * Offers static entry points that wrap a feature key and a value into a record and pass it to the
 * registered PRODUCT_METRICS collector. Each record is written as a trace line when trace logging
 * is on, added to one static summary aggregate, and then handed to recordDetailedData under its
 * feature key. The summary and the detailed map are static, so all instances share them.
 * getAndResetDetailsData swaps in an empty map, so later records start a new set of per-key
 * aggregates.
 */
package com.torneno.common.monitoring;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/*
 * Collects aggregated product usage metrics, keyed by feature key.
 */
public class ProductMetricsAggregatedDataCollector extends AggregatedDataCollector<ProductMetricsLoggingData, ProductMetricsAggregatedData, String> {
    private static final Logger LOG = Logger.getLogger(ProductMetricsAggregatedDataCollector.class);

    /**
     * The single-argument recordData records this value, so plain usage events add zeros to min,
     * mean and max.
     */
    static final long DEFAULT_METRIC_VALUE = 0;

    // aggregated data
    private static ProductMetricsAggregatedData summaryData = new ProductMetricsAggregatedData("summary");

    // detailed data
    private static ConcurrentHashMap<String, ProductMetricsAggregatedData> detailedData = new ConcurrentHashMap<>();

    /*
     * The collector registered for PRODUCT_METRICS is always of this type, so the cast is safe.
     */
    @SuppressWarnings("unchecked")
    public static ProductMetricsAggregatedDataCollector getCollector() {
        return (ProductMetricsAggregatedDataCollector) AggregatedDataCollectorProvider.getAggregatedDataCollector(AggregatedDataCollectorType.PRODUCT_METRICS);
    }

    public static void recordData(String featureKey) {
        getCollector().recordData(new ProductMetricsLoggingData(featureKey, DEFAULT_METRIC_VALUE));
    }

    public static void recordData(String featureKey, long value) {
        getCollector().recordData(new ProductMetricsLoggingData(featureKey, value));
    }

    public static void recordTimeNanos(String featureKey, long startTimeInNanos) {
        // Elapsed nanoseconds are truncated to whole milliseconds; for example, 2,900,000 ns
        // elapsed records 2. The start value must come from System.nanoTime for the difference to
        // mean anything.
        long totalTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeInNanos);
        getCollector().recordData(new ProductMetricsLoggingData(featureKey, totalTime));
    }

    @Override
    public void recordData(ProductMetricsLoggingData loggingData) {
        Logger traceLogger = AggregatedDataCollectorType.PRODUCT_METRICS.getTraceLogger();
        if (traceLogger.isInfoEnabled()) {
            traceLogger.info(summaryData.getTraceLine(loggingData));
        }

        // The summary and the per-key data are both updated from the same record, summary first.
        summaryData.recordData(loggingData);
        recordDetailedData(loggingData.getFeatureKey(), loggingData);
    }

    @Override
    public ProductMetricsAggregatedData getSummaryData() {
        return summaryData;
    }

    @Override
    public ConcurrentHashMap<String, ProductMetricsAggregatedData> getDetailsData() {
        return detailedData;
    }

    @Override
    protected ConcurrentHashMap<String, ProductMetricsAggregatedData> getAndResetDetailsData() {
        // The old map is returned whole, and an empty map replaces the field, so later records go
        // into the new map rather than the one handed back.
        ConcurrentHashMap<String, ProductMetricsAggregatedData> oldDetailedData = detailedData;
        detailedData = new ConcurrentHashMap<>();
        return oldDetailedData;
    }

    @Override
    protected ProductMetricsAggregatedData createNewAggregatedData(String key, ProductMetricsLoggingData loggingData) {
        // The key becomes the label that this aggregate reports in the FEATURE_KEY column.
        return new ProductMetricsAggregatedData(key);
    }

}
